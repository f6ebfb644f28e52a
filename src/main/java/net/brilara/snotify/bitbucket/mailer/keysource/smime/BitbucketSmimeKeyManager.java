/*
 * Adds an LDAP-backed source of S/MIME certificates to the key sources that the parent manager
 * already provides. It is used only when the USER_DIRECTORY_LDAP_QUERY_SMIME app property is on.
 * For each recipient, the loader resolves the Bitbucket user to a DetailedUser and finds that
 * user's Crowd directory. If the directory is an LDAP one, it builds an AtlassianLdapConnector and
 * searches by an escaped user-name filter plus the user's email. Each failure along that chain
 * ends as a NOT_FOUND validity key rather than an exception thrown from this class.
 */
package net.brilara.snotify.bitbucket.mailer.keysource.smime;

import com.atlassian.bitbucket.user.ApplicationUser;
import com.atlassian.bitbucket.user.DetailedUser;
import com.atlassian.bitbucket.user.UserAdminService;
import com.atlassian.crowd.embedded.api.Directory;
import com.atlassian.crowd.exception.DirectoryNotFoundException;
import com.atlassian.crowd.manager.directory.DirectoryManager;
import com.atlassian.sal.api.component.ComponentLocator;

import java.util.AbstractMap;
import java.util.List;
import java.util.Map;
import java.util.Optional;
import java.util.function.Supplier;

import javax.naming.ConfigurationException;

import net.brilara.cryptography.connector.LdapConnector;
import net.brilara.cryptography.enums.ECryptographyType;
import net.brilara.cryptography.enums.EKeySource;
import net.brilara.cryptography.enums.EKeyValidity;
import net.brilara.cryptography.key.loader.IKeyLoader;
import net.brilara.cryptography.key.loader.smime.SmimeLdapLoader;
import net.brilara.cryptography.key.smime.SmimeEncryptionKey;
import net.brilara.snotify.atlassian.common.EProperty;
import net.brilara.snotify.atlassian.common.connector.AtlassianLdapConnector;
import net.brilara.snotify.atlassian.common.properties.ISnotifyAppProperties;
import net.brilara.snotify.atlassian.common.properties.ISnotifyUserProperties;
import net.brilara.snotify.atlassian.common.user.IUser;
import net.brilara.snotify.atlassian.mailer.keysource.smime.SmimePublicKeyManager;
import net.brilara.snotify.bitbucket.common.BitbucketUser;

