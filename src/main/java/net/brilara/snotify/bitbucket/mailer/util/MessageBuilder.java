package net.brilara.snotify.bitbucket.mailer.util;

import com.atlassian.bitbucket.server.ApplicationPropertiesService;
import com.atlassian.sal.api.component.ComponentLocator;

import jakarta.mail.Message;
import jakarta.mail.MessagingException;
import jakarta.mail.internet.MimeMessage;

import net.brilara.snotify.atlassian.common.ISnotifyI18n;
import net.brilara.snotify.atlassian.common.enums.EEncryptionTypePriority;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Util class to build and process Bitbucket specific mails.
 */
public class MessageBuilder extends net.brilara.snotify.atlassian.mailer.util.MessageBuilder {
    private static final Logger log = LoggerFactory.getLogger(MessageBuilder.class);
    /**
     * Cached base URL, null until getProfileUrl first resolves it. A value assigned from outside
     * skips the trailing-slash check, so it must already end with "/".
     */
    public static String bitbucketBaseUrl = null;

    /**
     * Resolves the base URL once and reuses it afterwards. A base ending in "bb" becomes "bb/",
     * giving "bb/plugins/servlet/snotify/user-settings".
     */
    private static final String getProfileUrl() {
        if (MessageBuilder.bitbucketBaseUrl == null) {
            String baseUrl = ComponentLocator.getComponent(ApplicationPropertiesService.class).getBaseUrl()
                    .toString();
            // The appended path has no leading slash, so without this the last base segment and
            // "plugins" would run together. The cache is set only once the slash is there.
            if (!baseUrl.endsWith("/")) {
                baseUrl += "/";
            }
            MessageBuilder.bitbucketBaseUrl = baseUrl;
        }
        log.trace("Base Bitbucket URL is: {}", MessageBuilder.bitbucketBaseUrl);

        return MessageBuilder.bitbucketBaseUrl + "plugins/servlet/snotify/user-settings";
    }

    /**
     * Internationalisation functionality.
     */
    private ISnotifyI18n i18n;

    /**
     * The encryption type.
     */
    private EEncryptionTypePriority encryptionType;

    /**
     * If the user has PGP configured.
     */
    private boolean editPgp;

    /**
     * If the user has S/MIME configured.
     */
    private boolean editSmime;

    /**
     * Constructor.
     *
     * @param orgMsg
     *            The original message.
     *
     */
    public MessageBuilder(final Message orgMsg) {
        // i18n stays null here, so i18n(...) must be called before any build method, since they
        // all read texts through it.
        this(orgMsg, null);
    }

    /**
     * Constructor.
     *
     * @param orgMsg
     *            The original message.
     * @param i18n
     *            The internationalisation class.
     */
    public MessageBuilder(final Message orgMsg, final ISnotifyI18n i18n) {
        // The session is taken from the original message, so orgMsg must not be null.
        super(orgMsg, orgMsg.getSession());
        this.i18n = i18n;
    }

    /**
     * Sets internationalisation.
     *
     * @param i18n
     *            The internationalisation class.
     */
    public void i18n(final ISnotifyI18n i18n) {
        this.i18n = i18n;
    }

    /**
     * Sets the encryption type.
     *
     * @param encryptionType
     *            The encryption type.
     */
    public void encryptionType(final EEncryptionTypePriority encryptionType) {
        this.encryptionType = encryptionType;
    }

    /**
     * Sets if PGP will be edited.
     *
     * @param edit
     *            Should PGP be edited?
     */
    public void editPgpInfo(final boolean edit) {
        this.editPgp = edit;
    }

    /**
     * Sets if S/MIME will be edited.
     *
     * @param edit
     *            Should S/MIME be edited?
     */
    public void editSmimeInfo(final boolean edit) {
        this.editSmime = edit;
    }

    @Override
    public MimeMessage buildInternalErrorInfoMail() throws MessagingException {
        log.debug("Building info message for internal error.");
        final StringBuilder builder = new StringBuilder(512);
        builder.append("<p>");
        builder.append(this.i18n.getText("snotify-mail.internalError.part1"));
        builder.append("</p>\n<p>");
        // "Bitbucket" is passed as a parameter into the localised text.
        builder.append(this.i18n.getText("snotify-mail.internalError.part2", "Bitbucket"));
        builder.append("</p>");

        return this.buildMail(builder.toString());
    }

    @Override
    public MimeMessage buildMissingKeyInfoMail() throws MessagingException {
        log.debug("Building info message for missing key.");
        final StringBuilder builder = new StringBuilder(512);
        builder.append("<p><b>");
        builder.append(this.i18n.getText("snotify-mail.missingKey.part1"));
        builder.append("</b></p>\n<p>");
        // Appends inside the paragraph opened above, which is closed right after.
        this.buildMissingKey(builder);
        builder.append("</p>");

        return this.buildMail(builder.toString());
    }

