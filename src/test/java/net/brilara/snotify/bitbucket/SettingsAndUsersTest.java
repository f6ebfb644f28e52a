/*
 * Checks, against the in-memory host that ExampleHost.start builds from property lines, how the
 * plugin's repository and user settings are keyed and guarded, how users are looked up by email,
 * and two mail helpers, RegexVisitor and IgnoreEncryptionDetector. Every start call registers a
 * new host in ComponentLocator's static map, replacing the previous one. BitbucketUser's static
 * lookups are given no host, so each test starts its host before it looks users up. The message
 * helper builds the multipart/alternative mail that the two mail tests feed in.
 */
package net.brilara.snotify.bitbucket;

import static net.brilara.snotify.TestSupport.settings;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.atlassian.sal.api.user.UserKey;

import host.ExampleHost;
import host.InMemoryHost;

import jakarta.mail.Session;
import jakarta.mail.internet.MimeBodyPart;
import jakarta.mail.internet.MimeMessage;
import jakarta.mail.internet.MimeMultipart;

import java.util.List;
import java.util.Properties;
import java.util.regex.Pattern;

import net.brilara.cryptography.mail.visitor.RegexVisitor;
import net.brilara.snotify.atlassian.common.EProperty;
import net.brilara.snotify.atlassian.common.user.IUser;
import net.brilara.snotify.bitbucket.common.BitbucketUser;
import net.brilara.snotify.bitbucket.common.SnotifyRepositoryProperties;
import net.brilara.snotify.bitbucket.common.SnotifyUserProperties;
import net.brilara.snotify.bitbucket.mailer.IgnoreEncryptionDetector;

import org.junit.jupiter.api.Test;

class SettingsAndUsersTest {

    @Test
    void repositorySettingsUnderTheSameKeyDoNotCollide() throws Exception {
        final SnotifyRepositoryProperties props = new SnotifyRepositoryProperties(ExampleHost.start(settings(), null));
        // Setting the flag for PROJ alone must leave OTHER unset, so the same property under
        // another key reads false.
        props.set(EProperty.PROJECT_ENCRYPTION_DISABLED, "true", "PROJ");
        assertTrue(props.getBoolean(EProperty.PROJECT_ENCRYPTION_DISABLED, "PROJ"));
        assertFalse(props.getBoolean(EProperty.PROJECT_ENCRYPTION_DISABLED, "OTHER"));
        // USER_DIRECTORY_LDAP_QUERY_SMIME is never set here, so this expects it to read true when
        // nothing is stored.
        assertTrue(props.getBoolean(EProperty.USER_DIRECTORY_LDAP_QUERY_SMIME, "OTHER"));
    }

    @Test
    void userSettingsAreUsedAsThatUserAndOnlyForBitbucketUsers() throws Exception {
        // ExampleHost.start numbers users from 1 in sorted name order, so alice, the only user,
        // gets id 1.
        final InMemoryHost host = ExampleHost.start(settings("user.alice.email=alice@example.com"), null);
        final SnotifyUserProperties props = new SnotifyUserProperties(host, host);
        final BitbucketUser alice = BitbucketUser.lookupUser("alice@example.com");
        // This must reach alice's user settings, which the host opens only while alice is the
        // thread's current user.
        props.set(EProperty.USER_PGP_PUBLIC_KEY, "key", alice);
        assertEquals("key", props.getString(EProperty.USER_PGP_PUBLIC_KEY, alice));
        // Outside any impersonating call the host's current user is null, so reading user 1's
        // settings directly throws; this also shows that set and getString left no current user
        // behind.
        assertThrows(IllegalStateException.class, () -> host.getUserSettings(UserKey.fromLong(1)));

        // An IUser whose actual user is a plain String rather than a Bitbucket user, with the same
        // name and email as alice.
        final IUser<String> other = new IUser<>() {
            public String getDisplayName() {
                return "alice";
            }

            public String getEmail() {
                return "alice@example.com";
            }

            public String getActualUser() {
                return "alice";
            }
        };
        // Setting a value for this user must store nothing and must not throw, as the next two
        // asserts check.
        props.set(EProperty.USER_PGP_PUBLIC_KEY, "other", other);
        assertNull(props.getString(EProperty.USER_PGP_PUBLIC_KEY, other));
        assertFalse(props.hasKey(EProperty.USER_PGP_PUBLIC_KEY, other));
        props.remove(EProperty.USER_PGP_PUBLIC_KEY, alice);
        assertNull(props.getString(EProperty.USER_PGP_PUBLIC_KEY, alice));
    }

    @Test
    void lookupKeepsActiveUsersWithExactlyThatEmailOverEveryPage() throws Exception {
        final Properties settings = settings("user.zz1.email=Ann@Example.com", "user.zz2.email=ann@example.com",
                "user.zz2.active=false", "user.zz3.email=ann@example.com.org");
        for (int i = 0; i < 25; i++) {
            settings.put("user.a" + (10 + i) + ".email", "joann@example.com");
        }
        ExampleHost.start(settings, null);
        final List<BitbucketUser> users = BitbucketUser.lookupUsers("ann@example.com");
        // Only zz1 is kept: its email equals the query apart from case and it is active, while zz2
        // is inactive and zz3 and the joann users only contain the query.
        assertEquals(1, users.size());
        assertEquals("zz1", users.get(0).getActualUser().getName());
        assertNull(BitbucketUser.lookupUser("nobody@example.com"));
    }

    @Test
    void regexVisitorLooksOnlyAtItsContentType() throws Exception {
        final RegexVisitor visitor = new RegexVisitor(Pattern.compile("[A-Z]+-[0-9]+"));
        visitor.setContentType("text/plain");
        visitor.visit(message("see ABC-1 and ABC-2", "<p>HTML-3</p>"));
        // HTML-3 also fits the pattern but sits in the text/html part, so the expected list shows
        // that only text/plain parts are searched.
        assertEquals(List.of("ABC-1", "ABC-2"), visitor.getResult());
    }

    @Test
    void passwordResetMailNeedsAResetLinkAndNoProjectLink() throws Exception {
        final String base = "http://localhost:7990/bitbucket";
        // A 40-character hexadecimal token under the base URL's passwordreset path.
        final String reset = base + "/passwordreset?token=" + "0123456789abcdef0123456789abcdef01234567";
        final IgnoreEncryptionDetector detector = new IgnoreEncryptionDetector(base);
        assertTrue(detector.isIgnoreEncryptionEmail(message("Reset: " + reset, "")));
        // The same reset link together with a project link under the base URL must not count.
        assertFalse(detector.isIgnoreEncryptionEmail(message("Reset: " + reset + " " + base + "/projects/P", "")));
        // A token of just x must not count as a reset link.
        assertFalse(detector.isIgnoreEncryptionEmail(message("Reset: " + base + "/passwordreset?token=x", "")));
    }

    /** A multipart/alternative message with a text/plain and a text/html part. */
    static MimeMessage message(final String text, final String html) throws Exception {
        final MimeMultipart multipart = new MimeMultipart("alternative");
        final MimeBodyPart textPart = new MimeBodyPart();
        textPart.setText(text, "UTF-8");
        final MimeBodyPart htmlPart = new MimeBodyPart();
        htmlPart.setText(html, "UTF-8", "html");
        multipart.addBodyPart(textPart);
        multipart.addBodyPart(htmlPart);
        final MimeMessage msg = new MimeMessage(Session.getInstance(new Properties()));
        msg.setContent(multipart);
        // saveChanges writes the headers from the content just set, such as the message's
        // Content-Type with its multipart boundary.
        msg.saveChanges();
        return msg;
    }
}
