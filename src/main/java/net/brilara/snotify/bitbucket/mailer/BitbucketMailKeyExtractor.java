/*
 * Collects tokens shaped like issue keys from the text/plain parts of a message with a
 * RegexVisitor, and returns them without duplicates.
 */
package net.brilara.snotify.bitbucket.mailer;

import jakarta.mail.internet.MimeMessage;

import java.util.LinkedHashSet;
import java.util.Set;
import java.util.regex.Pattern;

import net.brilara.cryptography.mail.visitor.RegexVisitor;
import net.brilara.snotify.atlassian.mailer.AAtlassianMailKeyExtractor;

/**
 * Finds the issue keys (like ABC-123) in the text/plain parts of a Bitbucket message.
 */
public class BitbucketMailKeyExtractor extends AAtlassianMailKeyExtractor {
    /**
     * The key needs at least two characters before the dash, so PROJ-42 matches and A-1 does not;
     * the word boundaries stop a match inside a longer token.
     */
    private static final Pattern ISSUE_KEY = Pattern.compile("\\b[A-Z][A-Z0-9_]+-[0-9]+\\b");

    @Override
    public Set<String> getKeys(final MimeMessage msg) throws Exception {
        final RegexVisitor visitor = new RegexVisitor(ISSUE_KEY);
        visitor.setContentType("text/plain");
        visitor.visit(msg);
        return new LinkedHashSet<>(visitor.getResult());
    }
}
