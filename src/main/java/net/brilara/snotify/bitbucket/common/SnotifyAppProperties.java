/*
 * Stores plugin-wide string settings in the global SAL PluginSettings, implementing the get, set
 * and remove hooks of the base properties class. The global settings object is created on first
 * use and reused for later calls.
 */
package net.brilara.snotify.bitbucket.common;

import com.atlassian.plugin.spring.scanner.annotation.component.BitbucketComponent;
import com.atlassian.plugin.spring.scanner.annotation.imports.ComponentImport;
import com.atlassian.sal.api.pluginsettings.PluginSettings;
import com.atlassian.sal.api.pluginsettings.PluginSettingsFactory;

import net.brilara.snotify.atlassian.common.properties.ASnotifyAppProperties;

import org.springframework.beans.factory.annotation.Autowired;

@BitbucketComponent
public class SnotifyAppProperties extends ASnotifyAppProperties {

    @ComponentImport
    private final PluginSettingsFactory factory;

    private PluginSettings props;

    @Autowired
    public SnotifyAppProperties(final PluginSettingsFactory factory) {
        this.factory = factory;
    }

    @Override
    protected String get(final String key) throws Exception {
        // The stored value is cast to String. A value of another type under this key throws
        // ClassCastException.
        return (String) getProps().get(key);
    }

    @Override
    protected void set(final String key, final String value) throws Exception {
        getProps().put(key, value);
    }

    @Override
    protected void remove(final String key) throws Exception {
        getProps().remove(key);
    }

    /**
     * Asks the factory for the global settings only once, when props is still null.
     */
    private PluginSettings getProps() {
        if (props == null) {
            props = factory.createGlobalSettings();
        }
        return props;
    }
}
