/*
 * Walks a message's MIME tree depth-first and gathers every match of one pattern in the leaf parts
 * of the set content type. Matches from all parts go into one reused list, in document order.
 */
package net.brilara.cryptography.mail.visitor;

import jakarta.mail.Multipart;
import jakarta.mail.Part;
import jakarta.mail.internet.MimeMessage;

import java.util.ArrayList;
import java.util.List;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * Collects the matches of a pattern in the parts of one content type. Every part of a multipart is
 * visited.
 */
public class RegexVisitor {
    private final Pattern pattern;

    private String contentType = "text/plain";

    private final List<String> result = new ArrayList<>();

    public RegexVisitor(final Pattern pattern) {
        this.pattern = pattern;
    }

    public void setContentType(final String contentType) {
        this.contentType = contentType;
    }

    /**
     * Visits the message. The matches of an earlier visit are dropped.
     */
    public void visit(final MimeMessage msg) throws Exception {
        // getResult hands out this same list, so a list taken from an earlier visit is emptied
        // too.
        result.clear();
        visit((Part) msg);
    }

    private void visit(final Part part) throws Exception {
        // Nested multiparts are descended recursively; parts of other types are ignored.
        if (part.isMimeType("multipart/*")) {
            final Multipart multipart = (Multipart) part.getContent();
            for (int i = 0; i < multipart.getCount(); i++) {
                visit(multipart.getBodyPart(i));
            }
        } else if (part.isMimeType(contentType)) {
            // Each match starts after the previous one ends, so overlapping matches are not
            // collected.
            final Matcher matcher = pattern.matcher(part.getContent().toString());
            while (matcher.find()) {
                result.add(matcher.group());
            }
        }
    }

    /**
     * The matches of the last visit, in the order found.
     */
    public List<String> getResult() {
        return result;
    }
}
