/*
 * Holds one shared settings object each for application-wide, user and project scope, created once
 * during class initialization and returned unchanged by the static getters, so every caller shares
 * the same three instances. The component lookups run on first use of any getter, since that
 * triggers the static initializer.
 */
package net.brilara.snotify.bitbucket.mailer.util;

import com.atlassian.bitbucket.user.SecurityService;
import com.atlassian.sal.api.component.ComponentLocator;
import com.atlassian.sal.api.pluginsettings.PluginSettingsFactory;
import com.atlassian.sal.api.usersettings.UserSettingsService;

import net.brilara.snotify.atlassian.common.properties.ISnotifyAppProperties;
import net.brilara.snotify.atlassian.common.properties.ISnotifyProjectProperties;
import net.brilara.snotify.atlassian.common.properties.ISnotifyUserProperties;
import net.brilara.snotify.bitbucket.common.SnotifyAppProperties;
import net.brilara.snotify.bitbucket.common.SnotifyRepositoryProperties;
import net.brilara.snotify.bitbucket.common.SnotifyUserProperties;

/**
 * Util class providing access to properties.
 */
public class PropertiesUtil {
    /**
     * Global settings.
     */
    private static final ISnotifyAppProperties appProps;

    /**
     * User specific settings.
     */
    private static final ISnotifyUserProperties userProps;

    /**
     * Project specific settings.
     */
    private static final ISnotifyProjectProperties projectProps;

    static {
        // The same factory backs both the application and the project settings, so it is looked up
        // only once.
        final PluginSettingsFactory factory = ComponentLocator.getComponent(PluginSettingsFactory.class);
        appProps = new SnotifyAppProperties(factory);
        // User settings also need the security service, unlike the two factory-based objects.
        userProps = new SnotifyUserProperties(ComponentLocator.getComponent(UserSettingsService.class),
                ComponentLocator.getComponent(SecurityService.class));
        // The project-scope interface is met by a repository-scoped implementation.
        projectProps = new SnotifyRepositoryProperties(factory);
    }

    /**
     * Returns global settings.
     *
     * @return Global settings.
     */
    public static final ISnotifyAppProperties getAppProps() {
        // Returns the instance built in the static block, not a new object per call.
        return appProps;
    }

    /**
     * Returns user specific settings.
     *
     * @return User specific settings.
     */
    public static final ISnotifyUserProperties getUserProps() {
        return userProps;
    }

    /**
     * Returns project specific settings.
     *
     * @return Project specific settings.
     */
    public static final ISnotifyProjectProperties getProjectProps() {
        return projectProps;
    }
}
