/*
 * Turns an ASCII-armored public key block into a key to encrypt with by picking the first usable
 * encryption key in it. It reports the result as NOT_FOUND, INVALID or VALID through the inherited
 * validity. Parsing errors are logged, never thrown.
 */
package net.brilara.cryptography.key.pgp;

import java.io.ByteArrayInputStream;
import java.nio.charset.StandardCharsets;
import java.util.Iterator;

import net.brilara.cryptography.enums.EKeySource;
import net.brilara.cryptography.enums.EKeyValidity;
import net.brilara.cryptography.key.AEncryptionKey;

import org.bouncycastle.openpgp.PGPPublicKey;
import org.bouncycastle.openpgp.PGPPublicKeyRing;
import org.bouncycastle.openpgp.PGPUtil;
import org.bouncycastle.openpgp.jcajce.JcaPGPPublicKeyRingCollection;
import org.slf4j.LoggerFactory;

/**
 * An OpenPGP public key to encrypt with: the encryption (sub)key of a key ring.
 */
public class PgpEncryptionKey extends AEncryptionKey {
    private final PGPPublicKey key;

    public PgpEncryptionKey(final PGPPublicKey key, final EKeySource source, final EKeyValidity validity) {
        super(source, validity);
        this.key = key;
    }

    /**
     * Reads an ASCII-armored public key. It is valid when it holds an encryption key that is neither
     * revoked nor expired, under a primary key that is not revoked; otherwise, or when it can't be read,
     * it is INVALID. Null gives NOT_FOUND.
     */
    public static PgpEncryptionKey fromArmored(final String armored, final EKeySource source) {
        if (armored == null) {
            return new PgpEncryptionKey(null, source, EKeyValidity.NOT_FOUND);
        }
        try {
            // The decoder stream strips the armor; every key ring in the block is then tried in
            // order.
            final JcaPGPPublicKeyRingCollection rings = new JcaPGPPublicKeyRingCollection(PGPUtil
                    .getDecoderStream(new ByteArrayInputStream(armored.getBytes(StandardCharsets.US_ASCII))));
            for (final PGPPublicKeyRing ring : rings) {
                // A revoked or expired primary key rules out the whole ring, subkeys included.
                if (ring.getPublicKey().hasRevocation() || isExpired(ring.getPublicKey())) {
                    continue;
                }
                // Walks the primary key first, then its subkeys, returning the first that can
                // encrypt and is neither revoked nor expired.
                for (final Iterator<PGPPublicKey> keys = ring.getPublicKeys(); keys.hasNext();) {
                    final PGPPublicKey key = keys.next();
                    if (key.isEncryptionKey() && !key.hasRevocation() && !isExpired(key)) {
                        return new PgpEncryptionKey(key, source, EKeyValidity.VALID);
                    }
                }
            }
        } catch (final Exception e) {
            LoggerFactory.getLogger(PgpEncryptionKey.class).warn("Could not read PGP public key: {}",
                    e.getMessage());
        }
        // Reached on a read error, on an empty block, or when no ring offers a usable key.
        return new PgpEncryptionKey(null, source, EKeyValidity.INVALID);
    }

    /**
     * Zero valid seconds means no expiry. Example: created at time T with 86400 valid seconds, the
     * key is expired once the clock passes T plus 86,400,000 ms.
     */
    private static boolean isExpired(final PGPPublicKey key) {
        final long validSeconds = key.getValidSeconds();
        return validSeconds > 0
                && key.getCreationTime().getTime() + validSeconds * 1000 < System.currentTimeMillis();
    }

    public PGPPublicKey getKey() {
        return key;
    }
}
