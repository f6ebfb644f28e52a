/*
 * Tests which key the PGP manager and the Bitbucket S/MIME manager find for users of an in-memory
 * example host, reporting each result as its validity followed by its source. The first test
 * covers keys in the user's own settings. The second adds an in-memory LDAP directory and checks
 * source order, how failures rank, and the effect of global tweaks changed between lookups.
 */
package net.brilara.snotify.bitbucket;

import static net.brilara.snotify.TestSupport.DAY;
import static net.brilara.snotify.TestSupport.armor;
import static net.brilara.snotify.TestSupport.certificate;
import static net.brilara.snotify.TestSupport.pem;
import static net.brilara.snotify.TestSupport.pgp;
import static net.brilara.snotify.TestSupport.rsa;
import static net.brilara.snotify.TestSupport.settings;
import static org.junit.jupiter.api.Assertions.assertEquals;

import com.unboundid.ldap.listener.InMemoryDirectoryServer;
import com.unboundid.ldap.listener.InMemoryDirectoryServerConfig;
import com.unboundid.ldap.sdk.Entry;

import host.ExampleHost;
import host.InMemoryHost;

import java.security.KeyPair;
import java.util.Date;
import java.util.List;
import java.util.Properties;

import net.brilara.cryptography.enums.EKeySource;
import net.brilara.cryptography.enums.EKeyValidity;
import net.brilara.cryptography.key.AEncryptionKey;
import net.brilara.snotify.atlassian.mailer.keysource.pgp.PgpPublicKeyManager;
import net.brilara.snotify.bitbucket.common.BitbucketUser;
import net.brilara.snotify.bitbucket.common.SnotifyAppProperties;
import net.brilara.snotify.bitbucket.common.SnotifyUserProperties;
import net.brilara.snotify.bitbucket.mailer.keysource.smime.BitbucketSmimeKeyManager;

import org.bouncycastle.cert.jcajce.JcaCertStore;
import org.bouncycastle.cms.CMSAbsentContent;
import org.bouncycastle.cms.CMSSignedDataGenerator;
import org.junit.jupiter.api.Test;

class KeyLookupTest {
    /**
     * A year ahead, for certificates that stay current throughout the test.
     */
    private static final Date FUTURE = new Date(System.currentTimeMillis() + 365 * DAY);

    /**
     * One day back, so a certificate that ends then has already expired.
     */
    private static final Date PAST = new Date(System.currentTimeMillis() - DAY);

    private InMemoryHost host;

    /**
     * The managers and property objects are built anew on each call over the current host, so
     * nothing held by an earlier lookup's objects is reused.
     */
    private String lookup(final boolean pgp, final String email) {
        final BitbucketUser user = BitbucketUser.lookupUser(email);
        final SnotifyAppProperties app = new SnotifyAppProperties(host);
        final SnotifyUserProperties users = new SnotifyUserProperties(host, host);
        final AEncryptionKey key = pgp ? new PgpPublicKeyManager(app, users).getKey(user)
                : new BitbucketSmimeKeyManager(app, users).getKey(user);
        // Example: a valid user certificate gives "VALID USER", while a key without a source gives
        // only its validity, such as "NOT_FOUND".
        return key.getValidity() + (key.getSource() == null ? "" : " " + key.getSource());
    }

    @Test
    void userKeysAreValidExpiredOrAbsent() throws Exception {
        final KeyPair keys = rsa();
        final Properties settings = settings("user.valid.email=valid@example.com",
                "user.expired.email=expired@example.com", "user.absent.email=absent@example.com");
        settings.put("user.valid.setting.USER_PGP_PUBLIC_KEY", armor(pgp("valid", new Date(), 0, "pw"), false));
        // This ring was created ten days ago with one day of validity, so it is expired at lookup.
        settings.put("user.expired.setting.USER_PGP_PUBLIC_KEY",
                armor(pgp("expired", new Date(System.currentTimeMillis() - 10 * DAY), 86400, "pw"), false));
        settings.put("user.valid.setting.USER_SMIME_CERTIFICATE", pem(certificate(keys, "valid@example.com", FUTURE,
                false, false)));
        settings.put("user.expired.setting.USER_SMIME_CERTIFICATE", pem(certificate(keys, "expired@example.com", PAST,
                false, false)));
        host = ExampleHost.start(settings, null);
        for (final boolean pgp : new boolean[] {true, false}) {
            assertEquals("VALID USER", lookup(pgp, "valid@example.com"));
            assertEquals("INVALID USER", lookup(pgp, "expired@example.com"));
            // Only the validity is compared here; the source of a NOT_FOUND result is left out of
            // the check.
            assertEquals("NOT_FOUND", lookup(pgp, "absent@example.com").split(" ")[0]);
        }
    }

