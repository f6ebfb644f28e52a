/*
 * Splits a message into one copy per recipient address and decides, for each copy, whether to
 * encrypt it, replace it with a notice, send it plain or mark it not to be sent. getMessages
 * copies the original for each address and calls getMessage. getMessage skips encryption where a
 * project switches it off, then walks the app's type priority list and encrypts with the first
 * type for which the address's first user has a valid key. If no type fits, or encryption throws,
 * fail picks the outcome from the blocked-domain rule or the app's failure behavior. Subclasses
 * supply user lookup, key checks, S/MIME keys, project keys and the notice.
 */
package net.brilara.snotify.atlassian.mailer;

import jakarta.mail.Address;
import jakarta.mail.MessagingException;
import jakarta.mail.Session;
import jakarta.mail.internet.InternetAddress;
import jakarta.mail.internet.MimeMessage;

import java.io.ByteArrayInputStream;
import java.nio.charset.StandardCharsets;
import java.security.KeyStore;
import java.security.PrivateKey;
import java.security.cert.X509Certificate;
import java.util.Base64;
import java.util.Enumeration;
import java.util.List;
import java.util.Locale;

import net.brilara.cryptography.enums.ECryptographyType;
import net.brilara.cryptography.enums.EKeyValidity;
import net.brilara.cryptography.key.AEncryptionKey;
import net.brilara.cryptography.key.pgp.PgpEncryptionKey;
import net.brilara.cryptography.key.smime.SmimeEncryptionKey;
import net.brilara.cryptography.mail.MimeEncryptor;
import net.brilara.cryptography.util.MessageUtil;
import net.brilara.cryptography.util.SecurityUtil;
import net.brilara.cryptography.version.ProductInformation;
import net.brilara.snotify.atlassian.common.EProperty;
import net.brilara.snotify.atlassian.common.enums.EEncryptionFailureBehavior;
import net.brilara.snotify.atlassian.common.enums.EEncryptionTypePriority;
import net.brilara.snotify.atlassian.common.properties.ISnotifyAppProperties;
import net.brilara.snotify.atlassian.common.properties.ISnotifyProjectProperties;
import net.brilara.snotify.atlassian.common.properties.ISnotifyUserProperties;
import net.brilara.snotify.atlassian.common.user.IUser;
import net.brilara.snotify.atlassian.mailer.keysource.pgp.PgpPublicKeyManager;

import org.bouncycastle.openpgp.PGPPrivateKey;
import org.bouncycastle.openpgp.PGPSecretKey;
import org.bouncycastle.openpgp.PGPSecretKeyRing;
import org.bouncycastle.openpgp.PGPUtil;
import org.bouncycastle.openpgp.jcajce.JcaPGPSecretKeyRingCollection;
import org.bouncycastle.openpgp.operator.jcajce.JcePBESecretKeyDecryptorBuilder;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Makes one copy of a message for each recipient: encrypted (and signed, where a signing key is
 * set) with the recipient's key, a notice in its place, or the plain copy where the rules exempt it.
 *
 * @param <U> The host's user.
 */
public abstract class AAtlassianMailer<U extends IUser<?>> {
    private static final Logger log = LoggerFactory.getLogger(AAtlassianMailer.class);

    /**
     * Used as the new subject when subject protection is on and no replacement text is stored.
     */
    private static final String DEFAULT_SUBJECT_REPLACEMENT = "Encrypted message";

    private final Session session;

    private final ISnotifyAppProperties appProps;

    private final ISnotifyUserProperties userProps;

    private final ISnotifyProjectProperties projectProps;

    private final ProductInformation productInformation;

    protected AAtlassianMailer(final Session session, final ISnotifyAppProperties appProps,
            final ISnotifyUserProperties userProps, final ISnotifyProjectProperties projectProps) {
        this.session = session;
        this.appProps = appProps;
        this.userProps = userProps;
        this.projectProps = projectProps;
        // This is called from the constructor, so the subclass implementation runs before the
        // subclass's own fields are initialised and must not depend on them.
        this.productInformation = loadProductInformation();
        log.info("Mailer of {} created.", productInformation);
    }

    protected abstract ProductInformation loadProductInformation();

    /**
     * Builds the notice that replaces a message when the behavior is REPORT. The validity tells
     * why there is no encrypted copy; it is ERROR after an exception during encryption.
     */
    protected abstract MimeMessage getFailureMessage(MessageAndAddress msgAndAddress, EKeyValidity validity)
            throws MessagingException;

    protected abstract SmimeEncryptionKey getSmimeEncryptionKey(Address to);

    /**
     * Every key returned is checked against PROJECT_ENCRYPTION_DISABLED.
     */
    protected abstract List<String> extractProjectKeys(MimeMessage msg);

    /**
     * May return null or an empty list; getUser treats both as no user.
     */
    protected abstract List<U> getUsers(Address address);

