/* Stand-in for SAL's UserSettingsBuilder: changes to one user's settings. */
package com.atlassian.sal.api.usersettings;

public interface UserSettingsBuilder {
    UserSettingsBuilder put(String key, String value);

    UserSettingsBuilder remove(String key);

    UserSettings build();
}