    @Test
    void certificatesComeFromTheUserThenTheDirectory() throws Exception {
        final KeyPair keys = rsa();
        final InMemoryDirectoryServerConfig config = new InMemoryDirectoryServerConfig("dc=example,dc=com");
        // Without a schema, the server accepts any attribute, including the certificate attributes
        // with binary values.
        config.setSchema(null);
        final InMemoryDirectoryServer server = new InMemoryDirectoryServer(config);
        server.startListening();
        try {
            // The base entry must exist before the user entries below it can be added.
            server.add("dn: dc=example,dc=com", "objectClass: domain", "dc: example");
            // This uid contains the LDAP filter characters *, ( and ); the test expects the
            // certificate to be found under it all the same.
            addUser(server, "a*b(c)", "userCertificate;binary",
                    certificate(keys, "star@example.com", FUTURE, false, false).getEncoded());
            // This certificate has its email only in the subject and carries a critical policy
            // extension, so it is valid until strict checking is switched on.
            addUser(server, "strict", "userCertificate;binary",
                    certificate(keys, "strict@example.com", FUTURE, true, true).getEncoded());
            addUser(server, "own", "userCertificate;binary",
                    certificate(keys, "own@example.com", FUTURE, false, false).getEncoded());
            // A PKCS#7 bundle with no content that holds two certificates, of which only the
            // second matches the user. It is stored under the S/MIME attribute, not under
            // userCertificate.
            final CMSSignedDataGenerator bundle = new CMSSignedDataGenerator();
            bundle.addCertificates(new JcaCertStore(List.of(certificate(keys, "other@example.com", FUTURE, false, false),
                    certificate(keys, "p7@example.com", FUTURE, false, false))));
            addUser(server, "p7", "userSMIMECertificate", bundle.generate(new CMSAbsentContent()).getEncoded());

            final String ldap = "directory.ldap.attribute.ldap.";
            final Properties settings = settings("directory.ldap.type=CONNECTOR",
                    ldap + "url=ldap://localhost:" + server.getListenPort(), ldap + "basedn=dc=example,dc=com",
                    ldap + "user.username=uid", "directory.down.type=CONNECTOR", "directory.down.attribute.ldap.url=ldap://localhost:1");
            for (final String name : new String[] {"a*b(c)", "strict", "p7", "own", "down"}) {
                // Each email's local part follows the user name, except that the a*b(c) user gets
                // star.
                settings.put("user." + name + ".email", (name.equals("a*b(c)") ? "star" : name) + "@example.com");
                settings.put("user." + name + ".directory", name.equals("down") ? "down" : "ldap");
            }
            settings.put("user.own.setting.USER_SMIME_CERTIFICATE", pem(certificate(keys, "own@example.com", FUTURE,
                    false, false)));
            settings.put("user.down.setting.USER_SMIME_CERTIFICATE", pem(certificate(keys, "down@example.com", PAST,
                    false, false)));
            host = ExampleHost.start(settings, null);

            assertEquals("VALID ATLASSIAN_DIRECTORY", lookup(false, "star@example.com"));
            assertEquals("VALID ATLASSIAN_DIRECTORY", lookup(false, "strict@example.com"));
            // own has certificates both in its setting and in the directory; the user's setting
            // comes first, so its key is the one returned.
            assertEquals("VALID USER", lookup(false, "own@example.com"));
            // down's own certificate has expired and is INVALID, but the failing directory gives
            // ERROR, which ranks higher.
            assertEquals("ERROR ATLASSIAN_DIRECTORY", lookup(false, "down@example.com"));
            // Without the P7B tweak, the bundle under the S/MIME attribute does not yield a
            // certificate.
            assertEquals("NOT_FOUND", lookup(false, "p7@example.com"));

            // The tweaks accumulate: strict checking stays on for all the lookups that follow.
            host.createGlobalSettings().put("TWEAK_SMIME_STRICT_CERTIFICATE_CHECKING", "true");
            assertEquals("INVALID ATLASSIAN_DIRECTORY", lookup(false, "strict@example.com"));
            host.createGlobalSettings().put("TWEAK_EXPECT_P7B_IN_LDAP", "true");
            assertEquals("VALID ATLASSIAN_DIRECTORY", lookup(false, "p7@example.com"));
            // Switching the directory's S/MIME query off leaves only the user's setting, where p7
            // has nothing and down's certificate is expired.
            host.createGlobalSettings().put("USER_DIRECTORY_LDAP_QUERY_SMIME", "false");
            assertEquals("NOT_FOUND", lookup(false, "p7@example.com"));
            assertEquals("INVALID USER", lookup(false, "down@example.com"));
        } finally {
            server.shutDown(true);
        }
    }

    private static void addUser(final InMemoryDirectoryServer server, final String uid, final String attribute,
            final byte[] value) throws Exception {
        final Entry entry = new Entry("uid=" + uid + ",dc=example,dc=com");
        entry.addAttribute("objectClass", "inetOrgPerson");
        entry.addAttribute("uid", uid);
        entry.addAttribute(attribute, value);
        server.add(entry);
    }
}
