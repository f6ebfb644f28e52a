/*
 * Runs one LDAP subtree search per call over JNDI and returns each entry's requested attributes as
 * a list. Each search builds a fresh environment from the fields and opens a new context. That
 * context binds with the bind DN and password when a bind DN is set. All results are copied out
 * before the context is closed, so no connection outlives a call. The trust flag is read on every
 * search and, when set, names the nested socket factory, which JNDI builds through its static
 * getDefault.
 */
package net.brilara.cryptography.connector;

import java.io.IOException;
import java.net.InetAddress;
import java.net.Socket;
import java.security.SecureRandom;
import java.security.cert.X509Certificate;
import java.util.ArrayList;
import java.util.Hashtable;
import java.util.List;

import javax.naming.Context;
import javax.naming.NamingEnumeration;
import javax.naming.NamingException;
import javax.naming.directory.Attributes;
import javax.naming.directory.DirContext;
import javax.naming.directory.InitialDirContext;
import javax.naming.directory.SearchControls;
import javax.naming.directory.SearchResult;
import javax.net.ssl.SSLContext;
import javax.net.ssl.SSLEngine;
import javax.net.ssl.SSLSocketFactory;
import javax.net.ssl.TrustManager;
import javax.net.ssl.X509ExtendedTrustManager;

/**
 * Searches an LDAP server over JNDI.
 */
public class LdapConnector {
    /**
     * Passed unchanged as the JNDI provider URL of every search.
     */
    private final String url;

    private final String baseDn;

    /**
     * Null or empty leaves searches unauthenticated.
     */
    private final String bindDn;

    private final String password;

    /**
     * Only stored and returned here; searches do not read it.
     */
    private final String userNameKey;

    /**
     * Not final and read on every search, so a change applies from the next call on.
     */
    private boolean disableTrustCheck;

    public LdapConnector(final String url, final String baseDn, final String bindDn, final String password,
            final String userNameKey) {
        this.url = url;
        this.baseDn = baseDn;
        this.bindDn = bindDn;
        this.password = password;
        this.userNameKey = userNameKey;
    }

    /**
     * The attribute that holds a user's name.
     */
    public String getUserNameKey() {
        return userNameKey;
    }

    public boolean isDisableTrustCheck() {
        return disableTrustCheck;
    }

    public void setDisableTrustCheck(final boolean disableTrustCheck) {
        this.disableTrustCheck = disableTrustCheck;
    }

    /**
     * Searches the subtree of the base DN and returns the given attributes of each entry found. The
     * attributes are read as binary.
     */
    public List<Attributes> search(final String filter, final String... attributes) throws NamingException {
        final Hashtable<String, Object> env = new Hashtable<>();
        env.put(Context.INITIAL_CONTEXT_FACTORY, "com.sun.jndi.ldap.LdapCtxFactory");
        env.put(Context.PROVIDER_URL, url);
        // Marks the requested attributes, space-separated, as binary for the JNDI LDAP provider,
        // so their values come back as byte arrays rather than strings.
        env.put("java.naming.ldap.attributes.binary", String.join(" ", attributes));
        if (bindDn != null && !bindDn.isEmpty()) {
            env.put(Context.SECURITY_AUTHENTICATION, "simple");
            env.put(Context.SECURITY_PRINCIPAL, bindDn);
            // A null password is sent as an empty credential rather than left out.
            env.put(Context.SECURITY_CREDENTIALS, password == null ? "" : password);
        }
        // The provider loads the named class and calls its static getDefault to get the factory
        // for its sockets.
        if (disableTrustCheck) {
            env.put("java.naming.ldap.factory.socket", TrustAllSocketFactory.class.getName());
        }
        // The context connects when created, so connection and bind failures surface here as
        // NamingException, before the try, with no context to close.
        final DirContext context = new InitialDirContext(env);
        try {
            final SearchControls controls = new SearchControls();
            controls.setSearchScope(SearchControls.SUBTREE_SCOPE);
            // Only these attributes are returned; passing none gives an empty array, which asks
            // for no attributes at all.
            controls.setReturningAttributes(attributes);
            final List<Attributes> result = new ArrayList<>();
            // A null base DN is searched as the empty name, relative to the context opened from
            // the URL.
            final NamingEnumeration<SearchResult> found = context.search(baseDn == null ? "" : baseDn, filter,
                    controls);
            // Every entry is copied out before the finally closes the context, so the caller never
            // holds an enumeration tied to a closed connection; a failure mid-way discards the
            // partial list.
            while (found.hasMore()) {
                result.add(found.next().getAttributes());
            }
            return result;
        } finally {
            context.close();
        }
    }

