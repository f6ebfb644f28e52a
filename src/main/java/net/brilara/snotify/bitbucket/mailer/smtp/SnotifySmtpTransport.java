package net.brilara.snotify.bitbucket.mailer.smtp;

import com.atlassian.bitbucket.permission.Permission;
import com.atlassian.bitbucket.user.EscalatedSecurityContext;
import com.atlassian.bitbucket.user.SecurityService;
import com.atlassian.bitbucket.util.UncheckedOperation;
import com.atlassian.sal.api.component.ComponentLocator;

import jakarta.mail.Address;
import jakarta.mail.Message;
import jakarta.mail.MessagingException;
import jakarta.mail.Session;
import jakarta.mail.URLName;
import jakarta.mail.internet.MimeMessage;

import net.brilara.cryptography.util.SecurityUtil;
import net.brilara.snotify.atlassian.common.security.ClassLoaderEnforcer;
import net.brilara.snotify.atlassian.mailer.MessageAndAddress;
import net.brilara.snotify.bitbucket.mailer.BitbucketMailer;
import net.brilara.snotify.bitbucket.mailer.util.PropertiesUtil;

import org.eclipse.angus.mail.smtp.SMTPTransport;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Interface to S/Notify's mailer. Use this rather than any S/Notify API to get your mails encrypted
 * and signed. This class can be invoked, if your server is using an SMTP transport.
 */
public class SnotifySmtpTransport extends SMTPTransport {
  private static final Logger log = LoggerFactory.getLogger(SnotifySmtpTransport.class);

  /**
   * Cached result of the self-integrity check, shared by all instances of this class. It stays
   * null until the first send.
   */
  private static Boolean integrityIntact;
  private final BitbucketMailer mailer;

  /**
   * Runs the check on the first call only and returns the cached result afterwards.
   */
  private static final boolean checkIntegrity() {
    if (integrityIntact != null) {
      return integrityIntact.booleanValue();
    }

    integrityIntact = SecurityUtil.checkSelfIntegrity();

    return integrityIntact.booleanValue();
  }

  /**
   * Creates a {@link SnotifySmtpTransport} on the specified {@link Session}, with the specified
   * {@link URLName}.
   * 
   * @param session - The {@link Session} to use for sending.
   * @param urlname - The {@link URLName} which specifies the server to connect to.
   */
  public SnotifySmtpTransport(Session session, URLName urlname) {
    super(session, urlname);

    log.info("Using S/Notify SMTP transport implementation to send emails.");
    log.trace("Session properties used: {}", session.getProperties());

    // Make sure the security provider is initialized
    SecurityUtil.getProvider();

    mailer = new BitbucketMailer(session, PropertiesUtil.getAppProps(),
        PropertiesUtil.getUserProps(), PropertiesUtil.getProjectProps());
  }

  /**
   * Send the given {@link Message} to the given {@link Address}es, after letting S/Notify's mailer
   * encrypt and sign it. If the integrity check fails, the message is sent unchanged.
   * 
   * @param message - The {@link Message} to send.
   * @param addresses - The {@link Address}es to send to.
   */
  @Override
  public synchronized void sendMessage(Message message, Address[] addresses) throws MessagingException {
    if (!checkIntegrity()) {
      log.error("Signature of S/Notify is not correct. "
          + "To protect underlying system, S/Notify will be disabled, as it has been tampered with.");
      super.sendMessage(message, addresses);
      return;
    }

    // The mailer works only on MimeMessage, so other types are rejected rather than sent
    // unencrypted.
    if (!(message instanceof MimeMessage)) {
      log.error(
          "Can't encrypt email, because it is not a MIME email but: " + message.getClass().getCanonicalName());

      throw new MessagingException(
          "Can't send email with message number " + message.getMessageNumber() + ". It is not a MIME email.");
    }

    // Sending runs under this class's class loader. The lambda cannot throw checked exceptions, so
    // a failure is stored on the enforcer and rethrown below.
    final ClassLoaderEnforcer enforcer = new ClassLoaderEnforcer(this.getClass().getClassLoader());

    enforcer.run((msg, addrs) -> {
      try {
        sendMessageToAddresses(msg, addrs);
      } catch (MessagingException e) {
        enforcer.setException(e);
      }
    }, message, addresses);

    if (enforcer.getException() != null) {
      // The cast holds because only a MessagingException is ever stored above.
      throw (MessagingException) enforcer.getException();
    }
  }

  private void sendMessageToAddresses(Message message, Address[] addresses) throws MessagingException {
    final SecurityService securityService = ComponentLocator.getComponent(SecurityService.class);
    // Only message generation runs with admin permission. Delivery below happens outside that
    // context.
    final EscalatedSecurityContext adminPerm =
        securityService.withPermission(Permission.ADMIN, "S/Notify needs admin permissions, "
            + "to be able to encrypt and sign messages.");
    final UncheckedOperation<MessageAndAddress[]> getMessagesOperation =
        () -> mailer.getMessages((MimeMessage) message, addresses);

    MessageAndAddress[] result;

    try {
      result = adminPerm.call(getMessagesOperation);
    } catch (Exception e) {
      log.error(e.getMessage(), e);
      throw new MessagingException("Error generating emails: " + e.getMessage(), e);
    }

    this.sendMessages(result);
  }

  /**
   * Delivers each message to its single address and skips incomplete entries. One failure does not
   * stop the remaining recipients, and only the first failure is rethrown after the loop.
   */
  private void sendMessages(MessageAndAddress[] emails) throws MessagingException {
    MessagingException e = null;

    for (final MessageAndAddress email : emails) {
      if ((email == null) || (email.message == null) || (email.address == null)) {
        continue;
      }

      try {
        // A null delimiter reads only the first header value. A missing header gives null, which
        // parseBoolean treats as false. Any case of "true" suppresses delivery.
        if (Boolean.parseBoolean(email.message.getHeader("X-Do-Not-Send", null))) {
          log.info("Not delivering email to \"{}\", as S/Notify's ignore header was set.", email.address);
        } else {
          log.debug("Delivering email to: \"{}\"", email.address);
          super.sendMessage(email.message, new Address[] {email.address});
        }
      } catch (MessagingException e1) {
        log.error(e1.getMessage(), e1);
        if (e == null) {
          e = e1;
        }
      }
    }

    if (e != null) {
      throw new MessagingException("Error sending mail: " + e.getMessage(), e);
    }
  }
}
