/*
 * Contract for loaders: loadKey answers one search with a key object, and the getters report the
 * key source and cryptography.
 */
package net.brilara.cryptography.key.loader;

import net.brilara.cryptography.enums.ECryptographyType;
import net.brilara.cryptography.enums.EKeySource;

/**
 * Loads a key of one cryptography from one source.
 *
 * @param <K> The key type.
 * @param <S> What the key is looked up by.
 */
public interface IKeyLoader<K, S> {
    K loadKey(S search);

    EKeySource getKeySource();

    ECryptographyType getCryptography();
}