    /**
     * Only decides which type getMessage picks. encrypt then loads the key again, and a key that
     * is not valid at that point still leads to fail.
     */
    protected abstract boolean hasValidKey(U user, ECryptographyType cryptography);

    /**
     * One entry per address, in order, each with its own copy of the message. A copy that can't be
     * built at all is marked not to be sent.
     */
    public MessageAndAddress[] getMessages(final MimeMessage msg, final Address[] addresses) {
        // The result has the same length and order as addresses, so entry i always belongs to
        // addresses[i].
        final MessageAndAddress[] result = new MessageAndAddress[addresses.length];
        for (int i = 0; i < addresses.length; i++) {
            MimeMessage copy = null;
            try {
                // Each address gets its own copy, so encrypting or changing the subject of one
                // copy never touches another copy or the original.
                copy = new MessageCopy(msg);
                result[i] = getMessage(new MessageAndAddress(copy, addresses[i]), msg);
            } catch (final Exception e) {
                log.error("Could not build message with ID \"" + MessageUtil.getMessageId(msg) + "\" for "
                        + addresses[i] + ". Error message: " + e.getMessage(), e);
                // If the copy itself could not be made, copy is null and the entry carries a null
                // message; markDoNotSend then does nothing.
                result[i] = new MessageAndAddress(copy, addresses[i]);
                markDoNotSend(copy);
            }
        }
        return result;
    }

    private MessageAndAddress getMessage(final MessageAndAddress entry, final MimeMessage original)
            throws MessagingException {
        if (!isEncryptionDesired(entry)) {
            log.debug("Encryption is not desired for {}.", entry.address);
            return entry;
        }
        // Only the first user found for the address is considered.
        final U user = getUser(entry.address);
        final List<ECryptographyType> types = getTypePriority().getTypes();
        for (final ECryptographyType type : types) {
            // A null user never matches, so an address without a user always ends in fail.
            if (user != null && hasValidKey(user, type)) {
                return encrypt(entry, type, original);
            }
        }
        // The validity passed on is that of the first type in the list. For example, under
        // PGP_PREFERRED a recipient with no usable key gets the PGP key's validity, even though
        // S/MIME was also checked.
        return fail(entry, getKey(entry.address, types.get(0)).getValidity());
    }

    private AEncryptionKey getKey(final Address address, final ECryptographyType type) {
        if (type == ECryptographyType.PGP) {
            // A new PgpPublicKeyManager is built on each call. For an address without a user, it
            // gets a user made from the address alone.
            return new PgpPublicKeyManager(appProps, userProps).getKey(virtualUser(address));
        }
        return getSmimeEncryptionKey(address);
    }

    /**
     * Encrypts the entry's copy. Where encrypting fails, that copy may be half changed, so the
     * failure gets a new copy of the original.
     */
    private MessageAndAddress encrypt(final MessageAndAddress entry, final ECryptographyType type,
            final MimeMessage original) throws MessagingException {
        // The key is loaded again here, separately from hasValidKey, so this key's own validity
        // decides.
        final AEncryptionKey key = getKey(entry.address, type);
        if (!key.isValid()) {
            return fail(entry, key.getValidity());
        }
        try {
            // Worked out before encrypting; null means the subject is left as it is.
            final String subject = getSubjectReplacement(entry.message);
            if (type == ECryptographyType.PGP) {
                // The signing key is null when none is set. The product name and version are
                // passed as one text, as built by ProductInformation.toString.
                MimeEncryptor.encryptPgp(entry.message, ((PgpEncryptionKey) key).getKey(), getPgpSigningKey(),
                        productInformation.toString());
            } else {
                // May be null; then both signing arguments are passed as null.
                final KeyStore.PrivateKeyEntry signing = getSmimeSigningKey();
                MimeEncryptor.encryptSmime(entry.message, ((SmimeEncryptionKey) key).getCertificate(),
                        signing == null ? null : signing.getPrivateKey(),
                        signing == null ? null : (X509Certificate) signing.getCertificate());
            }
            if (subject != null) {
                // Replaced after encryption, and saveChanges updates the headers. MessageCopy
                // keeps the Message-ID during that save.
                entry.message.setSubject(subject, "UTF-8");
                entry.message.saveChanges();
            }
            log.debug("Message with ID \"{}\" encrypted with {} for {}.", MessageUtil.getMessageId(entry.message),
                    type, entry.address);
            return entry;
        } catch (final Exception e) {
            log.error("Could not encrypt message for " + entry.address + ". Error message: " + e.getMessage(), e);
            // The half-changed copy is dropped and a fresh copy of the original goes to fail, so
            // SEND_PLAIN and DROP act on an intact message. Signing-key problems, such as a wrong
            // passphrase, also end here with ERROR.
            return fail(new MessageAndAddress(new MessageCopy(original), entry.address), EKeyValidity.ERROR);
        }
    }

