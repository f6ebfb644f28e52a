/*
 * Runs whole messages through BitbucketMailer and inspects what each recipient would get. The
 * results checked are PGP/MIME and S/MIME messages, decrypted and compared with the original text;
 * notices for users without a usable key; and the plain copies, drops and domain blocks that the
 * app settings select. mail builds a new host and session on each call from the test's settings
 * plus a fixed set of users and a signing key, so every call starts from the same users.
 */
package net.brilara.snotify.bitbucket;

import static net.brilara.snotify.TestSupport.DAY;
import static net.brilara.snotify.TestSupport.armor;
import static net.brilara.snotify.TestSupport.certificate;
import static net.brilara.snotify.TestSupport.pem;
import static net.brilara.snotify.TestSupport.pgp;
import static net.brilara.snotify.TestSupport.rsa;
import static net.brilara.snotify.TestSupport.settings;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import host.ExampleHost;
import host.InMemoryHost;

import jakarta.mail.Session;
import jakarta.mail.internet.InternetAddress;
import jakarta.mail.internet.MimeBodyPart;
import jakarta.mail.internet.MimeMessage;
import jakarta.mail.internet.MimeMultipart;

import java.io.ByteArrayInputStream;
import java.security.KeyPair;
import java.security.cert.X509Certificate;
import java.util.Date;
import java.util.Properties;

import net.brilara.snotify.atlassian.mailer.MessageAndAddress;
import net.brilara.snotify.bitbucket.common.SnotifyAppProperties;
import net.brilara.snotify.bitbucket.common.SnotifyRepositoryProperties;
import net.brilara.snotify.bitbucket.common.SnotifyUserProperties;
import net.brilara.snotify.bitbucket.mailer.BitbucketMailer;

import org.bouncycastle.cms.jcajce.JceKeyTransEnvelopedRecipient;
import org.bouncycastle.cms.jcajce.JceKeyTransRecipientId;
import org.bouncycastle.mail.smime.SMIMEEnveloped;
import org.bouncycastle.mail.smime.SMIMEUtil;
import org.bouncycastle.openpgp.PGPCompressedData;
import org.bouncycastle.openpgp.PGPEncryptedDataList;
import org.bouncycastle.openpgp.PGPLiteralData;
import org.bouncycastle.openpgp.PGPOnePassSignature;
import org.bouncycastle.openpgp.PGPOnePassSignatureList;
import org.bouncycastle.openpgp.PGPPublicKeyEncryptedData;
import org.bouncycastle.openpgp.PGPSecretKeyRing;
import org.bouncycastle.openpgp.PGPSignatureList;
import org.bouncycastle.openpgp.PGPUtil;
import org.bouncycastle.openpgp.jcajce.JcaPGPObjectFactory;
import org.bouncycastle.openpgp.operator.jcajce.JcaPGPContentVerifierBuilderProvider;
import org.bouncycastle.openpgp.operator.jcajce.JcePBESecretKeyDecryptorBuilder;
import org.bouncycastle.openpgp.operator.jcajce.JcePublicKeyDataDecryptorFactoryBuilder;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

class MailerTest {
    /**
     * The text carries an issue key, which subject protection can keep in the subject.
     */
    private static final String TEXT = "PROJ-42: a pull request was opened.";

    private static PGPSecretKeyRing alice;

    private static PGPSecretKeyRing signer;

    private static KeyPair bobKeys;

    private static X509Certificate bob;

    @BeforeAll
    static void keys() throws Exception {
        // The keys are generated once for the whole class, and every host that mail builds uses
        // the same ones.
        alice = pgp("alice@example.com", new Date(), 0, "pw");
        signer = pgp("bitbucket@example.com", new Date(), 0, "sign");
        bobKeys = rsa();
        bob = certificate(bobKeys, "bob@example.com", new Date(System.currentTimeMillis() + DAY), false, false);
    }

