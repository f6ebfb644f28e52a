package net.brilara.snotify.atlassian.mailer;

import jakarta.mail.internet.MimeMessage;

import java.util.Set;

/**
 * Finds the keys (such as issue keys) that a message refers to.
 */
public abstract class AAtlassianMailKeyExtractor {
    /**
     * The keys in the order found.
     */
    public abstract Set<String> getKeys(MimeMessage msg) throws Exception;
}