import org.apache.commons.lang3.tuple.Pair;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class BitbucketSmimeKeyManager extends SmimePublicKeyManager {

  private static final Logger log =
      LoggerFactory.getLogger(BitbucketSmimeKeyManager.class);

  public BitbucketSmimeKeyManager(ISnotifyAppProperties appProps,
      ISnotifyUserProperties userProps) {
    super(appProps, userProps);
  }

  @Override
  protected List<Map.Entry<EKeySource, Supplier<Optional<IKeyLoader<SmimeEncryptionKey, IUser<?>>>>>> getKeyLoaders() {
    // The new entry is appended after whatever entries the superclass returns. The method
    // reference means no loader is built here: the property check in
    // createAtlassianDirectoryLoader runs only when the supplier is invoked.
    final List<Map.Entry<EKeySource, Supplier<Optional<IKeyLoader<SmimeEncryptionKey, IUser<?>>>>>> loaders = super.getKeyLoaders();

    loaders.add(new AbstractMap.SimpleEntry<>(
        EKeySource.ATLASSIAN_DIRECTORY,
        this::createAtlassianDirectoryLoader));

    return loaders;
  }

  private Optional<IKeyLoader<SmimeEncryptionKey, IUser<?>>> createAtlassianDirectoryLoader() {
    // When the property is off, the supplier yields an empty Optional, so this key source
    // contributes no loader.
    if (!this.getAppProps().getBoolean(EProperty.USER_DIRECTORY_LDAP_QUERY_SMIME)) {
      log.debug("Retrieving certificate from LDAP server is disabled.");

      return Optional.empty();
    }

    final IKeyLoader<SmimeEncryptionKey, IUser<?>> keyLoader =
        new IKeyLoader<SmimeEncryptionKey, IUser<?>>() {
          @Override
          public SmimeEncryptionKey loadKey(IUser<?> user) {
            final DetailedUser detailedUser = getDetailedUser(user);
            final AtlassianLdapConnector connector = getLdapConnector(detailedUser);

            // The connector is null for a non-Bitbucket or undetailed user, an unknown directory,
            // a non-LDAP directory or a connector configuration error. Each of these is reported
            // as NOT_FOUND under the ATLASSIAN_DIRECTORY source.
            if (connector == null) {
              return BitbucketSmimeKeyManager.this.getValidityKey(
                  EKeyValidity.NOT_FOUND,
                  this.getKeySource());
            }

            // For example, a userNameKey of uid and a user name of a*b give the filter
            // (uid=a\2ab).
            final String userFilter = "(" +
                connector.getUserNameKey() + "=" +
                escapeFilterValue(detailedUser.getName()) +
                ")";

            // A fresh SmimeLdapLoader is built per lookup, so changes to the tweak properties take
            // effect on the next key load.
            return getLdapLoader(connector).loadKey(Pair.of(userFilter, detailedUser.getEmailAddress()));
          }

          @Override
          public EKeySource getKeySource() {
            return EKeySource.ATLASSIAN_DIRECTORY;
          }

          @Override
          public ECryptographyType getCryptography() {
            return ECryptographyType.SMIME;
          }
        };


    return Optional.of(keyLoader);
  }

  /**
   * Escapes the special characters of an LDAP filter value (RFC 4515).
   */
  private static String escapeFilterValue(String value) {
    // Each of the five characters escaped below becomes a backslash and two hex digits. For
    // example, x(y) becomes x\28y\29. All other characters are copied unchanged, and null is
    // passed through as null.
    if (value == null) {
      return null;
    }

    final StringBuilder sb = new StringBuilder(value.length());

    for (final char c : value.toCharArray()) {
      switch (c) {
        case '\\':
          sb.append("\\5c");
          break;
        case '*':
          sb.append("\\2a");
          break;
        case '(':
          sb.append("\\28");
          break;
        case ')':
          sb.append("\\29");
          break;
        case '\0':
          sb.append("\\00");
          break;
        default:
          sb.append(c);
      }
    }

    return sb.toString();
  }

  private SmimeLdapLoader getLdapLoader(LdapConnector connector) {
    final SmimeLdapLoader loader = new SmimeLdapLoader(connector);

    loader.setKeySource(EKeySource.ATLASSIAN_DIRECTORY);
    loader.setExpectP7b(this.getAppProps().getBoolean(EProperty.TWEAK_EXPECT_P7B_IN_LDAP));
    // Strict checking on means critical extensions are not ignored, and strict checking off means
    // they are ignored.
    loader.setIgnoreCriticalExtension(!this.getAppProps().getBoolean(
        EProperty.TWEAK_SMIME_STRICT_CERTIFICATE_CHECKING));

    return loader;
  }

  private AtlassianLdapConnector getLdapConnector(DetailedUser user) {
    // A null here comes from getDetailedUser, meaning the IUser was not a BitbucketUser or its
    // details could not be resolved.
    if (user == null) {
      log.debug("Not a detailed user.");

      return null;
    }

    final String directoryName = user.getDirectoryName();
    final DirectoryManager manager = ComponentLocator.getComponent(DirectoryManager.class);
    Directory directory;

    try {
      directory = manager.findDirectoryByName(directoryName);
    } catch (DirectoryNotFoundException e) {
      log.error("Could not find directory with name " + directoryName + ". Error message: "
          + e.getMessage(), e);

      return null;
    }

    if (!AtlassianLdapConnector.isConnector(directory)) {
      log.debug("Directory {} is not connecting to an LDAP.", directory.getName());

      return null;
    }

    try {
      final AtlassianLdapConnector connector = AtlassianLdapConnector.createConnector(directory);

      // Trust checking stays disabled only if the directory's connector already disables it and
      // the insecure tweak is also on. The app property can therefore keep checking enabled but
      // never switch it off by itself.
      connector.setDisableTrustCheck(connector.isDisableTrustCheck()
          && this.getAppProps().getBoolean(EProperty.TWEAK_USER_DIRECTORY_INSECURE));

      return connector;
    } catch (ConfigurationException e) {
      log.error("Could not create an LDAP from directory " + directory.getName()
          + ". Error message: " + e.getMessage());

      return null;
    }
  }

  private DetailedUser getDetailedUser(IUser<?> user) {
    if (!(user instanceof BitbucketUser)) {
      return null;
    }

    final ApplicationUser appUser = ((BitbucketUser) user).getActualUser();

    // If the wrapped ApplicationUser already carries details, it is cast directly. Otherwise
    // UserAdminService is asked for them, and its result is returned as is.
    if (appUser instanceof DetailedUser) {
      return (DetailedUser) appUser;
    }

    final UserAdminService service = ComponentLocator.getComponent(UserAdminService.class);

    return service.getUserDetails(appUser);
  }
}