    /** What the mailer makes of a message to one address; PGP messages are signed, carol is in "exempt". */
    static MimeMessage mail(final String to, final String subject, final String text, final String... lines)
            throws Exception {
        final Properties settings = settings(lines);
        // These fixed lines are added after the test's own lines, so they override any repeated
        // key. alice has a PGP key and bob a certificate; carol is in group exempt behind an
        // unreachable directory, and dave has no key.
        settings.putAll(settings("user.alice.email=alice@example.com", "user.bob.email=bob@example.com",
                "user.carol.email=carol@example.com", "user.carol.groups=exempt", "user.carol.directory=down",
                "directory.down.type=CONNECTOR", "directory.down.attribute.ldap.url=ldap://localhost:1",
                "user.dave.email=dave@example.com", "app.PGP_SIGNING_KEY_PASSPHRASE=sign"));
        // This secret ring signs outgoing PGP messages, unlocked with the passphrase set above.
        settings.put("app.PGP_SIGNING_KEY", armor(signer, true));
        settings.put("user.alice.setting.USER_PGP_PUBLIC_KEY", armor(alice, false));
        settings.put("user.bob.setting.USER_SMIME_CERTIFICATE", pem(bob));
        final InMemoryHost host = ExampleHost.start(settings, null);
        final Session session = ExampleHost.createSession(settings);
        final MimeMessage msg = new MimeMessage(session);
        msg.setFrom("bitbucket@example.com");
        msg.setRecipients(MimeMessage.RecipientType.TO, to);
        msg.setSubject(subject);
        msg.setText(text, "UTF-8");
        msg.saveChanges();
        // getMessages gets a single address here, so only the first result is checked, and its
        // address must be the one the message was sent to.
        final MessageAndAddress[] result = new BitbucketMailer(session, new SnotifyAppProperties(host),
                new SnotifyUserProperties(host, host), new SnotifyRepositoryProperties(host))
                        .getMessages(msg, InternetAddress.parse(to));
        assertEquals(to, result[0].address.toString());
        return result[0].message;
    }

    @Test
    void pgpDecryptsToTheOriginalAndTheSignatureVerifies() throws Exception {
        final MimeMessage msg = mail("alice@example.com", "PROJ-42 opened", TEXT, "app.SUBJECT_PROTECTION=true",
                "app.SUBJECT_PROTECTION_KEEP_ID=true");
        assertTrue(msg.isMimeType("multipart/encrypted"));
        // With the keep-id option, the issue key found in the subject stays, in brackets, in front
        // of the replacement subject.
        assertEquals("(PROJ-42) Encrypted message", msg.getSubject());
        final JcaPGPObjectFactory encrypted = new JcaPGPObjectFactory(PGPUtil.getDecoderStream(
                ((MimeMultipart) msg.getContent()).getBodyPart(1).getInputStream()));
        // This is the first encrypted data packet; its key ID selects which of alice's secret keys
        // decrypts it, unlocked with her passphrase.
        final PGPPublicKeyEncryptedData data = (PGPPublicKeyEncryptedData) ((PGPEncryptedDataList) encrypted
                .nextObject()).get(0);
        // The decrypted data is compressed, and inside it come the one-pass signature, the literal
        // data and the closing signature, in that order. The nextObject calls below must follow
        // that order.
        final JcaPGPObjectFactory plain = new JcaPGPObjectFactory(((PGPCompressedData) new JcaPGPObjectFactory(
                data.getDataStream(new JcePublicKeyDataDecryptorFactoryBuilder().build(alice.getSecretKey(
                        data.getKeyID()).extractPrivateKey(new JcePBESecretKeyDecryptorBuilder().build(
                                "pw".toCharArray()))))).nextObject()).getDataStream());
        final PGPOnePassSignature signature = ((PGPOnePassSignatureList) plain.nextObject()).get(0);
        signature.init(new JcaPGPContentVerifierBuilderProvider(), signer.getPublicKey());
        final byte[] content = ((PGPLiteralData) plain.nextObject()).getInputStream().readAllBytes();
        // The signature covers the literal bytes, so it is verified against the signer's public
        // key only after all of them are fed in.
        signature.update(content);
        assertTrue(signature.verify(((PGPSignatureList) plain.nextObject()).get(0)));
        // The literal data is a whole MIME body part, and its content must equal the original
        // text.
        assertEquals(TEXT, new MimeBodyPart(new ByteArrayInputStream(content)).getContent());
    }

