/*
 * Maps each priority choice to an ordered list of cryptography types. The mailer walks the list in
 * order and encrypts with the first type for which the recipient has a valid key.
 */
package net.brilara.snotify.atlassian.common.enums;

import java.util.List;

import net.brilara.cryptography.enums.ECryptographyType;

/**
 * The cryptographies that are tried, in order.
 */
public enum EEncryptionTypePriority {
    PGP_ONLY(ECryptographyType.PGP),
    PGP_PREFERRED(ECryptographyType.PGP, ECryptographyType.SMIME),
    SMIME_PREFERRED(ECryptographyType.SMIME, ECryptographyType.PGP),
    SMIME_ONLY(ECryptographyType.SMIME);

    private final List<ECryptographyType> types;

    EEncryptionTypePriority(final ECryptographyType... types) {
        // List.of makes the list unmodifiable, so no caller can reorder a constant's shared types.
        this.types = List.of(types);
    }

    public List<ECryptographyType> getTypes() {
        return types;
    }
}
