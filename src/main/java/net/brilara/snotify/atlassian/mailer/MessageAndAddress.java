/*
 * Pairs one message with the single address it goes to. The message is null when the mailer could
 * not copy the original for that address.
 */
package net.brilara.snotify.atlassian.mailer;

import jakarta.mail.Address;
import jakarta.mail.internet.MimeMessage;

/**
 * A message and the one address it goes to.
 */
public class MessageAndAddress {
    public final MimeMessage message;

    public final Address address;

    public MessageAndAddress(final MimeMessage message, final Address address) {
        this.message = message;
        this.address = address;
    }
}
