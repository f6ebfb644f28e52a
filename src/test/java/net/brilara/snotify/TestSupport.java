/*
 * Builds test inputs: host settings from key=value lines, RSA key pairs, PGP key rings with a
 * chosen creation time and expiry, and self-signed X.509 certificates with a chosen email
 * placement and extensions. It also encodes them as PEM, armored text or PKCS#12. rsa feeds pgp,
 * certificate and pkcs12, and the output of certificate feeds pem and pkcs12. Every call generates
 * fresh material, so two calls never share a key.
 */
package net.brilara.snotify;

import java.io.ByteArrayOutputStream;
import java.io.StringReader;
import java.io.StringWriter;
import java.math.BigInteger;
import java.security.KeyPair;
import java.security.KeyPairGenerator;
import java.security.KeyStore;
import java.security.cert.Certificate;
import java.security.cert.X509Certificate;
import java.util.Base64;
import java.util.Date;
import java.util.Properties;

import javax.security.auth.x500.X500Principal;

import net.brilara.cryptography.util.SecurityUtil;

import org.bouncycastle.asn1.x509.CertificatePolicies;
import org.bouncycastle.asn1.x509.Extension;
import org.bouncycastle.asn1.x509.GeneralName;
import org.bouncycastle.asn1.x509.GeneralNames;
import org.bouncycastle.asn1.x509.KeyUsage;
import org.bouncycastle.asn1.x509.PolicyInformation;
import org.bouncycastle.bcpg.ArmoredOutputStream;
import org.bouncycastle.bcpg.HashAlgorithmTags;
import org.bouncycastle.bcpg.PublicKeyAlgorithmTags;
import org.bouncycastle.bcpg.SymmetricKeyAlgorithmTags;
import org.bouncycastle.cert.jcajce.JcaX509CertificateConverter;
import org.bouncycastle.cert.jcajce.JcaX509v3CertificateBuilder;
import org.bouncycastle.openpgp.PGPKeyRingGenerator;
import org.bouncycastle.openpgp.PGPSecretKeyRing;
import org.bouncycastle.openpgp.PGPSignature;
import org.bouncycastle.openpgp.PGPSignatureSubpacketGenerator;
import org.bouncycastle.openpgp.operator.PGPDigestCalculator;
import org.bouncycastle.openpgp.operator.jcajce.JcaPGPContentSignerBuilder;
import org.bouncycastle.openpgp.operator.jcajce.JcaPGPDigestCalculatorProviderBuilder;
import org.bouncycastle.openpgp.operator.jcajce.JcaPGPKeyPair;
import org.bouncycastle.openpgp.operator.jcajce.JcePBESecretKeyEncryptorBuilder;
import org.bouncycastle.openssl.jcajce.JcaPEMWriter;
import org.bouncycastle.operator.jcajce.JcaContentSignerBuilder;

/** Makes the host settings, keys and certificates that the tests use. */
public final class TestSupport {
    /**
     * Milliseconds in a day (24 × 60 × 60 × 1000), used for Date arithmetic.
     */
    public static final long DAY = 86_400_000L;

    private TestSupport() {
    }

    /** Settings of the example host, from "key=value" lines. */
    public static Properties settings(final String... lines) throws Exception {
        final Properties settings = new Properties();
        // The lines are joined with newlines and parsed by Properties, so a repeated key keeps its
        // last value and a backslash acts as an escape.
        settings.load(new StringReader(String.join("\n", lines)));
        return settings;
    }

    public static KeyPair rsa() throws Exception {
        final KeyPairGenerator generator = KeyPairGenerator.getInstance("RSA");
        generator.initialize(2048);
        return generator.generateKeyPair();
    }