    /**
     * The armored secret key of the app settings, unlocked with its passphrase, or null.
     */
    private PGPPrivateKey getPgpSigningKey() throws Exception {
        // This setting has no default, so null here means it is unset.
        final String armored = appProps.getString(EProperty.PGP_SIGNING_KEY);
        if (armored == null) {
            return null;
        }
        final String passphrase = appProps.getString(EProperty.PGP_SIGNING_KEY_PASSPHRASE);
        // PGPUtil.getDecoderStream accepts armored or binary input. The first ring whose primary
        // secret key can sign is used.
        for (final PGPSecretKeyRing ring : new JcaPGPSecretKeyRingCollection(PGPUtil.getDecoderStream(
                new ByteArrayInputStream(armored.getBytes(StandardCharsets.US_ASCII))))) {
            final PGPSecretKey key = ring.getSecretKey();
            if (key.isSigningKey()) {
                // A missing passphrase is tried as an empty one. If extraction throws, encrypt
                // turns that into an ERROR failure.
                return key.extractPrivateKey(new JcePBESecretKeyDecryptorBuilder()
                        .setProvider(SecurityUtil.getProvider())
                        .build(passphrase == null ? new char[0] : passphrase.toCharArray()));
            }
        }
        // Also reached for an empty collection. encrypt catches the exception and fails the copy
        // with ERROR.
        throw new IllegalStateException("The PGP signing key holds no key that can sign.");
    }

    /**
     * The first key of the Base64 PKCS#12 of the app settings, opened with its password, or null.
     */
    private KeyStore.PrivateKeyEntry getSmimeSigningKey() throws Exception {
        final String pkcs12 = appProps.getString(EProperty.SMIME_SIGNING_KEY);
        if (pkcs12 == null) {
            return null;
        }
        final String password = appProps.getString(EProperty.SMIME_SIGNING_KEY_PASSWORD);
        // A missing password is tried as an empty one, both for loading the store and for reading
        // the key entry.
        final KeyStore.PasswordProtection protection = new KeyStore.PasswordProtection(
                password == null ? new char[0] : password.toCharArray());
        final KeyStore store = KeyStore.getInstance("PKCS12");
        // The MIME decoder also accepts line breaks inside the stored Base64.
        store.load(new ByteArrayInputStream(Base64.getMimeDecoder().decode(pkcs12)), protection.getPassword());
        // The first alias that is a key entry is used, in the order the store lists its aliases.
        for (final Enumeration<String> aliases = store.aliases(); aliases.hasMoreElements();) {
            final String alias = aliases.nextElement();
            if (store.isKeyEntry(alias)) {
                return (KeyStore.PrivateKeyEntry) store.getEntry(alias, protection);
            }
        }
        throw new IllegalStateException("The S/MIME signing key holds no private key.");
    }

    /**
     * The plain copy, a notice in its place, or the copy marked not to be sent: the behaviour of a
     * blocked domain, else the app's.
     */
    private MessageAndAddress fail(final MessageAndAddress entry, final EKeyValidity validity)
            throws MessagingException {
        // A blocked domain's behavior takes precedence over the app's failure behavior.
        EEncryptionFailureBehavior behavior = isEmailBlocked(entry.address);
        if (behavior == null) {
            // An unset or unknown value falls back to REPORT.
            behavior = parse(EEncryptionFailureBehavior.class, appProps.getString(EProperty.ENCRYPTION_FAILURE_BEHAVIOR),
                    EEncryptionFailureBehavior.REPORT);
        }
        log.info("No encrypted message for {} ({}): {}", entry.address, validity, behavior);
        switch (behavior) {
            case SEND_PLAIN:
                return entry;
            case REPORT:
                return new MessageAndAddress(getFailureMessage(entry, validity), entry.address);
            // DROP keeps the same entry and only flags its message with the X-Do-Not-Send header.
            default:
                markDoNotSend(entry.message);
                return entry;
        }
    }

    private static void markDoNotSend(final MimeMessage msg) {
        try {
            if (msg != null) {
                msg.setHeader("X-Do-Not-Send", "true");
            }
        } catch (final MessagingException e) {
            log.error("Could not mark message not to be sent: " + e.getMessage(), e);
        }
    }

    /**
     * Trims and upper-cases with Locale.ROOT before matching, so " pgp_only " gives PGP_ONLY
     * whatever the default locale. An unknown name logs a warning and gives the fallback.
     */
    private static <E extends Enum<E>> E parse(final Class<E> type, final String value, final E fallback) {
        try {
            return value == null ? fallback : Enum.valueOf(type, value.trim().toUpperCase(Locale.ROOT));
        } catch (final IllegalArgumentException e) {
            log.warn("Unknown {}: {}", type.getSimpleName(), value);
            return fallback;
        }
    }

