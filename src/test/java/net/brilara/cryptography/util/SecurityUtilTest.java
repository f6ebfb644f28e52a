/*
 * Tests that SecurityUtil.checkSelfIntegrity accepts the jar it was loaded from when the jar is
 * signed and untouched. It also checks that the method rejects the jar after an entry is changed
 * or an unsigned entry is added. The test writes a small jar holding SecurityUtil's own class
 * bytes and signs it with JarSigner, using a throwaway self-signed certificate. It then builds
 * tampered copies from the signed jar's entries. Each check loads SecurityUtil afresh from one jar
 * through its own class loader.
 */
package net.brilara.cryptography.util;

import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.OutputStream;
import java.net.URL;
import java.net.URLClassLoader;
import java.nio.file.Files;
import java.nio.file.Path;
import java.security.KeyPair;
import java.security.cert.CertificateFactory;
import java.util.Date;
import java.util.Enumeration;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.jar.JarEntry;
import java.util.jar.JarFile;
import java.util.jar.JarOutputStream;
import java.util.zip.ZipFile;

import jdk.security.jarsigner.JarSigner;

import net.brilara.snotify.TestSupport;

import org.bouncycastle.jce.provider.BouncyCastleProvider;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;
import org.slf4j.LoggerFactory;
import org.slf4j.simple.SimpleLogger;

class SecurityUtilTest {
    @TempDir
    Path folder;

    @Test
    void signedJarPassesAndFailsOnceChanged() throws Exception {
        final Map<String, byte[]> entries = new LinkedHashMap<>();
        // The class bytes are read from the test classpath, so the jar holds the same compiled
        // class that the tests run against.
        entries.put("net/brilara/cryptography/util/SecurityUtil.class",
                SecurityUtil.class.getResourceAsStream("SecurityUtil.class").readAllBytes());
        entries.put("i18n/snotify.properties", "text=one".getBytes());
        final Path plain = write("plain.jar", entries);

        final KeyPair keys = TestSupport.rsa();
        final Path signed = folder.resolve("signed.jar");
        try (ZipFile in = new ZipFile(plain.toFile()); OutputStream out = Files.newOutputStream(signed)) {
            // The signing certificate is valid until one day ahead, so the signer is current at
            // signing time.
            new JarSigner.Builder(keys.getPrivate(), CertificateFactory.getInstance("X.509").generateCertPath(
                    List.of(TestSupport.certificate(keys, "signer@example.com", new Date(System.currentTimeMillis() + TestSupport.DAY), false, false))))
                            .build().sign(in, out);
        }
        assertTrue(check(signed));

        // read keeps the signature files under META-INF, so this copy still carries the old
        // signature while one entry's content differs.
        final Map<String, byte[]> changed = read(signed);
        changed.put("i18n/snotify.properties", "text=two".getBytes());
        assertFalse(check(write("changed.jar", changed)));

        final Map<String, byte[]> added = read(signed);
        // This entry appears nowhere in the signed manifest, and the check is expected to treat it
        // as a failure.
        added.put("net/brilara/Extra.class", new byte[] {1});
        assertFalse(check(write("added.jar", added)));
    }

    private Path write(final String name, final Map<String, byte[]> entries) throws Exception {
        final Path jar = folder.resolve(name);
        try (JarOutputStream out = new JarOutputStream(Files.newOutputStream(jar))) {
            for (final Map.Entry<String, byte[]> entry : entries.entrySet()) {
                out.putNextEntry(new JarEntry(entry.getKey()));
                out.write(entry.getValue());
            }
        }
        return jar;
    }

    private static Map<String, byte[]> read(final Path jar) throws Exception {
        final Map<String, byte[]> entries = new LinkedHashMap<>();
        // The jar is opened with verification off, so reading the signed jar's entries does not
        // depend on its signature being checked.
        try (JarFile in = new JarFile(jar.toFile(), false)) {
            for (final Enumeration<JarEntry> all = in.entries(); all.hasMoreElements();) {
                final JarEntry entry = all.nextElement();
                entries.put(entry.getName(), in.getInputStream(entry).readAllBytes());
            }
        }
        return entries;
    }

    /** Loads SecurityUtil from the jar alone, beside its dependencies, and checks the jar. */
    private static boolean check(final Path jar) throws Exception {
        // The parent is the platform class loader, not the application one, so SecurityUtil cannot
        // be found on the test classpath and must come from the jar. The logging and BouncyCastle
        // locations are added because the jar holds nothing but SecurityUtil.
        try (URLClassLoader loader = new URLClassLoader(new URL[] {jar.toUri().toURL(), location(LoggerFactory.class),
            location(SimpleLogger.class), location(BouncyCastleProvider.class)}, ClassLoader.getPlatformClassLoader())) {
            // The method is called by reflection because the loaded class is a different Class
            // object from the test's SecurityUtil. The target is null because the method is
            // static.
            return (Boolean) loader.loadClass(SecurityUtil.class.getName()).getMethod("checkSelfIntegrity")
                    .invoke(null);
        }
    }

    private static URL location(final Class<?> type) {
        return type.getProtectionDomain().getCodeSource().getLocation();
    }
}
