/*
 * Wraps an X.509 certificate with its validity. The factory method of runs every check on the
 * certificate. Each check can only lower the result to INVALID, never raise it back. The
 * certificate is always kept.
 */
package net.brilara.cryptography.key.smime;

import java.security.cert.CertificateException;
import java.security.cert.X509Certificate;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

import net.brilara.cryptography.enums.EKeySource;
import net.brilara.cryptography.enums.EKeyValidity;
import net.brilara.cryptography.key.AEncryptionKey;

import org.slf4j.LoggerFactory;

/**
 * An S/MIME certificate to encrypt with.
 */
public class SmimeEncryptionKey extends AEncryptionKey {
    /** Critical extensions that are checked here: key usage, subject alternative name, basic constraints. */
    private static final List<String> HANDLED_CRITICAL_EXTENSIONS = List.of("2.5.29.15", "2.5.29.17", "2.5.29.19");

    private final X509Certificate certificate;

    public SmimeEncryptionKey(final X509Certificate certificate, final EKeySource source,
            final EKeyValidity validity) {
        super(source, validity);
        this.certificate = certificate;
    }

    /**
     * A certificate is valid when it is inside its validity period, allows key encipherment where it
     * names key usages and, unless critical extensions are ignored, carries no critical extension that
     * is not handled.
     */
    public static SmimeEncryptionKey of(final X509Certificate certificate, final EKeySource source,
            final boolean ignoreCriticalExtension) {
        EKeyValidity validity = EKeyValidity.VALID;
        try {
            // Checked against the current time; a certificate not yet valid or already expired
            // becomes INVALID.
            certificate.checkValidity();
        } catch (final CertificateException e) {
            validity = EKeyValidity.INVALID;
        }
        final boolean[] keyUsage = certificate.getKeyUsage();
        // Index 2 is the keyEncipherment bit; a null array means no key usage extension, which
        // sets no limit.
        if (keyUsage != null && !keyUsage[2]) {
            validity = EKeyValidity.INVALID;
        }
        // Copied into a new set so the removal does not touch the certificate's own set; null
        // counts as no critical extensions.
        final Set<String> critical = certificate.getCriticalExtensionOIDs() == null ? new HashSet<>()
                : new HashSet<>(certificate.getCriticalExtensionOIDs());
        // Example: critical OIDs that are only key usage and basic constraints leave the set empty
        // and the result VALID; any other critical OID remains and makes it INVALID unless
        // ignoring is on.
        critical.removeAll(HANDLED_CRITICAL_EXTENSIONS);
        if (!ignoreCriticalExtension && !critical.isEmpty()) {
            validity = EKeyValidity.INVALID;
        }
        LoggerFactory.getLogger(SmimeEncryptionKey.class).debug("Certificate {} is {}.",
                certificate.getSubjectX500Principal(), validity);
        return new SmimeEncryptionKey(certificate, source, validity);
    }

    public X509Certificate getCertificate() {
        return certificate;
    }
}
