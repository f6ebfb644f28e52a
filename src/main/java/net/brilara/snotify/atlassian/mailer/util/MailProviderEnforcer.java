/*
 * Records, per transport protocol, that the plugin's provider class was written into the JVM-wide
 * system properties. Callers check shouldEnforce to see whether any protocol is still to be done,
 * then call enforceProvider for each provider. The record is a concurrent key set, so calls from
 * different threads can add to it together.
 */
package net.brilara.snotify.atlassian.mailer.util;

import jakarta.mail.Provider;

import java.util.List;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Makes the plugin's transport providers the ones that mail sessions use. A session looks up the
 * class named by "mail.&lt;protocol&gt;.class" before the first provider registered for the protocol,
 * so with that property set, the plugin's provider wins even with Angus's own providers on the class
 * path. Sessions whose properties fall back on the system properties read it there.
 */
public enum MailProviderEnforcer {
    INSTANCE;

    private static final Logger log = LoggerFactory.getLogger(MailProviderEnforcer.class);

    /** The transport protocols that the plugin provides. */
    private static final List<String> PROTOCOLS = List.of("smtp", "smtps");

    private final Set<String> enforced = ConcurrentHashMap.newKeySet();

    /**
     * True while a transport protocol has not been given the plugin's provider.
     */
    public boolean shouldEnforce() {
        // Example: after enforceProvider for smtp only, the set holds smtp, and this stays true
        // until smtps is added. Protocols outside the list never change the answer.
        return !enforced.containsAll(PROTOCOLS);
    }

    public void enforceProvider(final Provider provider) {
        final String property = "mail." + provider.getProtocol() + ".class";
        System.setProperty(property, provider.getClassName());
        enforced.add(provider.getProtocol());
        log.info("Provider {} enforced through {}.", provider.getClassName(), property);
    }
}
