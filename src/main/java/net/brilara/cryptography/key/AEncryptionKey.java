/*
 * Common base of looked-up keys with an immutable source and validity; subclasses pass both up and
 * add the key material, which the shown code leaves null for NOT_FOUND and ERROR results.
 */
package net.brilara.cryptography.key;

import net.brilara.cryptography.enums.EKeySource;
import net.brilara.cryptography.enums.EKeyValidity;

/**
 * A key that was looked up, with where it came from and whether it can be used.
 */
public abstract class AEncryptionKey {
    private final EKeySource source;

    private final EKeyValidity validity;

    protected AEncryptionKey(final EKeySource source, final EKeyValidity validity) {
        this.source = source;
        this.validity = validity;
    }

    public EKeySource getSource() {
        return source;
    }

    public EKeyValidity getValidity() {
        return validity;
    }

    /**
     * Only VALID counts; NOT_FOUND, INVALID and ERROR all give false.
     */
    public boolean isValid() {
        return validity == EKeyValidity.VALID;
    }

    @Override
    public String toString() {
        return getClass().getSimpleName() + "[source=" + source + ", validity=" + validity + "]";
    }
}
