package net.brilara.snotify.bitbucket.mailer.provider;

import jakarta.mail.Provider;

import net.brilara.snotify.atlassian.mailer.util.MailProviderEnforcer;
import net.brilara.snotify.bitbucket.mailer.smtp.SnotifySmtpsTransport;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * {@link Provider} for S/Notify's {@link SnotifySmtpsTransport} to be used in favor of normal SMTPS
 * transport.
 *
 */
public class SnotifySmtpsProvider extends Provider {

  private static final Logger log = LoggerFactory.getLogger(SnotifySmtpsProvider.class);

  /**
   * Creates a new {@link Provider} for S/Notify's {@link SnotifySmtpsTransport}.
   */
  public SnotifySmtpsProvider() {
    // Registers as the transport for the "smtps" protocol, so a session resolving that protocol
    // creates this transport instead of the default one.
    super(Provider.Type.TRANSPORT, "smtps",
        SnotifySmtpsTransport.class.getName(),
        "Example Vendor, http://www.vendor.example",
        null);

    log.debug("S/Notify SMTPS transport provider instantiated.");
    // The provider is handed to the enforcer only when the enforcer asks for it.
    if (MailProviderEnforcer.INSTANCE.shouldEnforce()) {
      MailProviderEnforcer.INSTANCE.enforceProvider(this);
    }
  }
}
