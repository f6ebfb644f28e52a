/*
 * Builds an LdapConnector from a Crowd directory's stored attributes. createConnector reads the
 * URL, base DN, bind DN, password and user name attribute, then carries over the directory's
 * switch for the server certificate check. createConnector does not check the directory's type
 * itself, so callers use isConnector first.
 */
package net.brilara.snotify.atlassian.common.connector;

import com.atlassian.crowd.embedded.api.Directory;
import com.atlassian.crowd.embedded.api.DirectoryType;

import javax.naming.ConfigurationException;

import net.brilara.cryptography.connector.LdapConnector;

/**
 * An LDAP connector set up from the attributes of a Crowd directory that connects to an LDAP server.
 */
public class AtlassianLdapConnector extends LdapConnector {
    /** The directory attribute that switches the LDAP server's certificate check off. */
    public static final String ATTRIBUTE_DISABLE_TRUST_CHECK = "ldap.ssl.trust.check.disabled";

    private AtlassianLdapConnector(final String url, final String baseDn, final String bindDn,
            final String password, final String userNameKey) {
        super(url, baseDn, bindDn, password, userNameKey);
    }

    /**
     * False for null, so a lookup result can be passed without a separate null check.
     */
    public static boolean isConnector(final Directory directory) {
        return directory != null && directory.getType() == DirectoryType.CONNECTOR;
    }

    public static AtlassianLdapConnector createConnector(final Directory directory) throws ConfigurationException {
        final String url = directory.getValue("ldap.url");
        // A missing or blank URL fails at once with ConfigurationException. The other attributes
        // may be null and are passed on as they are.
        if (url == null || url.isBlank()) {
            throw new ConfigurationException("Directory " + directory.getName() + " has no LDAP URL.");
        }
        final AtlassianLdapConnector connector = new AtlassianLdapConnector(url, directory.getValue("ldap.basedn"),
                directory.getValue("ldap.userdn"), directory.getValue("ldap.password"),
                directory.getValue("ldap.user.username"));
        // Boolean.parseBoolean gives false for a missing attribute or any text other than "true"
        // in any case, so setDisableTrustCheck gets true only for that value.
        connector.setDisableTrustCheck(Boolean.parseBoolean(directory.getValue(ATTRIBUTE_DISABLE_TRUST_CHECK)));
        return connector;
    }
}
