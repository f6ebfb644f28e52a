/*
 * Adds Bitbucket-specific behaviour to the generic encryption mailer: looking up recipients by
 * address, checking PGP and S/MIME key validity, and building localized notices when a message
 * cannot be encrypted. It also adds two checks that can cancel encryption, one for whitelisted
 * group members and one for password reset mails. For protected subjects, it can keep an issue key
 * that appears both among the message's extracted keys and in its subject. Bitbucket services are
 * fetched from ComponentLocator on each call, and settings come from the property objects passed
 * to the constructor.
 */
package net.brilara.snotify.bitbucket.mailer;

import com.atlassian.bitbucket.server.ApplicationPropertiesService;
import com.atlassian.bitbucket.user.UserService;
import com.atlassian.sal.api.component.ComponentLocator;
import com.atlassian.sal.api.message.I18nResolver;

import jakarta.mail.Address;
import jakarta.mail.MessagingException;
import jakarta.mail.Session;
import jakarta.mail.internet.MimeMessage;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Locale;
import java.util.Set;

import net.brilara.cryptography.enums.ECryptographyType;
import net.brilara.cryptography.enums.EKeyValidity;
import net.brilara.cryptography.key.smime.SmimeEncryptionKey;
import net.brilara.cryptography.util.MessageUtil;
import net.brilara.cryptography.version.ProductInformation;
import net.brilara.snotify.atlassian.common.EProperty;
import net.brilara.snotify.atlassian.common.enums.EEncryptionFailureBehavior;
import net.brilara.snotify.atlassian.common.enums.EEncryptionTypePriority;
import net.brilara.snotify.atlassian.common.properties.ISnotifyAppProperties;
import net.brilara.snotify.atlassian.common.properties.ISnotifyProjectProperties;
import net.brilara.snotify.atlassian.common.properties.ISnotifyUserProperties;
import net.brilara.snotify.atlassian.common.user.IUser;
import net.brilara.snotify.atlassian.mailer.AAtlassianMailKeyExtractor;
import net.brilara.snotify.atlassian.mailer.AAtlassianMailer;
import net.brilara.snotify.atlassian.mailer.MessageAndAddress;
import net.brilara.snotify.atlassian.mailer.keysource.pgp.PgpPublicKeyManager;
import net.brilara.snotify.bitbucket.common.BitbucketConstants;
import net.brilara.snotify.bitbucket.common.BitbucketUser;
import net.brilara.snotify.bitbucket.common.SnotifyI18n;
import net.brilara.snotify.bitbucket.mailer.keysource.smime.BitbucketSmimeKeyManager;
import net.brilara.snotify.bitbucket.mailer.util.MessageBuilder;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class BitbucketMailer extends AAtlassianMailer<BitbucketUser> {

    private static final Logger log = LoggerFactory.getLogger(BitbucketMailer.class);

    /**
     * A placeholder in the subject replacement pattern. replaceTicket fills it with the issue key,
     * or with an empty string when no key is found.
     */
    private static final String TICKET_REPLACEMENT = "%TICKET%";

    public BitbucketMailer(final Session session, final ISnotifyAppProperties appProps,
            final ISnotifyUserProperties userProps, final ISnotifyProjectProperties projectProps) {
        super(session, appProps, userProps, projectProps);
    }

    @Override
    protected ProductInformation loadProductInformation() {
        return BitbucketConstants.PRODUCT_INFORMATION;
    }

    @Override
    protected MimeMessage getFailureMessage(final MessageAndAddress msgAndAddress, final EKeyValidity validity)
            throws MessagingException {
        // The user lookup decides which debug line is written.
        final BitbucketUser user = getUser(msgAndAddress.address);
        final I18nResolver i18nResolver = ComponentLocator.getComponent(I18nResolver.class);
        // Both branches take the locale from ApplicationPropertiesService.
        final Locale locale;
        if (user != null) {
            log.debug("Getting locale for user: {}", user);
            final ApplicationPropertiesService applicationProperties = ComponentLocator.getComponent(ApplicationPropertiesService.class);
            locale = applicationProperties.getLocale();
        } else {
            log.debug("Getting default locale.");
            final ApplicationPropertiesService applicationProperties = ComponentLocator.getComponent(ApplicationPropertiesService.class);
            locale = applicationProperties.getLocale();
        }
        log.debug("Used locale for address \"{}\": {}", msgAndAddress.address, locale);
        final SnotifyI18n i18n = new SnotifyI18n(i18nResolver, locale);
        final MessageBuilder builder = new MessageBuilder(msgAndAddress.message, i18n);
        builder.additional(getAppProps().getString(EProperty.TWEAK_REPORT_MESSAGE_ADDITIONAL_TEXT));
        // Chooses between the domain-block text and the general replacement text; see
        // getReplacementFailureMessage.
        builder.replace(getReplacementFailureMessage(msgAndAddress.address));
        if (getAppProps().getBoolean(EProperty.REPORT_MESSAGE_SHOW_LINK)) {
        }
        // An ERROR validity produces the internal-error notice. It skips the encryption type and
        // the key-edit options used by the missing-key notice.
        if (validity == EKeyValidity.ERROR) {
            return builder.buildInternalErrorInfoMail();
        }
        final EEncryptionTypePriority type = getTypePriority();
        builder.encryptionType(type);
        // These flags decide whether the notice offers to add a personal PGP key or S/MIME
        // certificate.
        builder.editPgpInfo(getAppProps().getBoolean(EProperty.ALLOW_PGP_PUBLIC_KEY_OVERWRITE));
        builder.editSmimeInfo(getAppProps().getBoolean(EProperty.ALLOW_SMIME_CERTIFICATE_OVERWRITE));
        return builder.buildMissingKeyInfoMail();
    }

    /**
     * Uses the domain-block text only when the address is blocked with REPORT behaviour and that
     * text is configured. Otherwise it uses the general replacement text.
     */
    private String getReplacementFailureMessage(final Address address) {
        if (isEmailBlocked(address) == EEncryptionFailureBehavior.REPORT
                && getAppProps().hasKey(EProperty.TWEAK_REPORT_MESSAGE_DOMAIN_BLOCK_TEXT)) {
            return getAppProps().getString(EProperty.TWEAK_REPORT_MESSAGE_DOMAIN_BLOCK_TEXT);
        }
        return getAppProps().getString(EProperty.TWEAK_REPORT_MESSAGE_REPLACE_TEXT);
    }

    @Override
    protected SmimeEncryptionKey getSmimeEncryptionKey(final Address to) {
        // The key is looked up through BitbucketSmimeKeyManager, which is built from the current
        // app and user properties on every call.
        final IUser<?> user = virtualUser(to);
        final BitbucketSmimeKeyManager manager = new BitbucketSmimeKeyManager(getAppProps(), getUserProps());
        return manager.getKey(user);
    }

    @Override
    protected List<String> extractProjectKeys(final MimeMessage msg) {
        // Always empty, so no project keys are derived from Bitbucket mails.
        return Collections.emptyList();
    }

    @Override
    protected List<BitbucketUser> getUsers(final Address address) {
        return BitbucketUser.lookupUsers(address);
    }

    @Override
    protected boolean hasValidKey(final BitbucketUser user, final ECryptographyType cryptography) {
        // NONE never counts as a valid key. An unexpected enum value is logged and also counts as
        // invalid. Each check builds a new key manager.
        switch (cryptography) {
            case NONE:
                return false;

            case PGP:
                return new PgpPublicKeyManager(getAppProps(), getUserProps()).getKey(user).isValid();

            case SMIME:
                return new BitbucketSmimeKeyManager(getAppProps(), getUserProps()).getKey(user).isValid();

            default:
                log.error("Unhandled cryptography: {}", cryptography);
                return false;
        }
    }

    @Override
    protected boolean isEncryptionDesired(final MessageAndAddress msgAndAddress) {
        // All three checks must pass. Because they run in order and stop at the first false, the
        // group lookup and the message scan only happen when the base check allows encryption.
        if (!super.isEncryptionDesired(msgAndAddress)) {
            return false;
        }
        if (!isEncryptionDesiredWhitelistGroup(msgAndAddress)) {
            return false;
        }
        if (!isEncryptionDesiredPasswordResetMail(msgAndAddress)) {
            return false;
        }
        return true;
    }

    /**
     * Returns false for members of the configured whitelist group, which exempts them from
     * encryption. It returns true when no group is set or when getUser finds no user for the
     * address.
     */
    private boolean isEncryptionDesiredWhitelistGroup(final MessageAndAddress msgAndAddress) {
        final String whitelistUserGroup = getAppProps().getString(EProperty.WHITELIST_USER_GROUP);
        if (whitelistUserGroup != null) {
            final BitbucketUser user = getUser(msgAndAddress.address);
            if (user != null) {
                final UserService service = ComponentLocator.getComponent(UserService.class);
                final boolean member = service.isUserInGroup(user.getActualUser(), whitelistUserGroup);
                log.debug("User {} is in group {}: {}", user, whitelistUserGroup, member);
                return !member;
            }
        }
        return true;
    }

    /**
     * When password reset mails may go unencrypted, a message detected as a reset mail returns
     * false. With the option off, it always returns true.
     */
    private boolean isEncryptionDesiredPasswordResetMail(final MessageAndAddress msgAndAddress) {
        if (!getAppProps().getBoolean(EProperty.ALLOW_PASSWORD_RESET_MAIL)) {
            return true;
        }

        final boolean ignoreEncryption = new IgnoreEncryptionDetector(getBaseUrl())
                .isIgnoreEncryptionEmail(msgAndAddress.message);
        log.debug("Message with ID \"{}\" is considered a 'password reset email': {}",
                MessageUtil.getMessageId(msgAndAddress.message), ignoreEncryption);
        return !ignoreEncryption;
    }

    /**
     * Applies only when SUBJECT_PROTECTION_KEEP_ID is set. Without a custom replacement, the base
     * replacement gets "(%TICKET%) " in front. After the placeholder is filled, an empty "()" is
     * removed with its space.
     */
    @Override
    protected String getSubjectReplacement(final MimeMessage msg) {
        // Example: a base replacement "[enc]" with keep-ID on and no custom pattern becomes
        // "(%TICKET%) [enc]". That gives "(PRJ-1) [enc]" when key PRJ-1 is found, and "() [enc]"
        // then "[enc]" when no key is found.
        String replacement = super.getSubjectReplacement(msg);

        if (replacement != null && getAppProps().getBoolean(EProperty.SUBJECT_PROTECTION_KEEP_ID)) {
            // A custom pattern is used as it is, so it carries an issue ID only if it contains
            // %TICKET% itself.
            if (getAppProps().getString(EProperty.TWEAK_SUBJECT_PROTECTION_REPLACEMENT) == null) {
                replacement = "(" + TICKET_REPLACEMENT + ") " + replacement;
            }
            log.debug("Subject replacement pattern: {}", replacement);
            replacement = replaceTicket(msg, replacement);
            // " ()" handles a placeholder at the end and "() " handles one at the start.
            replacement = replacement.replace(" ()", "").replace("() ", "");
        }
        return replacement;
    }

    private String replaceTicket(final MimeMessage msg, String replacement) {
        // Without the placeholder, no key extraction runs.
        int index = replacement.indexOf(TICKET_REPLACEMENT);
        if (index == -1) {
            return replacement;
        }
        log.debug("Extracting primary issue key.");
        final String baseUrl = getBaseUrl();
        final String issueId = getSubjectIssue(msg, baseUrl);
        replacement = replacement.replace(TICKET_REPLACEMENT, issueId == null ? "" : issueId);
        return replacement;
    }

    /**
     * Returns the first extracted key that occurs anywhere in the subject, in the list's order. It
     * returns null when the subject cannot be read, is null, or contains none of the keys.
     */
    private String getSubjectIssue(final MimeMessage msg, final String baseUrl) {
        final AAtlassianMailKeyExtractor extractor = new BitbucketMailKeyExtractor();
        final List<String> keys = extractKeys(msg, extractor);
        String subject = null;
        try {
            subject = msg.getSubject();
        } catch (final MessagingException e) {
            log.error("Could not get subject from email. Error message: " + e.getMessage(), e);
        }
        log.debug("Looking for issue reference in subject: {}", subject);
        String issueId = null;
        if (subject != null) {
            for (final String key : keys) {
                if (subject.contains(key)) {
                    issueId = key;
                    break;
                }
            }
        }
        log.debug("Issue ID from subject: {}", issueId);
        return issueId;
    }

    /**
     * An extraction failure is logged and treated as no keys, so the subject rewrite carries on
     * without an ID. The list order follows the set's iteration order.
     */
    private List<String> extractKeys(final MimeMessage msg, final AAtlassianMailKeyExtractor extractor) {
        final String msgId = MessageUtil.getMessageId(msg);
        Set<String> keys;
        try {
            keys = extractor.getKeys(msg);
        } catch (final Exception e) {
            log.error("Could not extract keys for message with ID \"" + msgId + "\". Error message: "
                    + e.getMessage(), e);
            keys = Collections.emptySet();
        }
        log.debug("Reference(s) found in message with ID \"{}\": {}", msgId, keys);
        return new ArrayList<>(keys);
    }

    private String getBaseUrl() {
        final ApplicationPropertiesService bitbucketProps = ComponentLocator
                .getComponent(ApplicationPropertiesService.class);
        // Returns the base URL as a string. It builds the password reset patterns and is passed to
        // getSubjectIssue.
        return bitbucketProps.getBaseUrl().toString();
    }

}
