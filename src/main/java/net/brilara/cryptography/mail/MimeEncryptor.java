/*
 * Encrypts a MimeMessage in place for one recipient. takeContentPart moves the Content-* headers
 * and the raw body out into a standalone body part. encryptPgp or encryptSmime then wraps that
 * part and writes the result back as the message's new content and content headers. All other
 * headers, such as addresses and subject, stay as they are. Each call encrypts whatever content
 * the message holds at that moment, so a second call wraps the already encrypted content again.
 */
package net.brilara.cryptography.mail;

import jakarta.activation.DataHandler;
import jakarta.mail.Header;
import jakarta.mail.MessagingException;
import jakarta.mail.internet.InternetHeaders;
import jakarta.mail.internet.MimeBodyPart;
import jakarta.mail.internet.MimeMessage;
import jakarta.mail.internet.MimeMultipart;
import jakarta.mail.util.ByteArrayDataSource;

import java.io.ByteArrayOutputStream;
import java.io.OutputStream;
import java.security.PrivateKey;
import java.security.SecureRandom;
import java.security.cert.X509Certificate;
import java.util.Date;
import java.util.Enumeration;
import java.util.List;

import net.brilara.cryptography.util.SecurityUtil;

import org.bouncycastle.bcpg.ArmoredOutputStream;
import org.bouncycastle.bcpg.CompressionAlgorithmTags;
import org.bouncycastle.bcpg.HashAlgorithmTags;
import org.bouncycastle.bcpg.SymmetricKeyAlgorithmTags;
import org.bouncycastle.cert.jcajce.JcaCertStore;
import org.bouncycastle.cms.CMSAlgorithm;
import org.bouncycastle.cms.jcajce.JcaSimpleSignerInfoGeneratorBuilder;
import org.bouncycastle.cms.jcajce.JceCMSContentEncryptorBuilder;
import org.bouncycastle.cms.jcajce.JceKeyTransRecipientInfoGenerator;
import org.bouncycastle.mail.smime.SMIMEEnvelopedGenerator;
import org.bouncycastle.mail.smime.SMIMESignedGenerator;
import org.bouncycastle.openpgp.PGPCompressedDataGenerator;
import org.bouncycastle.openpgp.PGPEncryptedDataGenerator;
import org.bouncycastle.openpgp.PGPLiteralData;
import org.bouncycastle.openpgp.PGPLiteralDataGenerator;
import org.bouncycastle.openpgp.PGPPrivateKey;
import org.bouncycastle.openpgp.PGPPublicKey;
import org.bouncycastle.openpgp.PGPSignature;
import org.bouncycastle.openpgp.PGPSignatureGenerator;
import org.bouncycastle.openpgp.operator.jcajce.JcaPGPContentSignerBuilder;
import org.bouncycastle.openpgp.operator.jcajce.JcePGPDataEncryptorBuilder;
import org.bouncycastle.openpgp.operator.jcajce.JcePublicKeyKeyEncryptionMethodGenerator;

/**
 * Replaces the content of a message by its encrypted form, signed first where a signing key is
 * given. The message's other headers stay.
 */
public final class MimeEncryptor {
    /**
     * Every header the content part takes with it; all of them are removed from the message.
     */
    private static final String[] CONTENT_HEADERS = {"Content-Type", "Content-Transfer-Encoding",
        "Content-Disposition", "Content-Description", "Content-ID", "Content-Language", "Content-MD5"};

    private MimeEncryptor() {
    }

    /**
     * The message's content as a body part: its content headers and its raw body.
     */
    private static MimeBodyPart takeContentPart(final MimeMessage msg) throws Exception {
        final InternetHeaders headers = new InternetHeaders();
        // Copies the headers with their raw values, so the part has the same type, encoding and
        // disposition the message had.
        for (final Enumeration<Header> found = msg.getMatchingHeaders(CONTENT_HEADERS); found.hasMoreElements();) {
            final Header header = found.nextElement();
            headers.addHeader(header.getName(), header.getValue());
        }
        // The raw stream is the body still in its transfer encoding, which stays consistent
        // because Content-Transfer-Encoding is copied with it.
        final MimeBodyPart part = new MimeBodyPart(headers, msg.getRawInputStream().readAllBytes());
        // Removed only after the part is built, since removing first would lose them; the body
        // itself stays until the caller replaces the content.
        for (final String name : CONTENT_HEADERS) {
            msg.removeHeader(name);
        }
        return part;
    }

