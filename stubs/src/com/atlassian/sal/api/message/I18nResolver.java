/* Stand-in for SAL's I18nResolver: a localised text of the plugin's i18n bundle. */
package com.atlassian.sal.api.message;

import java.io.Serializable;
import java.util.Locale;

public interface I18nResolver {
    String getText(Locale locale, String key, Serializable... arguments);
}
