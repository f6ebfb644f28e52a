/*
 * Rewrites an opaque S/MIME signed-data part into a multipart/signed structure whose first body
 * part is the content extracted by SMIMESigned and whose second is the original PKCS#7 data. That
 * second part keeps the signed-data content type, which isRelevant accepts. It is therefore
 * stamped with a marker header so a later visit returns early instead of converting it again.
 */
package net.brilara.snotify.atlassian.mailer.visitor;

import javax.activation.DataHandler;
import javax.activation.DataSource;
import javax.mail.internet.ContentType;
import javax.mail.internet.MimeBodyPart;
import javax.mail.internet.MimeMultipart;
import javax.mail.internet.MimePart;
import javax.mail.util.ByteArrayDataSource;

import net.brilara.thirdparty.org.bouncycastle.mail.smime.SMIMESigned;

public class OpaqueSignatureConverter extends ContentTypeVisitor {
  private static final String SIGNATURE_CONVERTED_HEADER = "X-Snotify-Signature-Converted";

  @Override
  protected boolean isRelevant(ContentType type) {
    return (type.match("application/pkcs7-mime") || type.match("application/x-pkcs7-mime"))
        && "signed-data".equalsIgnoreCase(type.getParameter("smime-type"));
  }

  @Override
  protected void handlePart(MimePart part) throws Exception {
    if (Boolean.parseBoolean(part.getHeader(SIGNATURE_CONVERTED_HEADER, null))) {
      this.getLogger().info("Opaque signature already converted in message with ID: {}",
          this.getMsgId());
      return;
    }

    final ContentType type = new ContentType(part.getContentType());
    this.getLogger().debug("Found '{}' content. Converting opaque signature.", type);
    this.getLogger().info("Converting opaque signature from message {} into clear signature.",
        this.getMsgId());

    final SMIMESigned smimeSigned = new SMIMESigned(part);

    final MimeBodyPart contentPart = smimeSigned.getContent();

    final MimeBodyPart signaturePart = new MimeBodyPart();
    // The original disposition and filename move to the signature part because the rewritten part
    // becomes a container.
    signaturePart.setDisposition(part.getDisposition());
    signaturePart.setFileName(part.getFileName());
    signaturePart.setHeader("Content-Transfer-Encoding",
        part.getHeader("Content-Transfer-Encoding", null));
    signaturePart.setHeader(SIGNATURE_CONVERTED_HEADER, Boolean.TRUE.toString());

    // Reads the data and type before setContent replaces the part, so the signature keeps its
    // pkcs7-mime signed-data type.
    final DataSource ds = new ByteArrayDataSource(part.getInputStream(), part.getContentType());
    signaturePart.setDataHandler(new DataHandler(ds));

    final String protocol = type.getBaseType();
    // With base type "application/pkcs7-mime" this gives multipart/signed;
    // protocol="application/pkcs7-mime".
    final MimeMultipart mp = new MimeMultipart("signed; protocol=\"" + protocol + "\"");
    mp.addBodyPart(contentPart);
    mp.addBodyPart(signaturePart);

    part.setDisposition(null);
    part.setContent(mp);
    this.setChanged(true);
  }
}
