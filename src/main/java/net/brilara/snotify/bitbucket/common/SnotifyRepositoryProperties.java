/*
 * Stores per-repository string settings in SAL PluginSettings scoped by the repository key,
 * implementing the base class's get, set and remove hooks. Each call asks the factory for the
 * settings object of that key, so nothing is cached between calls.
 */
package net.brilara.snotify.bitbucket.common;

import com.atlassian.plugin.spring.scanner.annotation.component.BitbucketComponent;
import com.atlassian.plugin.spring.scanner.annotation.imports.ComponentImport;
import com.atlassian.sal.api.pluginsettings.PluginSettings;
import com.atlassian.sal.api.pluginsettings.PluginSettingsFactory;

import net.brilara.snotify.atlassian.common.properties.ASnotifyProjectProperties;

import org.springframework.beans.factory.annotation.Autowired;

@BitbucketComponent
public class SnotifyRepositoryProperties extends ASnotifyProjectProperties {

    @ComponentImport
    private final PluginSettingsFactory factory;

    @Autowired
    public SnotifyRepositoryProperties(final PluginSettingsFactory factory) {
        this.factory = factory;
    }

    @Override
    protected String get(final String key, final String repositoryKey) throws Exception {
        // The stored value is cast to String, so a value of another type under this key throws
        // ClassCastException.
        return (String) getProps(repositoryKey).get(key);
    }

    @Override
    protected void set(final String key, final String value, final String repositoryKey) throws Exception {
        getProps(repositoryKey).put(key, value);
    }

    @Override
    protected void remove(String key, String repositoryKey) throws Exception {
        getProps(repositoryKey).remove(key);
    }

    /**
     * Unlike the app-wide properties, the settings are not kept in a field.
     */
    private PluginSettings getProps(final String repositoryKey) {
        return factory.createSettingsForKey(repositoryKey);
    }

}
