/*
 * Reads and writes per-user string settings through the SAL UserSettingsService. Each access runs
 * inside an escalated context that impersonates the target user. Only BitbucketUser instances are
 * accepted. get returns the stored string or null, while set and remove both go through
 * updateProps with a function that edits the settings builder.
 */
package net.brilara.snotify.bitbucket.common;

import com.atlassian.bitbucket.user.EscalatedSecurityContext;
import com.atlassian.bitbucket.user.SecurityService;
import com.atlassian.bitbucket.util.UncheckedOperation;
import com.atlassian.plugin.spring.scanner.annotation.component.BitbucketComponent;
import com.atlassian.plugin.spring.scanner.annotation.imports.ComponentImport;
import com.atlassian.sal.api.user.UserKey;
import com.atlassian.sal.api.usersettings.UserSettings;
import com.atlassian.sal.api.usersettings.UserSettingsBuilder;
import com.atlassian.sal.api.usersettings.UserSettingsService;

import io.atlassian.fugue.Option;

import java.util.function.Function;

import net.brilara.snotify.atlassian.common.properties.ASnotifyUserProperties;
import net.brilara.snotify.atlassian.common.user.IUser;

import org.springframework.beans.factory.annotation.Autowired;

@BitbucketComponent
public class SnotifyUserProperties extends ASnotifyUserProperties {

    @ComponentImport
    private final UserSettingsService userSettingsService;

    @ComponentImport
    private final SecurityService securityService;

    @Autowired
    public SnotifyUserProperties(final UserSettingsService userSettingsService,
            final SecurityService securityService) {
        this.userSettingsService = userSettingsService;
        this.securityService = securityService;
    }

    @Override
    protected String get(final String key, final IUser<?> user) throws Exception {
        // getOrNull turns an absent setting into null.
        return getProps(user, key).getOrNull();
    }

    @Override
    protected void set(final String key, final String value, final IUser<?> user) throws Exception {
        // The function receives a builder for the user's settings and returns the built result,
        // which updateUserSettings stores.
        updateProps(user, b -> b.put(key, value).build());
    }

    @Override
    protected void remove(final String key, final IUser<?> user) throws Exception {
        updateProps(user, b -> b.remove(key).build());
    }

    /**
     * Takes the user first and the key second, the reverse of the overridden methods.
     */
    private Option<String> getProps(final IUser<?> user, final String key) {
        final BitbucketUser bbUser = toBitbucketUser(user);
        // The description string goes to the security service along with the impersonated user.
        // The read itself happens only when context.call runs the operation.
        final EscalatedSecurityContext context = securityService.impersonating(bbUser.getActualUser(),
                "Getting user properties for: " + bbUser);
        final UserKey userKey = getUserKey(bbUser);
        // Holds a UncheckedOperation, so the lookup is deferred until it runs in the impersonated
        // context.
        final UncheckedOperation<Option<String>> operation = () -> userSettingsService.getUserSettings(userKey)
                .getString(key);
        return context.call(operation);
    }

    private void updateProps(final IUser<?> user,
            final Function<UserSettingsBuilder, UserSettings> update) {
        final BitbucketUser bbUser = toBitbucketUser(user);
        final EscalatedSecurityContext context = securityService.impersonating(bbUser.getActualUser(),
                "Setting user properties for: " + bbUser);
        final UserKey userKey = getUserKey(bbUser);
        // call expects a result, and null is returned because the update produces none.
        context.call(() -> {
            userSettingsService.updateUserSettings(userKey, update);
            return null;
        });
    }

    private UserKey getUserKey(final BitbucketUser user) {
        // Settings are keyed by the user's numeric ID, not by user name.
        return UserKey.fromLong(user.getActualUser().getId());
    }

    /**
     * A null user and any IUser implementation other than BitbucketUser both raise
     * IllegalArgumentException before any service is called.
     */
    private BitbucketUser toBitbucketUser(final IUser<?> user) {
        if (user == null) {
            throw new IllegalArgumentException("Can't get user preferences for 'null' user.");
        }
        if (!(user instanceof BitbucketUser)) {
            throw new IllegalArgumentException("User is not a BitbucketUser. Found instead: " + user);
        }
        return (BitbucketUser) user;
    }

}
