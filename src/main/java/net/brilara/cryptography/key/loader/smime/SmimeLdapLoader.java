/*
 * Finds an S/MIME encryption certificate for one email. It runs the filter through the LDAP
 * connector and parses the returned binary values as X.509 certificates. It keeps those issued for
 * the email and rates each with SmimeEncryptionKey.of. Lookup and parsing failures never escape
 * loadKey; they become an ERROR key. The setters choose the attribute read, how values are parsed
 * and how strictly certificates are rated, and take effect from the next loadKey.
 */
package net.brilara.cryptography.key.loader.smime;

import java.io.ByteArrayInputStream;
import java.security.cert.CertificateFactory;
import java.security.cert.X509Certificate;
import java.util.ArrayList;
import java.util.Collection;
import java.util.List;

import javax.naming.NamingEnumeration;
import javax.naming.directory.Attribute;
import javax.naming.directory.Attributes;

import net.brilara.cryptography.connector.LdapConnector;
import net.brilara.cryptography.enums.ECryptographyType;
import net.brilara.cryptography.enums.EKeySource;
import net.brilara.cryptography.enums.EKeyValidity;
import net.brilara.cryptography.key.loader.IKeyLoader;
import net.brilara.cryptography.key.smime.SmimeEncryptionKey;

import org.apache.commons.lang3.tuple.Pair;
import org.bouncycastle.asn1.ASN1String;
import org.bouncycastle.asn1.x500.RDN;
import org.bouncycastle.asn1.x500.style.BCStyle;
import org.bouncycastle.cert.jcajce.JcaX509CertificateHolder;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Loads a user's S/MIME certificate from an LDAP server. The search is a pair of an LDAP filter
 * and the email the certificate must be issued for.
 */
public class SmimeLdapLoader implements IKeyLoader<SmimeEncryptionKey, Pair<String, String>> {
    private static final Logger log = LoggerFactory.getLogger(SmimeLdapLoader.class);

    /**
     * The ;binary option asks for the DER value, one certificate per value.
     */
    private static final String CERTIFICATE_ATTRIBUTE = "userCertificate;binary";

    /**
     * Each value of this attribute is parsed as a certificate bundle that may hold several
     * certificates.
     */
    private static final String P7B_ATTRIBUTE = "userSMIMECertificate";

    private final LdapConnector connector;

    /**
     * Stamped on every key this loader returns, including NOT_FOUND and ERROR ones.
     */
    private EKeySource keySource = EKeySource.ATLASSIAN_DIRECTORY;

    private boolean expectP7b;

    private boolean ignoreCriticalExtension;

    public SmimeLdapLoader(final LdapConnector connector) {
        this.connector = connector;
    }

    /**
     * Picks the first valid certificate issued for the email. Without one, a certificate for the email
     * that can't be used gives INVALID, none NOT_FOUND, and a failed lookup ERROR.
     */
    @Override
    public SmimeEncryptionKey loadKey(final Pair<String, String> search) {
        // The same name is requested from the server and looked up in each entry, so both follow
        // the configured mode.
        final String attributeName = expectP7b ? P7B_ATTRIBUTE : CERTIFICATE_ATTRIBUTE;
        // Holds the last certificate for the email that was found but not usable; any later valid
        // one still wins.
        SmimeEncryptionKey invalid = null;
        try {
            for (final X509Certificate certificate : readCertificates(connector.search(search.getLeft(),
                    attributeName), attributeName)) {
                // A certificate for another address is skipped entirely, so it can't make the
                // result INVALID.
                if (!isIssuedFor(certificate, search.getRight())) {
                    continue;
                }
                final SmimeEncryptionKey key = SmimeEncryptionKey.of(certificate, keySource,
                        ignoreCriticalExtension);
                // Example: entries give A for another email, B expired for this email, C valid for
                // this email; A is skipped, B is kept in invalid, C is returned. Without C the
                // result is B, INVALID.
                if (key.isValid()) {
                    return key;
                }
                invalid = key;
            }
        } catch (final Exception e) {
            log.error("Could not load certificate from LDAP with filter " + search.getLeft() + ". Error message: "
                    + e.getMessage(), e);
            // One failure, such as a single value that does not parse, turns the whole lookup into
            // ERROR even if another certificate would have been valid.
            return new SmimeEncryptionKey(null, keySource, EKeyValidity.ERROR);
        }
        // No matching certificate at all, including an empty search result, gives NOT_FOUND.
        return invalid != null ? invalid : new SmimeEncryptionKey(null, keySource, EKeyValidity.NOT_FOUND);
    }

    /**
     * Collects certificates from every entry in search order; entries without the attribute are
     * skipped.
     */
    private List<X509Certificate> readCertificates(final List<Attributes> entries, final String attributeName)
            throws Exception {
        final CertificateFactory factory = CertificateFactory.getInstance("X.509");
        final List<X509Certificate> certificates = new ArrayList<>();
        for (final Attributes entry : entries) {
            final Attribute attribute = entry.get(attributeName);
            if (attribute == null) {
                continue;
            }
            for (final NamingEnumeration<?> values = attribute.getAll(); values.hasMore();) {
                // Values arrive as byte arrays because the connector marks the requested attribute
                // as binary.
                final ByteArrayInputStream in = new ByteArrayInputStream((byte[]) values.next());
                if (expectP7b) {
                    // All certificates of a bundle are appended in their order.
                    final Collection<?> bundle = factory.generateCertificates(in);
                    bundle.forEach(c -> certificates.add((X509Certificate) c));
                } else {
                    certificates.add((X509Certificate) factory.generateCertificate(in));
                }
            }
        }
        return certificates;
    }

    /**
     * True when the email is an rfc822Name of the subject alternative names, or the E= of the subject.
     */
    private static boolean isIssuedFor(final X509Certificate certificate, final String email) throws Exception {
        if (certificate.getSubjectAlternativeNames() != null) {
            for (final List<?> name : certificate.getSubjectAlternativeNames()) {
                // Each alternative name is a list of its type number and value; type 1 is
                // rfc822Name, compared ignoring case.
                if (Integer.valueOf(1).equals(name.get(0)) && email.equalsIgnoreCase(name.get(1).toString())) {
                    return true;
                }
            }
        }
        // Falls back to the subject's E= parts; a subject without them gives no RDNs and false.
        for (final RDN rdn : new JcaX509CertificateHolder(certificate).getSubject().getRDNs(BCStyle.E)) {
            if (email.equalsIgnoreCase(((ASN1String) rdn.getFirst().getValue()).getString())) {
                return true;
            }
        }
        return false;
    }

    @Override
    public EKeySource getKeySource() {
        return keySource;
    }

    public void setKeySource(final EKeySource keySource) {
        this.keySource = keySource;
    }

    @Override
    public ECryptographyType getCryptography() {
        return ECryptographyType.SMIME;
    }

    public void setExpectP7b(final boolean expectP7b) {
        this.expectP7b = expectP7b;
    }

    public void setIgnoreCriticalExtension(final boolean ignoreCriticalExtension) {
        this.ignoreCriticalExtension = ignoreCriticalExtension;
    }
}
