/* Stand-in for SAL's UserSettings: one user's stored strings. */
package com.atlassian.sal.api.usersettings;

import io.atlassian.fugue.Option;

public interface UserSettings {
    Option<String> getString(String key);
}
