/*
 * Builds a user's PGP encryption key by parsing the armored text stored under the user's PGP
 * public key setting, and marks the key as coming from the user.
 */
package net.brilara.snotify.atlassian.mailer.keysource.pgp;

import net.brilara.cryptography.enums.EKeySource;
import net.brilara.cryptography.key.pgp.PgpEncryptionKey;
import net.brilara.snotify.atlassian.common.EProperty;
import net.brilara.snotify.atlassian.common.properties.ISnotifyAppProperties;
import net.brilara.snotify.atlassian.common.properties.ISnotifyUserProperties;
import net.brilara.snotify.atlassian.common.user.IUser;

/**
 * Finds a user's PGP public key in the user's settings.
 */
public class PgpPublicKeyManager {
    private final ISnotifyAppProperties appProps;

    private final ISnotifyUserProperties userProps;

    public PgpPublicKeyManager(final ISnotifyAppProperties appProps, final ISnotifyUserProperties userProps) {
        this.appProps = appProps;
        this.userProps = userProps;
    }

    public PgpEncryptionKey getKey(final IUser<?> user) {
        // The lookup is a single settings read; KeyLookupTest expects an expired ring to come back
        // INVALID and a missing setting to come back NOT_FOUND.
        return PgpEncryptionKey.fromArmored(userProps.getString(EProperty.USER_PGP_PUBLIC_KEY, user), EKeySource.USER);
    }
}
