/*
 * Supplies the shared Bouncy Castle provider used by the encryption code. Also checks the jar that
 * holds this class by reading it again with verification on. The check passes when there is
 * nothing to verify. It fails only on a bad signature or on unsigned classes in a signed jar.
 */
package net.brilara.cryptography.util;

import java.io.File;
import java.io.InputStream;
import java.security.Provider;
import java.security.Security;
import java.util.Enumeration;
import java.util.jar.JarEntry;
import java.util.jar.JarFile;

import org.bouncycastle.jce.provider.BouncyCastleProvider;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * The security provider, and the check that the plugin's own code is as it was signed.
 */
public final class SecurityUtil {
    private static final Logger log = LoggerFactory.getLogger(SecurityUtil.class);

    private SecurityUtil() {
    }

    /**
     * The Bouncy Castle provider, registered with the JVM on the first call.
     */
    public static synchronized Provider getProvider() {
        // Synchronized so two first calls can't both add a provider; addProvider appends it at the
        // end of the preference list, so callers use it by passing it explicitly.
        Provider provider = Security.getProvider(BouncyCastleProvider.PROVIDER_NAME);
        if (provider == null) {
            provider = new BouncyCastleProvider();
            Security.addProvider(provider);
        }
        return provider;
    }

    /**
     * False when the jar that holds this class has an entry whose signature does not verify, or is
     * signed and holds unsigned classes. Code from an unsigned jar or a class folder has nothing to
     * verify and passes, with a warning.
     */
    public static boolean checkSelfIntegrity() {
        final File location;
        try {
            // Any failure to resolve the code location, such as a URL that is not a file, skips
            // the check.
            location = new File(SecurityUtil.class.getProtectionDomain().getCodeSource().getLocation().toURI());
        } catch (final Exception e) {
            log.warn("Location of the code is unknown, its signature can't be checked: {}", e.getMessage());
            return true;
        }
        // A directory of classes is not a file and carries no signatures.
        if (!location.isFile()) {
            log.warn("Code is not loaded from a jar, its signature can't be checked: {}", location);
            return true;
        }
        boolean signed = false;
        boolean unsignedClass = false;
        // Opened with verification on, so a digest mismatch found while reading an entry throws
        // and makes the check fail.
        try (JarFile jar = new JarFile(location, true)) {
            final byte[] buffer = new byte[8192];
            for (final Enumeration<JarEntry> entries = jar.entries(); entries.hasMoreElements();) {
                final JarEntry entry = entries.nextElement();
                // The entry must be read to the end before its signature is verified.
                try (InputStream in = jar.getInputStream(entry)) {
                    while (in.read(buffer) != -1) {
                        // reading only
                    }
                }
                // Checked after the full read; directory entries and non-class resources without
                // signers don't count against the jar.
                if (entry.getCodeSigners() != null) {
                    signed = true;
                } else if (entry.getName().endsWith(".class")) {
                    unsignedClass = true;
                }
            }
        } catch (final Exception e) {
            log.error("Signature of " + location + " does not verify: " + e.getMessage(), e);
            return false;
        }
        // No signed entry at all means an unsigned jar, which passes.
        if (!signed) {
            log.warn("Jar {} is not signed, its integrity can't be checked.", location);
            return true;
        }
        // Example: a signed jar with one unsigned .class gives false.
        return !unsignedClass;
    }
}
