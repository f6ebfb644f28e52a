/*
 * Classifies a MIME message's cryptography as NONE, PGP or S/MIME by inspecting each visited
 * part's content type. multipart/signed is judged by its protocol parameter, PKCS#7 parts by
 * smime-type, and application/pgp-encrypted directly. When inline checking is on, it also looks
 * for plain text starting with PGP armor and attachments named .pgp. The result builds up in one
 * field across parts: a later match overwrites an earlier one, and an unmatched part leaves it
 * alone. Only reset clears it, so a reused instance needs reset between messages before getType is
 * read.
 */
package net.brilara.snotify.atlassian.mailer.visitor;

import java.io.IOException;

import javax.mail.MessagingException;
import javax.mail.internet.ContentDisposition;
import javax.mail.internet.ContentType;
import javax.mail.internet.MimeMessage;
import javax.mail.internet.MimePart;

import net.brilara.snotify.atlassian.common.enums.ECryptographyType;
import net.brilara.snotify.atlassian.common.util.MessageUtil;

public class DetectCryptographyVisitor extends BaseMessageVisitor {
  private ECryptographyType type = ECryptographyType.NONE;
  /**
   * Off unless requested; the no-argument constructor passes false.
   */
  private boolean checkInline;

  public DetectCryptographyVisitor() {
    this(false);
  }

  public DetectCryptographyVisitor(boolean checkInline) {
    this.setCheckInline(checkInline);
  }

  @Override
  public void visit(MimeMessage msg) throws Exception {
    super.visit(msg);
    this.getLogger().debug("Cryptography type detected for message with ID {}: {}",
        MessageUtil.getMessageId(msg), this.type);
  }

  @Override
  public void visit(MimePart part) throws Exception {
    super.visit(part);
    // Parses the header so that match compares only primary and sub type, case-insensitively,
    // ignoring parameters.
    final ContentType contentType = new ContentType(part.getContentType());
    this.getLogger().trace("MIME type: {}", contentType);

    if (contentType.match("multipart/signed")) {
      this.handleSignedPart(contentType);
    } else if (contentType.match("application/pkcs7-mime")
        || contentType.match("application/x-pkcs7-mime")) {
      this.handlePkcs7Part(contentType);
    } else if (contentType.match("application/pgp-encrypted")) {
      this.getLogger().debug("Encrypted content found: {}", contentType);
      this.type = ECryptographyType.PGP;
    } else if (this.isCheckInline()) {
      if (this.isInlineEncryptedSigned(part)) {
        this.getLogger().debug("Secured inline text found.");
        this.type = ECryptographyType.PGP;
      } else if (this.isInlineAttachment(part)) {
        this.getLogger().debug("Encrypted inline attachment found.");
        this.type = ECryptographyType.PGP;
      }
    }
  }

  private void handleSignedPart(ContentType contentType) {
    this.getLogger().debug("Signed content found: {}", contentType);
    final String protocol = contentType.getParameter("protocol");
    // A missing protocol leaves type unchanged; for example "application/pgp-signature" yields
    // PGP, while an unknown protocol keeps any value set by an earlier part.
    if (protocol != null) {
      if (protocol.equalsIgnoreCase("application/pgp-signature")) {
        this.type = ECryptographyType.PGP;
      } else if (protocol.equalsIgnoreCase("application/pkcs7-signature")
          || protocol.equalsIgnoreCase("application/x-pkcs7-signature")) {
        this.type = ECryptographyType.SMIME;
      }
    }
    // Tests the accumulated field, so the warning appears only when no part so far set a type, not
    // whenever this part's protocol is unrecognised.
    if (this.type == ECryptographyType.NONE) {
      this.getLogger()
          .warn("Signed content found, but cannot determine what cryptographic "
              + "method was used. Content type: {}", contentType);
    }
  }

  private void handlePkcs7Part(ContentType contentType) {
    this.getLogger().debug("PKCS7 content found: {}", contentType);
    // The literal-first equalsIgnoreCase tolerates an absent smime-type; other values such as
    // compressed-data leave type unchanged.
    if ("signed-data".equalsIgnoreCase(contentType.getParameter("smime-type"))
        || "enveloped-data".equalsIgnoreCase(contentType.getParameter("smime-type"))) {
      this.type = ECryptographyType.SMIME;
    }
    if (this.type == ECryptographyType.NONE) {
      this.getLogger().warn("PKCS7 crypthographic content found, but cannot determine what "
          + "cryptographic method was used. Content type: {}", contentType);
    }
  }

  private boolean isInlineEncryptedSigned(MimePart part) throws MessagingException, IOException {
    if (part.isMimeType("text/plain")) {
      // JavaMail returns a String for text/plain content; the armor must begin at the first
      // character, so leading whitespace prevents a match.
      final String content = (String) part.getContent();
      if (content.startsWith("-----BEGIN PGP MESSAGE-----")) {
        return true;
      } else if (content.startsWith("-----BEGIN PGP SIGNED MESSAGE-----")) {
        return true;
      }
    }
    return false;
  }

  private boolean isInlineAttachment(MimePart part) throws MessagingException {
    if ("attachment".equalsIgnoreCase(part.getDisposition())) {
      // Re-parses the raw header to read its filename parameter; the suffix test is
      // case-sensitive, so "a.PGP" does not count.
      final ContentDisposition contentDisposition =
          new ContentDisposition(part.getHeader("Content-Disposition", null));
      final String filename = contentDisposition.getParameter("filename");
      return filename != null && filename.endsWith(".pgp");
    }
    return false;
  }

  public ECryptographyType getType() {
    return this.type;
  }

  @Override
  public void reset() {
    this.type = ECryptographyType.NONE;
  }

  public boolean isCheckInline() {
    return this.checkInline;
  }

  public void setCheckInline(boolean checkInline) {
    this.checkInline = checkInline;
  }
}
