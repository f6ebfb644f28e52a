/* Stand-in for SAL's PluginSettingsFactory: global settings, and settings of their own for each key. */
package com.atlassian.sal.api.pluginsettings;

public interface PluginSettingsFactory {
    PluginSettings createGlobalSettings();

    PluginSettings createSettingsForKey(String key);
}