    /** An RSA key ring for the email, created at the given time, expiring after validSeconds (0: never). */
    public static PGPSecretKeyRing pgp(final String email, final Date created, final long validSeconds,
            final String passphrase) throws Exception {
        // The SHA-1 calculator serves both as the key ring checksum and as the digest for the
        // passphrase key derivation in the secret key encryptor.
        final PGPDigestCalculator sha1 = new JcaPGPDigestCalculatorProviderBuilder().build()
                .get(HashAlgorithmTags.SHA1);
        final PGPSignatureSubpacketGenerator subpackets = new PGPSignatureSubpacketGenerator();
        // Expiry counts seconds from creation, and 0 means the key never expires. KeyLookupTest
        // creates a ring ten days back with 86400 seconds of validity, so that ring expired nine
        // days ago.
        subpackets.setKeyExpirationTime(false, validSeconds);
        return new PGPKeyRingGenerator(PGPSignature.POSITIVE_CERTIFICATION,
                new JcaPGPKeyPair(PublicKeyAlgorithmTags.RSA_GENERAL, rsa(), created), email, sha1,
                subpackets.generate(), null,
                new JcaPGPContentSignerBuilder(PublicKeyAlgorithmTags.RSA_GENERAL, HashAlgorithmTags.SHA256),
                new JcePBESecretKeyEncryptorBuilder(SymmetricKeyAlgorithmTags.AES_256, sha1)
                        .setProvider(SecurityUtil.getProvider()).build(passphrase.toCharArray()))
                                .generateSecretKeyRing();
    }

    /** The armored public key ring, or with secret true the armored secret key ring. */
    public static String armor(final PGPSecretKeyRing ring, final boolean secret) throws Exception {
        final ByteArrayOutputStream out = new ByteArrayOutputStream();
        try (ArmoredOutputStream armor = new ArmoredOutputStream(out)) {
            if (secret) {
                ring.encode(armor);
            } else {
                // toCertificate keeps only the public keys, which is what a user's public key
                // setting holds.
                ring.toCertificate().encode(armor);
            }
        }
        // out is read only after the try block, because closing the armored stream is what writes
        // the armor footer.
        return out.toString("US-ASCII");
    }

    /** A certificate for the email, as subject alternative name, or as E= where inSubject is set. */
    public static X509Certificate certificate(final KeyPair keys, final String email, final Date notAfter,
            final boolean inSubject, final boolean criticalPolicy) throws Exception {
        // With inSubject, the email goes into the subject as an EMAILADDRESS attribute and no
        // subject alternative name is added. Without it, the subject holds the email only as the
        // common name, and the email goes into the alternative name.
        final X500Principal subject = new X500Principal("CN=" + email + (inSubject ? ", EMAILADDRESS=" + email : ""));
        // The certificate is self-signed: the subject is also the issuer, and the same key pair
        // signs it.
        final JcaX509v3CertificateBuilder builder = new JcaX509v3CertificateBuilder(subject,
                BigInteger.valueOf(System.nanoTime()),
                new Date(Math.min(System.currentTimeMillis(), notAfter.getTime()) - 400 * DAY), notAfter, subject,
                keys.getPublic());
        // Key usage is marked critical and allows both key encipherment and digital signatures.
        builder.addExtension(Extension.keyUsage, true,
                new KeyUsage(KeyUsage.keyEncipherment | KeyUsage.digitalSignature));
        if (!inSubject) {
            builder.addExtension(Extension.subjectAlternativeName, false,
                    new GeneralNames(new GeneralName(GeneralName.rfc822Name, email)));
        }
        if (criticalPolicy) {
            // Adds a critical certificate policies extension; KeyLookupTest expects such a
            // certificate to pass unless strict certificate checking is on.
            builder.addExtension(Extension.certificatePolicies, true,
                    new CertificatePolicies(new PolicyInformation(Extension.certificatePolicies)));
        }
        return new JcaX509CertificateConverter().getCertificate(builder
                .build(new JcaContentSignerBuilder("SHA256withRSA").build(keys.getPrivate())));
    }

    public static String pem(final X509Certificate certificate) throws Exception {
        final StringWriter out = new StringWriter();
        try (JcaPEMWriter writer = new JcaPEMWriter(out)) {
            writer.writeObject(certificate);
        }
        return out.toString();
    }

    /** The key and its certificate as a Base64 PKCS#12. */
    public static String pkcs12(final KeyPair keys, final X509Certificate certificate, final String password)
            throws Exception {
        final KeyStore store = KeyStore.getInstance("PKCS12");
        // Loading with nulls creates an empty store, which must happen before any entry is set.
        store.load(null, null);
        // The same password protects both the key entry and the store.
        store.setKeyEntry("signing", keys.getPrivate(), password.toCharArray(), new Certificate[] {certificate});
        final ByteArrayOutputStream out = new ByteArrayOutputStream();
        store.store(out, password.toCharArray());
        return Base64.getEncoder().encodeToString(out.toByteArray());
    }
}
