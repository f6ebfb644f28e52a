package net.brilara.cryptography.enums;

/**
 * Where a key was found.
 */
public enum EKeySource {
    /** The user's own settings. */
    USER,
    /** The LDAP server of the user's directory. */
    ATLASSIAN_DIRECTORY
}
