/*
 * Looks up a user's S/MIME certificate by asking an ordered list of loaders in turn and returning
 * the first valid key. getKeyLoaders builds that list fresh on each getKey call, so a subclass can
 * add further sources after the user's own setting. Each entry's supplier is evaluated only when
 * its turn comes, and an empty result skips that source. When no source gives a valid key, getKey
 * keeps the most severe outcome it saw, using getValidityKey for placeholder keys that hold no
 * certificate. The inner loader reads the PEM setting and parses it as X.509, with its strictness
 * taken from the app settings.
 */
package net.brilara.snotify.atlassian.mailer.keysource.smime;

import java.io.ByteArrayInputStream;
import java.nio.charset.StandardCharsets;
import java.security.cert.CertificateFactory;
import java.security.cert.X509Certificate;
import java.util.AbstractMap;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.Optional;
import java.util.function.Supplier;

import net.brilara.cryptography.enums.ECryptographyType;
import net.brilara.cryptography.enums.EKeySource;
import net.brilara.cryptography.enums.EKeyValidity;
import net.brilara.cryptography.key.loader.IKeyLoader;
import net.brilara.cryptography.key.smime.SmimeEncryptionKey;
import net.brilara.snotify.atlassian.common.EProperty;
import net.brilara.snotify.atlassian.common.properties.ISnotifyAppProperties;
import net.brilara.snotify.atlassian.common.properties.ISnotifyUserProperties;
import net.brilara.snotify.atlassian.common.user.IUser;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Finds a user's S/MIME certificate in the sources of getKeyLoaders, in their order.
 */
public class SmimePublicKeyManager {
    private static final Logger log = LoggerFactory.getLogger(SmimePublicKeyManager.class);

    private final ISnotifyAppProperties appProps;

    private final ISnotifyUserProperties userProps;

    public SmimePublicKeyManager(final ISnotifyAppProperties appProps, final ISnotifyUserProperties userProps) {
        this.appProps = appProps;
        this.userProps = userProps;
    }

    /**
     * A new modifiable list of the sources, the user's own certificate first. A supplier that gives
     * nothing marks a source that is switched off.
     */
    protected List<Map.Entry<EKeySource, Supplier<Optional<IKeyLoader<SmimeEncryptionKey, IUser<?>>>>>> getKeyLoaders() {
        final List<Map.Entry<EKeySource, Supplier<Optional<IKeyLoader<SmimeEncryptionKey, IUser<?>>>>>> loaders = new ArrayList<>();
        // The supplier creates a new loader each time it is called, so no loader state carries
        // over from one lookup to the next.
        loaders.add(new AbstractMap.SimpleEntry<>(EKeySource.USER, () -> Optional.of(new UserCertificateLoader())));
        return loaders;
    }

    /**
     * The first valid key of the sources. With none valid: ERROR if a source failed, else INVALID if
     * one found an unusable key, else NOT_FOUND.
     */
    public SmimeEncryptionKey getKey(final IUser<?> user) {
        // The lookup starts at NOT_FOUND with no source, and that is the result when every source
        // is switched off or the list is empty.
        SmimeEncryptionKey result = getValidityKey(EKeyValidity.NOT_FOUND, null);
        for (final Map.Entry<EKeySource, Supplier<Optional<IKeyLoader<SmimeEncryptionKey, IUser<?>>>>> entry : getKeyLoaders()) {
            // The supplier is called inside the loop, so whether a source is switched off is
            // decided anew for each lookup.
            final Optional<IKeyLoader<SmimeEncryptionKey, IUser<?>>> loader = entry.getValue().get();
            if (loader.isEmpty()) {
                continue;
            }
            SmimeEncryptionKey key;
            try {
                key = loader.get().loadKey(user);
            } catch (final Exception e) {
                log.error("Could not load certificate from " + entry.getKey() + ". Error message: " + e.getMessage(), e);
                key = getValidityKey(EKeyValidity.ERROR, entry.getKey());
            }
            log.debug("Certificate of {} from {}: {}", user, entry.getKey(), key);
            if (key.isValid()) {
                return key;
            }
            // ERROR outranks INVALID, which outranks NOT_FOUND, as in the order of EKeyValidity.
            if (key.getValidity().compareTo(result.getValidity()) > 0) {
                // Example: the user setting gives INVALID USER, then a later source throws. The
                // result moves from NOT_FOUND to INVALID USER and then to ERROR with the later
                // source. On equal validity the earlier source is kept, because the comparison is
                // strict.
                result = key;
            }
        }
        return result;
    }

    public ISnotifyAppProperties getAppProps() {
        return appProps;
    }

    /**
     * A key without certificate that only tells the outcome of a lookup.
     */
    public SmimeEncryptionKey getValidityKey(final EKeyValidity validity, final EKeySource source) {
        // The certificate argument is null, and the source may be null too, as for the starting
        // value in getKey.
        return new SmimeEncryptionKey(null, source, validity);
    }

    /**
     * The PEM certificate in the user's own settings.
     */
    private class UserCertificateLoader implements IKeyLoader<SmimeEncryptionKey, IUser<?>> {
        @Override
        public SmimeEncryptionKey loadKey(final IUser<?> user) {
            final String pem = userProps.getString(EProperty.USER_SMIME_CERTIFICATE, user);
            // A missing setting is NOT_FOUND, while a setting that is present but cannot be parsed
            // is INVALID, so the two rank differently in getKey.
            if (pem == null) {
                return getValidityKey(EKeyValidity.NOT_FOUND, getKeySource());
            }
            try {
                // PEM text is Base64 with ASCII header lines, so US-ASCII bytes are enough for the
                // certificate factory.
                final X509Certificate certificate = (X509Certificate) CertificateFactory.getInstance("X.509")
                        .generateCertificate(new ByteArrayInputStream(pem.getBytes(StandardCharsets.US_ASCII)));
                // The third argument is the inverse of the strict-checking tweak. KeyLookupTest
                // shows a certificate with its email only in the subject and a critical policy
                // extension passing until strict checking is switched on.
                return SmimeEncryptionKey.of(certificate, getKeySource(),
                        !appProps.getBoolean(EProperty.TWEAK_SMIME_STRICT_CERTIFICATE_CHECKING));
            } catch (final Exception e) {
                // Parse errors are logged as warnings and not rethrown, so they never reach
                // getKey's ERROR branch.
                log.warn("Could not read certificate of {}: {}", user, e.getMessage());
                return getValidityKey(EKeyValidity.INVALID, getKeySource());
            }
        }

        @Override
        public EKeySource getKeySource() {
            return EKeySource.USER;
        }

        @Override
        public ECryptographyType getCryptography() {
            return ECryptographyType.SMIME;
        }
    }
}
