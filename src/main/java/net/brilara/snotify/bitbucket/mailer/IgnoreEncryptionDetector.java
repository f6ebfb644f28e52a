/*
 * Decides whether a message is a password reset mail by scanning its text with two regex visitors
 * built from the base URL. A message counts only when it holds a reset link with a token and holds
 * no link under the projects/ path. Any exception makes the result false.
 */
package net.brilara.snotify.bitbucket.mailer;

import jakarta.mail.internet.MimeMessage;

import java.util.regex.Pattern;

import net.brilara.cryptography.mail.visitor.RegexVisitor;
import net.brilara.cryptography.util.MessageUtil;

import org.slf4j.LoggerFactory;

public class IgnoreEncryptionDetector {

    private final RegexVisitor positiveVisitor;

    private final RegexVisitor negativeVisitor;

    /**
     * For a base URL B without a trailing slash, the pattern matches B followed by
     * "/passwordreset?token=" and exactly 40 lowercase hex digits. \Q to \E makes the URL part
     * literal.
     */
    private static final Pattern createPositivePattern(final String baseUrl) {
        final StringBuilder builder = new StringBuilder(baseUrl.length() + 40);
        builder.append("\\Q");
        builder.append(baseUrl);
        if (!baseUrl.endsWith("/")) {
            builder.append('/');
        }
        builder.append("passwordreset?token=\\E[0-9a-f]{40}");
        return Pattern.compile(builder.toString());
    }

    /**
     * Has \Q but no closing \E, so the quoting runs to the end of the pattern and the whole URL
     * plus "projects/" is matched literally.
     */
    private static final Pattern createNegativePattern(final String baseUrl) {
        final StringBuilder builder = new StringBuilder(1024);
        builder.append("\\Q");
        builder.append(baseUrl);
        if (!baseUrl.endsWith("/")) {
            builder.append('/');
        }
        builder.append("projects/");
        return Pattern.compile(builder.toString());
    }

    public IgnoreEncryptionDetector(final String baseUrl) {
        if (baseUrl == null) {
            throw new IllegalArgumentException("Base URL must not be null.");
        }
        positiveVisitor = new RegexVisitor(createPositivePattern(baseUrl));
        // Both visitors are set to the text/plain content type.
        positiveVisitor.setContentType("text/plain");
        negativeVisitor = new RegexVisitor(createNegativePattern(baseUrl));
        negativeVisitor.setContentType("text/plain");
    }

    public boolean isIgnoreEncryptionEmail(final MimeMessage msg) {
        try {
            // The negative visitor is only run when a reset link was found.
            positiveVisitor.visit(msg);
            if (positiveVisitor.getResult().isEmpty()) {
                return false;
            }
            negativeVisitor.visit(msg);
            // A message is a reset mail only when it has no link under the projects/ path.
            return negativeVisitor.getResult().isEmpty();
        } catch (final Exception e) {
            LoggerFactory.getLogger(getClass()).error(
                    "Could not check if message with ID \"" + MessageUtil.getMessageId(msg)
                            + "\" is an account relevant email. Error message: " + e.getMessage(),
                    e);
            return false;
        }
    }

}
