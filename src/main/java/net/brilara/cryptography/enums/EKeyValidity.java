package net.brilara.cryptography.enums;

/**
 * The outcome of a key lookup.
 */
public enum EKeyValidity {
    /** A usable key was found. */
    VALID,
    /** No key was found. */
    NOT_FOUND,
    /** A key was found, but it can't be used, e.g. it is expired, revoked or not meant for encryption. */
    INVALID,
    /** The lookup itself failed. */
    ERROR
}
