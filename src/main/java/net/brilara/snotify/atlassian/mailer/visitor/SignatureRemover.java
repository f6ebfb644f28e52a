/*
 * Strips signatures from multipart/signed parts and from opaque PKCS#7 signed-data parts, leaving
 * only the signed content. Both branches extract that content and pass it to removeSignature. It
 * replaces the parent part's content and type with the extracted part's, then copies the extracted
 * part's headers across.
 */
package net.brilara.snotify.atlassian.mailer.visitor;

import java.io.IOException;

import javax.mail.BodyPart;
import javax.mail.MessagingException;
import javax.mail.Multipart;
import javax.mail.internet.ContentType;
import javax.mail.internet.MimeBodyPart;
import javax.mail.internet.MimePart;

import net.brilara.snotify.atlassian.common.util.MessageUtil;
import net.brilara.thirdparty.org.bouncycastle.mail.smime.SMIMESigned;

public class SignatureRemover extends ContentTypeVisitor {
  @Override
  protected boolean isRelevant(ContentType type) {
    // Its accepted types match handlePart's branches: every accepted type other than
    // multipart/signed is a signed-data PKCS#7 part, which the else branch handles.
    if (type.match("multipart/signed")) {
      return true;
    } else if (type.match("application/pkcs7-mime") || type.match("application/x-pkcs7-mime")) {
      return "signed-data".equalsIgnoreCase(type.getParameter("smime-type"));
    } else {
      return false;
    }
  }

  @Override
  protected void handlePart(MimePart part) throws Exception {
    if (part.isMimeType("multipart/signed")) {
      this.getLogger().debug("Found '{}' content. Removing signature.", part.getContentType());
      this.getLogger().info("Removing signature from message {}.", this.getMsgId());

      final Multipart mp = (Multipart) part.getContent();
      // In multipart/signed the signed content is body part 0 and the signature is part 1; the
      // cast requires a MimeBodyPart.
      final BodyPart contentPart = mp.getBodyPart(0);
      this.removeSignature((MimeBodyPart) contentPart, part);
    } else {
      this.getLogger().debug("Found '{}' content. Removing opaque signature.",
          part.getContentType());
      this.getLogger().info("Removing signature from message {}.", this.getMsgId());

      final SMIMESigned smimeSigned = new SMIMESigned(part);
      final MimeBodyPart content = smimeSigned.getContent();
      this.removeSignature(content, part);
    }
  }

  private void removeSignature(MimeBodyPart contentPart, MimePart parentPart) throws MessagingException, IOException {
    // Old disposition and transfer encoding describe the signed wrapper, not the inner content, so
    // they are dropped before the content and its own type replace it.
    parentPart.setDisposition(null);
    parentPart.removeHeader("Content-Transfer-Encoding");
    parentPart.setContent(contentPart.getContent(), contentPart.getContentType());
    MessageUtil.copyAllHeaders(contentPart, parentPart);
    this.setChanged(true);
  }
}