    /**
     * PGP/MIME (RFC 3156): multipart/encrypted with a "Version: 1" part and the ASCII-armored OpenPGP
     * message of the original content part.
     *
     * @param signingKey The key to sign with, or null.
     * @param version The armor header that names the product.
     */
    public static void encryptPgp(final MimeMessage msg, final PGPPublicKey key, final PGPPrivateKey signingKey,
            final String version) throws Exception {
        // The whole content part, headers included, becomes the plaintext, so the recipient
        // decrypts a complete MIME entity.
        final ByteArrayOutputStream plain = new ByteArrayOutputStream();
        takeContentPart(msg).writeTo(plain);
        final byte[] data = plain.toByteArray();

        final ByteArrayOutputStream armored = new ByteArrayOutputStream();
        final ArmoredOutputStream armor = ArmoredOutputStream.builder().setVersion(version).build(armored);
        // AES-256 with an integrity packet, keyed for the one recipient key added below.
        final PGPEncryptedDataGenerator encryptor = new PGPEncryptedDataGenerator(
                new JcePGPDataEncryptorBuilder(SymmetricKeyAlgorithmTags.AES_256).setWithIntegrityPacket(true)
                        .setSecureRandom(new SecureRandom()).setProvider(SecurityUtil.getProvider()));
        encryptor.addMethod(new JcePublicKeyKeyEncryptionMethodGenerator(key).setProvider(SecurityUtil.getProvider()));
        // The buffer makes the generator write partial-length packets, so the total length need
        // not be known up front.
        final OutputStream encrypted = encryptor.open(armor, new byte[4096]);
        final PGPCompressedDataGenerator compressor = new PGPCompressedDataGenerator(CompressionAlgorithmTags.ZIP);
        final OutputStream compressed = compressor.open(encrypted);
        PGPSignatureGenerator signer = null;
        if (signingKey != null) {
            signer = new PGPSignatureGenerator(new JcaPGPContentSignerBuilder(
                    signingKey.getPublicKeyPacket().getAlgorithm(), HashAlgorithmTags.SHA256)
                            .setProvider(SecurityUtil.getProvider()));
            signer.init(PGPSignature.BINARY_DOCUMENT, signingKey);
            // With a signing key, the one-pass header goes before the literal data and the
            // signature after it, so a reader can verify in one pass; false marks it as not
            // nested.
            signer.generateOnePassVersion(false).encode(compressed);
        }
        final PGPLiteralDataGenerator literal = new PGPLiteralDataGenerator();
        // Binary literal with an empty file name, the exact data length and the current time.
        final OutputStream literalOut = literal.open(compressed, PGPLiteralData.BINARY, "", data.length, new Date());
        literalOut.write(data);
        literal.close();
        if (signer != null) {
            // The signature covers the same bytes that went into the literal packet.
            signer.update(data);
            signer.generate().encode(compressed);
        }
        // Streams close from the innermost outward; closing out of order would end an outer packet
        // before an inner one has flushed.
        compressor.close();
        encryptor.close();
        armor.close();

        final MimeBodyPart versionPart = new MimeBodyPart();
        versionPart.setDataHandler(new DataHandler(new ByteArrayDataSource("Version: 1\r\n",
                "application/pgp-encrypted")));
        final MimeBodyPart encryptedPart = new MimeBodyPart();
        encryptedPart.setDataHandler(new DataHandler(new ByteArrayDataSource(armored.toByteArray(),
                "application/octet-stream")));
        encryptedPart.setFileName("encrypted.asc");
        encryptedPart.setDisposition(MimeBodyPart.INLINE);
        // Gives multipart/encrypted with the protocol parameter; the version part must come first
        // and the encrypted part second.
        final MimeMultipart multipart = new MimeMultipart("encrypted; protocol=\"application/pgp-encrypted\"");
        multipart.addBodyPart(versionPart);
        multipart.addBodyPart(encryptedPart);
        msg.setContent(multipart);
        // Writes the Content-Type and related headers of the new multipart onto the message.
        msg.saveChanges();
    }

    /**
     * S/MIME: application/pkcs7-mime; smime-type=enveloped-data over the original content, signed
     * first where a signing key is given.
     *
     * @param signingKey The key to sign with, or null.
     * @param signingCertificate The certificate of the signing key.
     */
    public static void encryptSmime(final MimeMessage msg, final X509Certificate certificate,
            final PrivateKey signingKey, final X509Certificate signingCertificate) throws Exception {
        MimeBodyPart content = takeContentPart(msg);
        if (signingKey != null) {
            // Java names EC keys "EC" but the signature algorithm "ECDSA": an EC key gives
            // SHA256withECDSA, an RSA key SHA256withRSA.
            final String algorithm = "EC".equals(signingKey.getAlgorithm()) ? "ECDSA" : signingKey.getAlgorithm();
            final SMIMESignedGenerator signer = new SMIMESignedGenerator();
            signer.addSignerInfoGenerator(new JcaSimpleSignerInfoGeneratorBuilder()
                    .setProvider(SecurityUtil.getProvider())
                    .build("SHA256with" + algorithm, signingKey, signingCertificate));
            // The signer's certificate travels in the signature so a recipient can verify it;
            // signingCertificate must be given whenever a signing key is.
            signer.addCertificates(new JcaCertStore(List.of(signingCertificate)));
            // The multipart/signed result is wrapped in a new body part so it is enveloped the
            // same way as unsigned content.
            final MimeMultipart signed = signer.generate(content);
            content = new MimeBodyPart();
            content.setContent(signed);
        }
        final SMIMEEnvelopedGenerator generator = new SMIMEEnvelopedGenerator();
        generator.addRecipientInfoGenerator(new JceKeyTransRecipientInfoGenerator(certificate)
                .setProvider(SecurityUtil.getProvider()));
        // The content is encrypted with AES-256-CBC under a key transported to the recipient
        // certificate's public key.
        final MimeBodyPart encrypted = generator.generate(content, new JceCMSContentEncryptorBuilder(
                CMSAlgorithm.AES256_CBC).setProvider(SecurityUtil.getProvider()).build());
        // Only the envelope's data and headers move to the message; the content headers removed
        // earlier are replaced by the envelope's, and all others stay.
        msg.setDataHandler(encrypted.getDataHandler());
        for (final Enumeration<Header> headers = encrypted.getAllHeaders(); headers.hasMoreElements();) {
            final Header header = headers.nextElement();
            msg.setHeader(header.getName(), header.getValue());
        }
        msg.saveChanges();
    }
}
