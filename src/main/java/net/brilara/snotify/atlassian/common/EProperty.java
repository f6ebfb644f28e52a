/*
 * Lists the plugin's settings as enum constants. Each one is stored under its own constant name
 * and may carry a fixed default that is used while nothing is stored. Most constants use the
 * no-argument constructor and so have a null default; only USER_DIRECTORY_LDAP_QUERY_SMIME gives
 * one, "true". Fallbacks named in the constant comments, such as PGP_PREFERRED, are applied by the
 * code that reads the setting, not by this enum.
 */
package net.brilara.snotify.atlassian.common;

/**
 * The plugin's settings. The key under which a setting is stored is its name. A setting may give
 * the value it has while unset.
 */
public enum EProperty {
    // app settings
    /** Which cryptography is tried first, an EEncryptionTypePriority; PGP_PREFERRED while unset. */
    ENCRYPTION_TYPE_PRIORITY,
    /** What happens to a message that can't be encrypted, an EEncryptionFailureBehavior; REPORT while unset. */
    ENCRYPTION_FAILURE_BEHAVIOR,
    /** Comma separated domains whose recipients get no plain message when encryption fails. */
    BLOCKED_DOMAINS,
    /** What happens to a blocked domain's message that can't be encrypted: REPORT, or DROP while unset. */
    BLOCKED_DOMAIN_BEHAVIOR,
    /** The armored OpenPGP secret key that signs PGP messages, and its passphrase. */
    PGP_SIGNING_KEY,
    PGP_SIGNING_KEY_PASSPHRASE,
    /** The Base64 PKCS#12 file that signs S/MIME messages, and its password. */
    SMIME_SIGNING_KEY,
    SMIME_SIGNING_KEY_PASSWORD,
    /** Members of this group get their messages unencrypted. */
    WHITELIST_USER_GROUP,
    /** Password reset mails go unencrypted. */
    ALLOW_PASSWORD_RESET_MAIL,
    /** Users may set their own PGP public key or S/MIME certificate. */
    ALLOW_PGP_PUBLIC_KEY_OVERWRITE,
    ALLOW_SMIME_CERTIFICATE_OVERWRITE,
    /** The notice links to the user's settings. */
    REPORT_MESSAGE_SHOW_LINK,
    /** The subject of an encrypted message is replaced. */
    SUBJECT_PROTECTION,
    /** The replaced subject keeps the issue key of the original subject. */
    SUBJECT_PROTECTION_KEEP_ID,
    /** S/MIME certificates are also looked up in the LDAP server of the user's directory. */
    USER_DIRECTORY_LDAP_QUERY_SMIME("true"),
    TWEAK_REPORT_MESSAGE_ADDITIONAL_TEXT,
    TWEAK_REPORT_MESSAGE_REPLACE_TEXT,
    TWEAK_REPORT_MESSAGE_DOMAIN_BLOCK_TEXT,
    /**
     * The mailer reads this as the replacement subject while SUBJECT_PROTECTION is on. While it is
     * unset, the mailer uses its own fixed text.
     */
    TWEAK_SUBJECT_PROTECTION_REPLACEMENT,
    /** The directory holds PKCS#7 bundles in userSMIMECertificate. */
    TWEAK_EXPECT_P7B_IN_LDAP,
    /** Certificates with a critical extension that is not handled are refused. */
    TWEAK_SMIME_STRICT_CERTIFICATE_CHECKING,
    /** A directory's setting to skip the LDAP server's certificate check is honoured. */
    TWEAK_USER_DIRECTORY_INSECURE,

    // user settings
    /** The user's ASCII-armored PGP public key. */
    USER_PGP_PUBLIC_KEY,
    /** The user's PEM S/MIME certificate. */
    USER_SMIME_CERTIFICATE,

    // project settings
    /** Messages of the project go unencrypted. */
    PROJECT_ENCRYPTION_DISABLED;

    /**
     * Null for every constant declared without an argument.
     */
    private final String defaultValue;

    EProperty() {
        this(null);
    }

    EProperty(final String defaultValue) {
        this.defaultValue = defaultValue;
    }

    /**
     * The key is the constant's name, so renaming a constant means values stored under the old
     * name are no longer found.
     */
    public String getKey() {
        return name();
    }

    /**
     * ASnotifyProperties.getString returns this when nothing is stored or the read fails.
     */
    public String getDefaultValue() {
        return defaultValue;
    }
}
