/*
 * Example of the host's part, standing in for Bitbucket: it registers the host's components, builds
 * a jakarta.mail Session for the mail server of its settings, as Bitbucket does, and sends a message
 * through jakarta.mail's Transport, so that the plugin's provider and transport do the work.
 *
 * Usage: ExampleHost <settings file> <message file (.eml)> <recipient>...
 */
package host;

import com.atlassian.crowd.embedded.api.DirectoryType;

import jakarta.mail.Session;
import jakarta.mail.Transport;
import jakarta.mail.internet.InternetAddress;
import jakarta.mail.internet.MimeMessage;

import java.io.InputStream;
import java.net.URI;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.Arrays;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Locale;
import java.util.Map;
import java.util.Properties;
import java.util.TreeSet;

public final class ExampleHost {
    private ExampleHost() {
    }

    public static void main(final String[] args) throws Exception {
        if (args.length < 3) {
            System.err.println("Usage: ExampleHost <settings file> <message file> <recipient>...");
            System.exit(2);
        }
        final Path settingsFile = Path.of(args[0]).toAbsolutePath();
        final Properties settings = new Properties();
        try (InputStream in = Files.newInputStream(settingsFile)) {
            settings.load(in);
        }
        start(settings, settingsFile.getParent());
        final Session session = createSession(settings);
        final MimeMessage msg;
        try (InputStream in = Files.newInputStream(Path.of(args[1]))) {
            msg = new MimeMessage(session, in);
        }
        final InternetAddress[] recipients = InternetAddress.parse(String.join(",",
                Arrays.copyOfRange(args, 2, args.length)));
        Transport.send(msg, recipients);
        System.out.println("Sent \"" + msg.getSubject() + "\" to " + Arrays.toString(recipients));
    }

    /**
     * Sets up the host from its settings and registers its components: the users
     * (user.&lt;name&gt;.email, displayName, active, groups, directory, and setting.&lt;KEY&gt; for the
     * user's settings), the app settings (app.&lt;KEY&gt;) and the directories
     * (directory.&lt;name&gt;.type, and attribute.&lt;attribute&gt;). A value that starts with @ is read
     * from that file, relative to the given folder.
     */
    public static InMemoryHost start(final Properties settings, final Path folder) throws Exception {
        final InMemoryHost host = new InMemoryHost(URI.create(settings.getProperty("host.baseUrl",
                "http://localhost:7990/bitbucket")), Locale.forLanguageTag(settings.getProperty("host.locale", "en")));
        final Map<String, Map<String, String>> directoryAttributes = new HashMap<>();
        for (final String key : settings.stringPropertyNames()) {
            final String[] parts = key.split("\\.", 3);
            if (key.startsWith("app.")) {
                host.createGlobalSettings().put(key.substring(4), value(settings, key, folder));
            } else if (parts.length == 3 && parts[0].equals("directory")) {
                final Map<String, String> attributes = directoryAttributes.computeIfAbsent(parts[1],
                        k -> new HashMap<>());
                if (parts[2].startsWith("attribute.")) {
                    attributes.put(parts[2].substring(10), value(settings, key, folder));
                }
            }
        }
        directoryAttributes.forEach((name, attributes) -> host.addDirectory(new HostDirectory(name,
                DirectoryType.valueOf(settings.getProperty("directory." + name + ".type", "CONNECTOR")), attributes)));
        final TreeSet<String> names = new TreeSet<>();
        settings.stringPropertyNames().stream().filter(k -> k.startsWith("user."))
                .forEach(k -> names.add(k.split("\\.")[1]));
        int id = 1;
        for (final String name : names) {
            final String prefix = "user." + name + ".";
            final HostUser user = new HostUser(id++, name, settings.getProperty(prefix + "displayName", name),
                    settings.getProperty(prefix + "email"),
                    Boolean.parseBoolean(settings.getProperty(prefix + "active", "true")),
                    settings.getProperty(prefix + "directory"),
                    new HashSet<>(Arrays.asList(settings.getProperty(prefix + "groups", "").split("\\s*,\\s*"))));
            host.addUser(user);
            for (final String key : settings.stringPropertyNames()) {
                if (key.startsWith(prefix + "setting.")) {
                    host.putUserSetting(user, key.substring(prefix.length() + 8), value(settings, key, folder));
                }
            }
        }
        host.register();
        return host;
    }

    private static String value(final Properties settings, final String key, final Path folder) throws Exception {
        final String value = settings.getProperty(key);
        return value.startsWith("@") ? Files.readString(folder.resolve(value.substring(1))) : value;
    }

    /**
     * The session for the mail server of the settings (mail.server.protocol smtp or smtps,
     * mail.server.host, mail.server.port, and further mail.&lt;protocol&gt;.* session properties), as the
     * host builds it.
     */
    public static Session createSession(final Properties settings) {
        final String protocol = settings.getProperty("mail.server.protocol", "smtp");
        final Properties props = new Properties();
        props.put("mail.transport.protocol", protocol);
        props.put("mail.transport.protocol.rfc822", protocol);
        props.put("mail." + protocol + ".host", settings.getProperty("mail.server.host", "localhost"));
        props.put("mail." + protocol + ".port", settings.getProperty("mail.server.port", "25"));
        for (final String key : settings.stringPropertyNames()) {
            if (key.startsWith("mail." + protocol + ".")) {
                props.put(key, settings.getProperty(key));
            }
        }
        return Session.getInstance(props);
    }
}
