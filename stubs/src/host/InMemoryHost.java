/*
 * Stand-in for the Bitbucket host's services, held in memory: users with their groups and
 * directories, user search with paging, impersonation and permission contexts, global and per-key
 * plugin settings, per-user settings that only the user itself may use, Crowd directories, the
 * base URL and locale, and an I18nResolver over the i18n bundle that the plugin descriptor names.
 */
package host;

import com.atlassian.bitbucket.permission.Permission;
import com.atlassian.bitbucket.server.ApplicationPropertiesService;
import com.atlassian.bitbucket.user.ApplicationUser;
import com.atlassian.bitbucket.user.DetailedUser;
import com.atlassian.bitbucket.user.EscalatedSecurityContext;
import com.atlassian.bitbucket.user.SecurityService;
import com.atlassian.bitbucket.user.UserAdminService;
import com.atlassian.bitbucket.user.UserSearchRequest;
import com.atlassian.bitbucket.user.UserService;
import com.atlassian.bitbucket.util.Page;
import com.atlassian.bitbucket.util.PageRequest;
import com.atlassian.bitbucket.util.PageRequestImpl;
import com.atlassian.bitbucket.util.UncheckedOperation;
import com.atlassian.crowd.embedded.api.Directory;
import com.atlassian.crowd.exception.DirectoryNotFoundException;
import com.atlassian.crowd.manager.directory.DirectoryManager;
import com.atlassian.sal.api.component.ComponentLocator;
import com.atlassian.sal.api.message.I18nResolver;
import com.atlassian.sal.api.pluginsettings.PluginSettings;
import com.atlassian.sal.api.pluginsettings.PluginSettingsFactory;
import com.atlassian.sal.api.user.UserKey;
import com.atlassian.sal.api.usersettings.UserSettings;
import com.atlassian.sal.api.usersettings.UserSettingsBuilder;
import com.atlassian.sal.api.usersettings.UserSettingsService;

import io.atlassian.fugue.Option;

import java.io.InputStream;
import java.io.Serializable;
import java.net.URI;
import java.text.MessageFormat;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.MissingResourceException;
import java.util.ResourceBundle;
import java.util.concurrent.ConcurrentHashMap;
import java.util.function.Function;

import javax.xml.parsers.DocumentBuilderFactory;

import org.w3c.dom.Element;
import org.w3c.dom.NodeList;

