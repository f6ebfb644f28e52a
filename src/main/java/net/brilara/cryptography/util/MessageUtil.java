/*
 * Extracts the email of an address and the Message-ID of a message, returning null instead of
 * throwing.
 */
package net.brilara.cryptography.util;

import jakarta.mail.Address;
import jakarta.mail.internet.InternetAddress;
import jakarta.mail.internet.MimeMessage;

/**
 * Null-safe helpers for messages. They never throw.
 */
public final class MessageUtil {
    private MessageUtil() {
    }

    /**
     * The bare email of an address, or null.
     */
    public static String getEmail(final Address address) {
        // An InternetAddress yields its bare address without the personal name; other Address
        // types fall back to toString.
        if (address instanceof InternetAddress) {
            return ((InternetAddress) address).getAddress();
        }
        return address == null ? null : address.toString();
    }

    /**
     * The Message-ID header of a message, or null.
     */
    public static String getMessageId(final MimeMessage msg) {
        // Errors while reading the header also give null.
        try {
            return msg == null ? null : msg.getMessageID();
        } catch (final Exception e) {
            return null;
        }
    }
}
