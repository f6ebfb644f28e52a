/*
 * Holds the original message and session so that subclasses can build HTML notices through
 * buildMail. buildMail wraps either the subclass's HTML or the admin replacement text, then
 * appends the admin addition. Call additional and replace before a build method, because their
 * values are read only when buildMail runs.
 */
package net.brilara.snotify.atlassian.mailer.util;

import jakarta.mail.Message;
import jakarta.mail.MessagingException;
import jakarta.mail.Session;
import jakarta.mail.internet.MimeMessage;

/**
 * Builds the notice that is sent in place of a message. The host binding writes the notice's
 * standard texts.
 */
public abstract class MessageBuilder {
    private final Message orgMsg;

    private final Session session;

    private String additional;

    private String replacement;

    public MessageBuilder(final Message orgMsg, final Session session) {
        this.orgMsg = orgMsg;
        this.session = session;
    }

    /**
     * An admin text that is added after the notice, where not null.
     */
    public void additional(final String text) {
        this.additional = text;
    }

    /**
     * An admin text that stands in place of the notice's standard text, where not null.
     */
    public void replace(final String text) {
        this.replacement = text;
    }

    public abstract MimeMessage buildInternalErrorInfoMail() throws MessagingException;

    public abstract MimeMessage buildMissingKeyInfoMail() throws MessagingException;

    /**
     * An HTML message with the original's From, recipients and subject.
     */
    protected MimeMessage buildMail(final String html) throws MessagingException {
        final StringBuilder body = new StringBuilder("<html><body>\n");
        // With a replacement set, the subclass HTML is dropped entirely; MailerTest expects a
        // blocked-domain notice to contain its custom text as a single paragraph.
        body.append(replacement != null ? "<p>" + replacement + "</p>" : html);
        if (additional != null) {
            body.append("\n<p>").append(additional).append("</p>");
        }
        body.append("\n</body></html>");

        final MimeMessage mail = new MimeMessage(session);
        mail.addFrom(orgMsg.getFrom());
        // Only To and Cc are copied, so Bcc recipients of the original are not set on the notice.
        // setRecipients with a null array removes that header, so an absent Cc stays absent.
        for (final Message.RecipientType type : new Message.RecipientType[] {Message.RecipientType.TO,
            Message.RecipientType.CC}) {
            mail.setRecipients(type, orgMsg.getRecipients(type));
        }
        mail.setSubject(orgMsg.getSubject(), "UTF-8");
        mail.setText(body.toString(), "UTF-8", "html");
        // saveChanges updates the MIME headers from the content before the message is handed back.
        mail.saveChanges();
        return mail;
    }
}
