/*
 * Sends mail through sessions built by ExampleHost.createSession to GreenMail's SMTP and SMTPS
 * test servers and checks what arrives. The host is started once before all tests and holds alice,
 * who has a PGP public key in her user settings, and carol, who has none. One send to both must
 * therefore deliver an encrypted message to alice and a notice to carol. A message marked
 * X-Do-Not-Send must not be delivered, and a Message that is not a MimeMessage must be refused.
 * GreenMailExtension restarts its servers for each test by default, so the count of received
 * messages starts at zero in every test.
 */
package net.brilara.snotify.bitbucket;

import static net.brilara.snotify.TestSupport.armor;
import static net.brilara.snotify.TestSupport.pgp;
import static net.brilara.snotify.TestSupport.settings;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;
import static org.mockito.Mockito.mock;

import com.icegreen.greenmail.junit5.GreenMailExtension;
import com.icegreen.greenmail.util.ServerSetup;
import com.icegreen.greenmail.util.ServerSetupTest;

import host.ExampleHost;

import jakarta.mail.Message;
import jakarta.mail.MessagingException;
import jakarta.mail.Session;
import jakarta.mail.Transport;
import jakarta.mail.internet.InternetAddress;
import jakarta.mail.internet.MimeMessage;

import java.util.Date;
import java.util.Properties;

import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.extension.RegisterExtension;

class TransportTest {
    @RegisterExtension
    static GreenMailExtension greenMail = new GreenMailExtension(new ServerSetup[] {ServerSetupTest.SMTP, ServerSetupTest.SMTPS});

    @BeforeAll
    static void host() throws Exception {
        final Properties settings = settings("user.alice.email=alice@example.com", "user.carol.email=carol@example.com");
        // start turns user.alice.setting.USER_PGP_PUBLIC_KEY into alice's user setting
        // USER_PGP_PUBLIC_KEY, so alice has a key and carol none.
        settings.put("user.alice.setting.USER_PGP_PUBLIC_KEY", armor(pgp("alice", new Date(), 0, "pw"), false));
        ExampleHost.start(settings, null);
    }

    private static MimeMessage message(final String protocol, final int port) throws Exception {
        final Session session = ExampleHost.createSession(settings("mail.server.protocol=" + protocol,
                "mail.server.port=" + port, "mail.smtps.ssl.trust=*", "mail.smtps.ssl.checkserveridentity=false"));
        final MimeMessage msg = new MimeMessage(session);
        msg.setFrom("bitbucket@example.com");
        msg.setSubject("PROJ-42 opened");
        msg.setText("A pull request was opened.");
        return msg;
    }

    private static MimeMessage inbox(final String email) throws Exception {
        // GreenMail creates a user for each address it receives mail for, so this reads the first
        // message in that user's inbox.
        return greenMail.getManagers().getImapHostManager().getInbox(greenMail.getUserManager()
                .getUserByEmail(email)).getMessages().get(0).getMimeMessage();
    }

    private static void assertEncryptedAndNotice(final MimeMessage msg) throws Exception {
        Transport.send(msg, InternetAddress.parse("alice@example.com, carol@example.com"));
        // One send to two recipients must arrive as two separate messages, one for each recipient.
        assertEquals(2, greenMail.getReceivedMessages().length);
        assertTrue(inbox("alice@example.com").isMimeType("multipart/encrypted"));
        assertTrue(inbox("carol@example.com").getContent().toString().contains("no valid key of yours was found"));
    }

    @Test
    void smtpSendsOneEncryptedMessageAndOneNotice() throws Exception {
        assertEncryptedAndNotice(message("smtp", ServerSetupTest.SMTP.getPort()));
    }

    @Test
    void smtpsSendsOneEncryptedMessageAndOneNotice() throws Exception {
        assertEncryptedAndNotice(message("smtps", ServerSetupTest.SMTPS.getPort()));
    }

    @Test
    void refusesMarkedAndNonMimeMessages() throws Exception {
        final MimeMessage msg = message("smtp", ServerSetupTest.SMTP.getPort());
        // Marked messages are expected to be dropped silently: send returns without an exception
        // and nothing arrives.
        msg.setHeader("X-Do-Not-Send", "true");
        Transport.send(msg, InternetAddress.parse("alice@example.com"));
        assertEquals(0, greenMail.getReceivedMessages().length);
        // A mocked Message is not a MimeMessage, and the session's smtp transport must refuse it
        // with a MessagingException.
        assertThrows(MessagingException.class, () -> msg.getSession().getTransport("smtp")
                .sendMessage(mock(Message.class), InternetAddress.parse("alice@example.com")));
    }
}