    /**
     * Builds missing key information. Can be OpenPGP, S/MIME or both, depending on the chosen encryption type and given
     * key types.
     *
     * @param builder
     *            The StringBuilder to append to.
     */
    private void buildMissingKey(final StringBuilder builder) {
        // A missing encryption type falls back to the generic "neither" text instead of failing
        // the mail.
        if (this.encryptionType == null) {
            /* should NEVER happen ... but I do not want to handle an error at this stage */
            log.error("Encryption type not given.");
            buildMissingKeyNeitherBoth(builder);
            return;
        }

        switch (this.encryptionType) {
            // Only the PGP flag matters here; editSmime is ignored.
            case PGP_ONLY:
                if (this.editPgp) {
                    buildMissingKeyPgp(builder);
                } else {
                    this.buildMissingKeyNeitherPgp(builder);
                }
                break;

            // Both preferred types give the same text; the preference order does not change it.
            // Both flags give the combined text, a single flag gives its own text, and no flag
            // gives the "neither" text.
            case PGP_PREFERRED:
            case SMIME_PREFERRED:
                if (this.editPgp || this.editSmime) {
                    if (this.editSmime) {
                        if (this.editPgp) {
                            this.buildMissingKeyBoth(builder);
                        } else {
                            this.buildMissingKeySmime(builder);
                        }
                    } else {
                        buildMissingKeyPgp(builder);
                    }
                } else {
                    buildMissingKeyNeitherBoth(builder);
                }
                break;

            // Only the S/MIME flag matters here; editPgp is ignored.
            case SMIME_ONLY:
                if (this.editSmime) {
                    this.buildMissingKeySmime(builder);
                } else {
                    buildMissingKeyNeitherSmime(builder);
                }
                break;

            // Any other enum value also gets the generic "neither" text.
            default:
                /* should NEVER happen ... but I do not want to handle an error at this stage */
                log.error("Unknown encryption type encountered: {}", this.encryptionType);
                buildMissingKeyNeitherBoth(builder);
                break;
        }
    }

    /**
     * Builds missing key information if neither OpenPGP nor S/MIME is allowed.
     *
     * @param builder
     *            The StringBuilder to append to.
     */
    private void buildMissingKeyNeitherBoth(final StringBuilder builder) {
        // Unlike the texts for an editable key, the "neither" variants carry no link to the user
        // settings page.
        builder.append(this.i18n.getText("snotify-mail.missingKey.part2.neither.both", "Bitbucket"));
    }

    /**
     * Builds missing key information if PGP is not allowed.
     *
     * @param builder
     *            The StringBuilder to append to.
     */
    private void buildMissingKeyNeitherPgp(final StringBuilder builder) {
        builder.append(this.i18n.getText("snotify-mail.missingKey.part2.neither.pgp", "Bitbucket"));
    }

    /**
     * Builds missing key information if S/MIME is allowed.
     *
     * @param builder
     *            The StringBuilder to append to.
     */
    private void buildMissingKeySmime(final StringBuilder builder) {
        builder.append(this.i18n.getText("snotify-mail.missingKey.part2.smime"));
        // The profile link sits between the S/MIME text and the admin text, separated by single
        // spaces.
        builder.append(" <a href=\"");
        builder.append(MessageBuilder.getProfileUrl());
        builder.append("\">");
        builder.append(this.i18n.getText("snotify-mail.missingKey.part2.profile"));
        builder.append("</a> ");
        builder.append(this.i18n.getText("snotify-mail.missingKey.part2.admin", "Bitbucket"));
    }

    /**
     * Builds missing key information if S/MIME is not allowed.
     *
     * @param builder
     *            The StringBuilder to append to.
     */
    private void buildMissingKeyNeitherSmime(final StringBuilder builder) {
        builder.append(this.i18n.getText("snotify-mail.missingKey.part2.neither.smime", "Bitbucket"));
    }

    /**
     * Builds missing key information if PGP is allowed.
     *
     * @param builder
     *            The StringBuilder to append to.
     */
    private void buildMissingKeyPgp(final StringBuilder builder) {
        builder.append(this.i18n.getText("snotify-mail.missingKey.part2.pgp"));
        // The profile link sits between the PGP text and the admin text, separated by single
        // spaces.
        builder.append(" <a href=\"");
        builder.append(MessageBuilder.getProfileUrl());
        builder.append("\">");
        builder.append(this.i18n.getText("snotify-mail.missingKey.part2.profile"));
        builder.append("</a> ");
        builder.append(this.i18n.getText("snotify-mail.missingKey.part2.admin", "Bitbucket"));
    }

    /**
     * Builds missing key information if both OpenPGP and S/MIME is allowed.
     *
     * @param builder
     *            The StringBuilder to append to.
     */
    private void buildMissingKeyBoth(final StringBuilder builder) {
        builder.append(this.i18n.getText("snotify-mail.missingKey.part2.both"));
        // The profile link sits between the combined text and the admin text, separated by single
        // spaces.
        builder.append(" <a href=\"");
        builder.append(MessageBuilder.getProfileUrl());
        builder.append("\">");
        builder.append(this.i18n.getText("snotify-mail.missingKey.part2.profile"));
        builder.append("</a> ");
        builder.append(this.i18n.getText("snotify-mail.missingKey.part2.admin", "Bitbucket"));
    }
}