    @Test
    void smimeDecryptsToTheOriginal() throws Exception {
        final MimeMessage msg = mail("bob@example.com", "Hello", TEXT, "app.SUBJECT_PROTECTION=true");
        // Hello has no issue key, so the subject is the replacement text alone.
        assertEquals("Encrypted message", msg.getSubject());
        final MimeBodyPart content = SMIMEUtil.toMimeBodyPart(new SMIMEEnveloped(msg).getRecipientInfos()
                .get(new JceKeyTransRecipientId(bob)).getContent(new JceKeyTransEnvelopedRecipient(bobKeys.getPrivate())));
        assertEquals(TEXT, content.getContent());
    }

    @Test
    void reportNamesWhatTheUserCanDoOrAnInternalError() throws Exception {
        // dave has no key, and each call expects a different notice. With PGP only and overwrite
        // allowed, the notice points him to his own settings, followed by the additional text.
        // With S/MIME only, he must ask the administrator. carol's failing directory gives the
        // internal error notice.
        assertTrue(mail("dave@example.com", "s", TEXT, "app.ENCRYPTION_TYPE_PRIORITY=PGP_ONLY",
                "app.ALLOW_PGP_PUBLIC_KEY_OVERWRITE=true", "app.TWEAK_REPORT_MESSAGE_ADDITIONAL_TEXT=Call 123.")
                        .getContent().toString().matches("(?s).*add your PGP public key on your <a href=.*Call 123.*"));
        assertTrue(mail("dave@example.com", "s", TEXT, "app.ENCRYPTION_TYPE_PRIORITY=SMIME_ONLY").getContent()
                .toString().contains("ask your Bitbucket administrator to add your S/MIME certificate."));
        assertTrue(mail("carol@example.com", "s", TEXT, "app.ENCRYPTION_TYPE_PRIORITY=SMIME_ONLY").getContent()
                .toString().contains("because of an internal error"));
    }

    @Test
    void whitelistMembersAndPasswordResetMailsGetThePlainCopy() throws Exception {
        // A password reset body; with such mails allowed, dave gets it as a plain copy even though
        // he has no key.
        final String reset = "http://localhost:7990/bitbucket/passwordreset?token=" + "ab".repeat(20);
        // carol is in exempt, the whitelisted group, so she gets the plain copy even though her
        // directory is down.
        assertEquals(TEXT, mail("carol@example.com", "s", TEXT, "app.WHITELIST_USER_GROUP=exempt").getContent());
        assertEquals(reset, mail("dave@example.com", "s", reset, "app.ALLOW_PASSWORD_RESET_MAIL=true").getContent());
    }

    @Test
    void dropMarksTheCopyNotToBeSent() throws Exception {
        // With DROP, the copy is still returned but is marked with X-Do-Not-Send; getHeader with a
        // null delimiter returns the first value.
        assertEquals("true", mail("dave@example.com", "s", TEXT, "app.ENCRYPTION_FAILURE_BEHAVIOR=DROP")
                .getHeader("X-Do-Not-Send", null));
    }

    @Test
    void blockedDomainGetsItsOwnNoticeInsteadOfThePlainCopy() throws Exception {
        // The recipient's domain matches the second entry of the comma-separated list. REPORT
        // sends the notice even though the failure behavior would send plain, and the custom text
        // arrives as a single paragraph.
        assertTrue(mail("eve@blocked.example", "s", TEXT, "app.ENCRYPTION_FAILURE_BEHAVIOR=SEND_PLAIN",
                "app.BLOCKED_DOMAINS=other.example, blocked.example", "app.BLOCKED_DOMAIN_BEHAVIOR=REPORT",
                "app.TWEAK_REPORT_MESSAGE_DOMAIN_BLOCK_TEXT=Your domain is blocked.").getContent().toString()
                        .contains("<p>Your domain is blocked.</p>"));
    }

    @Test
    void subjectProtectionWithoutATicketLeavesNoEmptyBrackets() throws Exception {
        // Without an issue key, the protected subject has no empty brackets in front of it.
        assertEquals("Encrypted message", mail("alice@example.com", "Hello", "No ticket here.",
                "app.SUBJECT_PROTECTION=true", "app.SUBJECT_PROTECTION_KEEP_ID=true").getSubject());
    }
}
