/*
 * Kinds of message or key cryptography; the S/MIME loader reports SMIME.
 */
package net.brilara.cryptography.enums;

/**
 * The cryptography of a message or key.
 */
public enum ECryptographyType {
    NONE, PGP, SMIME
}