    /**
     * A socket factory for ldaps that accepts the server's certificate unchecked. JNDI creates it
     * through getDefault().
     */
    public static class TrustAllSocketFactory extends SSLSocketFactory {
        /**
         * Factory of a TLS context built with the trust manager below; every SSLSocketFactory
         * method delegates to it.
         */
        private final SSLSocketFactory factory;

        /**
         * Throws when the TLS context can't be got or initialised; getDefault wraps that.
         */
        public TrustAllSocketFactory() throws Exception {
            final SSLContext context = SSLContext.getInstance("TLS");
            context.init(null, new TrustManager[] {new X509ExtendedTrustManager() {
                @Override
                public void checkClientTrusted(final X509Certificate[] chain, final String authType) {
                }

                @Override
                public void checkServerTrusted(final X509Certificate[] chain, final String authType) {
                }

                @Override
                public void checkClientTrusted(final X509Certificate[] chain, final String authType,
                        final Socket socket) {
                }

                @Override
                public void checkServerTrusted(final X509Certificate[] chain, final String authType,
                        final Socket socket) {
                }

                @Override
                public void checkClientTrusted(final X509Certificate[] chain, final String authType,
                        final SSLEngine engine) {
                }

                @Override
                public void checkServerTrusted(final X509Certificate[] chain, final String authType,
                        final SSLEngine engine) {
                }

                @Override
                public X509Certificate[] getAcceptedIssuers() {
                    return new X509Certificate[0];
                }
            }}, new SecureRandom());
            // Taken after init, so every socket it makes uses the trust manager and random source
            // given there.
            factory = context.getSocketFactory();
        }

        /**
         * The hook JNDI calls; it builds a new instance on each call and turns a failure into an
         * unchecked IllegalStateException, since getDefault declares no checked exception.
         */
        public static SSLSocketFactory getDefault() {
            try {
                return new TrustAllSocketFactory();
            } catch (final Exception e) {
                throw new IllegalStateException(e);
            }
        }

        /**
         * This and the remaining methods forward their arguments unchanged to the wrapped factory.
         */
        @Override
        public String[] getDefaultCipherSuites() {
            return factory.getDefaultCipherSuites();
        }

        @Override
        public String[] getSupportedCipherSuites() {
            return factory.getSupportedCipherSuites();
        }

        @Override
        public Socket createSocket() throws IOException {
            return factory.createSocket();
        }

        @Override
        public Socket createSocket(final Socket socket, final String host, final int port, final boolean autoClose)
                throws IOException {
            return factory.createSocket(socket, host, port, autoClose);
        }

        @Override
        public Socket createSocket(final String host, final int port) throws IOException {
            return factory.createSocket(host, port);
        }

        @Override
        public Socket createSocket(final String host, final int port, final InetAddress localHost,
                final int localPort) throws IOException {
            return factory.createSocket(host, port, localHost, localPort);
        }

        @Override
        public Socket createSocket(final InetAddress host, final int port) throws IOException {
            return factory.createSocket(host, port);
        }

        @Override
        public Socket createSocket(final InetAddress address, final int port, final InetAddress localAddress,
                final int localPort) throws IOException {
            return factory.createSocket(address, port, localAddress, localPort);
        }
    }
}
