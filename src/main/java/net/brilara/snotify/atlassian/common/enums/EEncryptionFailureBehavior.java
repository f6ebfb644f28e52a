package net.brilara.snotify.atlassian.common.enums;

/**
 * What is sent in place of a message that could not be encrypted.
 */
public enum EEncryptionFailureBehavior {
    /** The message as it is. */
    SEND_PLAIN,
    /** A notice that tells the recipient why the message is missing. */
    REPORT,
    /** Nothing. */
    DROP
}