    /**
     * False when a project that the message belongs to has encryption switched off.
     */
    protected boolean isEncryptionDesired(final MessageAndAddress msgAndAddress) {
        // One project with encryption switched off is enough for the copy to go unencrypted,
        // whatever the other projects say.
        for (final String projectKey : extractProjectKeys(msgAndAddress.message)) {
            // getBoolean reads false while unset, so projects are encrypted unless switched off.
            if (projectProps.getBoolean(EProperty.PROJECT_ENCRYPTION_DISABLED, projectKey)) {
                log.debug("Encryption is switched off for project {}.", projectKey);
                return false;
            }
        }
        return true;
    }

    /**
     * The first user of the address, or null.
     */
    protected U getUser(final Address address) {
        final List<U> users = getUsers(address);
        // Only the first user counts; null and an empty list both give null.
        return users == null || users.isEmpty() ? null : users.get(0);
    }

    /**
     * The user of the address or, for an address without one, a user that holds only the address.
     */
    protected IUser<?> virtualUser(final Address address) {
        final U user = getUser(address);
        if (user != null) {
            return user;
        }
        return new IUser<Address>() {
            @Override
            public String getDisplayName() {
                // Uses the personal name of an InternetAddress when it has one, otherwise the
                // email.
                return address instanceof InternetAddress && ((InternetAddress) address).getPersonal() != null
                        ? ((InternetAddress) address).getPersonal() : getEmail();
            }

            @Override
            public String getEmail() {
                return MessageUtil.getEmail(address);
            }

            @Override
            public Address getActualUser() {
                return address;
            }

            @Override
            public String toString() {
                return String.valueOf(address);
            }
        };
    }

    /**
     * The app's type priority, PGP_PREFERRED while unset.
     */
    protected EEncryptionTypePriority getTypePriority() {
        return parse(EEncryptionTypePriority.class, appProps.getString(EProperty.ENCRYPTION_TYPE_PRIORITY),
                EEncryptionTypePriority.PGP_PREFERRED);
    }

    /**
     * The app's blocked-domain behaviour (REPORT or DROP) for an address in a blocked domain, else
     * null.
     */
    protected EEncryptionFailureBehavior isEmailBlocked(final Address address) {
        final String email = MessageUtil.getEmail(address);
        final String domains = appProps.getString(EProperty.BLOCKED_DOMAINS);
        if (email == null || domains == null) {
            return null;
        }
        // Takes the text after the last @. If the email has no @, lastIndexOf returns -1 and the
        // whole text is compared as the domain.
        final String domain = email.substring(email.lastIndexOf('@') + 1);
        // Splits on commas and whitespace, so "x, y" gives x and y. A leading separator gives an
        // empty first entry, which is skipped. The match ignores case.
        for (final String blocked : domains.split("[,\\s]+")) {
            if (!blocked.isEmpty() && blocked.equalsIgnoreCase(domain)) {
                // Any value other than REPORT, including unset or unknown, gives DROP, so a
                // blocked domain never gets SEND_PLAIN.
                return parse(EEncryptionFailureBehavior.class, appProps.getString(EProperty.BLOCKED_DOMAIN_BEHAVIOR),
                        EEncryptionFailureBehavior.DROP) == EEncryptionFailureBehavior.REPORT
                                ? EEncryptionFailureBehavior.REPORT : EEncryptionFailureBehavior.DROP;
            }
        }
        return null;
    }

    /**
     * Null when subject protection is off, else the replacement of the app settings or a default.
     */
    protected String getSubjectReplacement(final MimeMessage msg) {
        // getBoolean reads false while unset, so the subject is kept unless protection is switched
        // on.
        if (!appProps.getBoolean(EProperty.SUBJECT_PROTECTION)) {
            return null;
        }
        final String replacement = appProps.getString(EProperty.TWEAK_SUBJECT_PROTECTION_REPLACEMENT);
        return replacement != null ? replacement : DEFAULT_SUBJECT_REPLACEMENT;
    }

    protected ISnotifyAppProperties getAppProps() {
        return appProps;
    }

    protected ISnotifyUserProperties getUserProps() {
        return userProps;
    }

    /**
     * A copy of a message that keeps the original's Message-ID when it is saved.
     */
    private static class MessageCopy extends MimeMessage {
        /**
         * Copies the source's headers and content through the MimeMessage copy constructor.
         */
        MessageCopy(final MimeMessage source) throws MessagingException {
            super(source);
        }

        @Override
        protected void updateMessageID() throws MessagingException {
            // saveChanges calls updateMessageID. Skipping it when a Message-ID already exists lets
            // every copy keep the original's ID.
            if (getHeader("Message-ID") == null) {
                super.updateMessageID();
            }
        }
    }
}