public class InMemoryHost implements UserService, UserAdminService, SecurityService, ApplicationPropertiesService,
        PluginSettingsFactory, UserSettingsService, DirectoryManager, I18nResolver {

    private final URI baseUrl;
    private final Locale locale;
    private final String i18nBundle;
    private final List<HostUser> users = new ArrayList<>();
    private final Map<String, Directory> directories = new HashMap<>();
    private final Map<String, Map<String, Object>> pluginSettings = new ConcurrentHashMap<>();
    private final Map<UserKey, Map<String, String>> userSettings = new ConcurrentHashMap<>();
    private final ThreadLocal<ApplicationUser> currentUser = new ThreadLocal<>();

    public InMemoryHost(final URI baseUrl, final Locale locale) throws Exception {
        this.baseUrl = baseUrl;
        this.locale = locale;
        this.i18nBundle = readI18nLocation();
    }

    /** Reads the location of the i18n resource from the plugin descriptor, as the host does when it loads a plugin. */
    private static String readI18nLocation() throws Exception {
        try (InputStream in = InMemoryHost.class.getResourceAsStream("/atlassian-plugin.xml")) {
            final NodeList resources = DocumentBuilderFactory.newInstance().newDocumentBuilder().parse(in)
                    .getElementsByTagName("resource");
            for (int i = 0; i < resources.getLength(); i++) {
                final Element resource = (Element) resources.item(i);
                if ("i18n".equals(resource.getAttribute("type"))) {
                    return resource.getAttribute("location");
                }
            }
        }
        throw new IllegalStateException("The plugin descriptor names no i18n resource.");
    }

    /** Hands the services to the plugin through the ComponentLocator. */
    public void register() {
        ComponentLocator.register(UserService.class, this);
        ComponentLocator.register(UserAdminService.class, this);
        ComponentLocator.register(SecurityService.class, this);
        ComponentLocator.register(ApplicationPropertiesService.class, this);
        ComponentLocator.register(PluginSettingsFactory.class, this);
        ComponentLocator.register(UserSettingsService.class, this);
        ComponentLocator.register(DirectoryManager.class, this);
        ComponentLocator.register(I18nResolver.class, this);
    }

    public void addUser(final HostUser user) {
        users.add(user);
    }

    public void addDirectory(final Directory directory) {
        directories.put(directory.getName(), directory);
    }

    /** The administrator's part: stores a user's setting directly. */
    public void putUserSetting(final ApplicationUser user, final String key, final String value) {
        userSettings.computeIfAbsent(UserKey.fromLong(user.getId()), k -> new ConcurrentHashMap<>()).put(key, value);
    }

    @Override
    public Page<ApplicationUser> search(final UserSearchRequest request, final PageRequest pageRequest) {
        final String filter = request.getFilter() == null ? "" : request.getFilter().toLowerCase(Locale.ROOT);
        final List<ApplicationUser> found = new ArrayList<>();
        for (final HostUser user : users) {
            if ((user.getName() + "\n" + user.getDisplayName() + "\n" + user.getEmailAddress())
                    .toLowerCase(Locale.ROOT).contains(filter)) {
                found.add(user);
            }
        }
        final int start = Math.min(pageRequest.getStart(), found.size());
        final int end = Math.min(start + pageRequest.getLimit(), found.size());
        final List<ApplicationUser> values = found.subList(start, end);
        return new Page<>() {
            @Override
            public Iterable<ApplicationUser> getValues() {
                return values;
            }

            @Override
            public boolean getIsLastPage() {
                return end >= found.size();
            }

            @Override
            public PageRequest getNextPageRequest() {
                return new PageRequestImpl(end, pageRequest.getLimit());
            }
        };
    }

    @Override
    public boolean isUserInGroup(final ApplicationUser user, final String groupName) {
        final HostUser hostUser = getUserDetails(user);
        return hostUser != null && hostUser.groups().contains(groupName);
    }

    @Override
    public HostUser getUserDetails(final ApplicationUser user) {
        return users.stream().filter(u -> u.getId() == user.getId()).findFirst().orElse(null);
    }

    @Override
    public EscalatedSecurityContext impersonating(final ApplicationUser user, final String reason) {
        return new EscalatedSecurityContext() {
            @Override
            public <T> T call(final UncheckedOperation<T> operation) {
                final ApplicationUser previous = currentUser.get();
                currentUser.set(user);
                try {
                    return operation.perform();
                } finally {
                    currentUser.set(previous);
                }
            }
        };
    }

    @Override
    public EscalatedSecurityContext withPermission(final Permission permission, final String reason) {
        return new EscalatedSecurityContext() {
            @Override
            public <T> T call(final UncheckedOperation<T> operation) {
                // The permission and reason are ignored and the operation runs unchanged, unlike
                // Bitbucket, which runs it with that permission granted.
                return operation.perform();
            }
        };
    }

    @Override
    public URI getBaseUrl() {
        return baseUrl;
    }

    @Override
    public Locale getLocale() {
        return locale;
    }

    @Override
    public PluginSettings createGlobalSettings() {
        return settings("global");
    }

    @Override
    public PluginSettings createSettingsForKey(final String key) {
        return settings("key:" + key);
    }

    private PluginSettings settings(final String namespace) {
        final Map<String, Object> values = pluginSettings.computeIfAbsent(namespace, k -> new ConcurrentHashMap<>());
        return new PluginSettings() {
            @Override
            public Object get(final String key) {
                return values.get(key);
            }

            @Override
            public Object put(final String key, final Object value) {
                // Any object is stored here, while SAL's PluginSettings accepts only null, String,
                // List, Properties or Map values; in both, null removes the key.
                return value == null ? values.remove(key) : values.put(key, value);
            }

            @Override
            public Object remove(final String key) {
                return values.remove(key);
            }
        };
    }

    /** A user's settings are open only to that user, so the plugin must impersonate the user. */
    private Map<String, String> userSettings(final UserKey userKey) {
        final ApplicationUser current = currentUser.get();
        if (current == null || !UserKey.fromLong(current.getId()).equals(userKey)) {
            throw new IllegalStateException("The settings of user " + userKey.getStringValue()
                    + " may only be used by that user, not by " + current);
        }
        return userSettings.computeIfAbsent(userKey, k -> new ConcurrentHashMap<>());
    }

    @Override
    public UserSettings getUserSettings(final UserKey userKey) {
        final Map<String, String> values = new HashMap<>(userSettings(userKey));
        return key -> Option.option(values.get(key));
    }

    @Override
    public void updateUserSettings(final UserKey userKey, final Function<UserSettingsBuilder, UserSettings> update) {
        final Map<String, String> stored = userSettings(userKey);
        final Map<String, String> values = new HashMap<>(stored);
        update.apply(new UserSettingsBuilder() {
            @Override
            public UserSettingsBuilder put(final String key, final String value) {
                values.put(key, value);
                return this;
            }

            @Override
            public UserSettingsBuilder remove(final String key) {
                values.remove(key);
                return this;
            }

            @Override
            public UserSettings build() {
                return key -> Option.option(values.get(key));
            }
        });
        stored.clear();
        stored.putAll(values);
    }

    @Override
    public Directory findDirectoryByName(final String name) throws DirectoryNotFoundException {
        final Directory directory = directories.get(name);
        if (directory == null) {
            throw new DirectoryNotFoundException(name);
        }
        return directory;
    }

    @Override
    public String getText(final Locale textLocale, final String key, final Serializable... arguments) {
        try {
            final String pattern = ResourceBundle.getBundle(i18nBundle, textLocale).getString(key);
            return new MessageFormat(pattern, textLocale).format(arguments);
        } catch (final MissingResourceException e) {
            return key;
        }
    }
}
