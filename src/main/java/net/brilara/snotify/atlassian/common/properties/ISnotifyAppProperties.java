/*
 * Declares access to the app's global settings without a context argument, with the same reading
 * rules as ISnotifyProperties.
 */
package net.brilara.snotify.atlassian.common.properties;

import net.brilara.snotify.atlassian.common.EProperty;

/**
 * The app's global settings.
 */
public interface ISnotifyAppProperties {
    /** The stored value, or the setting's default while unset. */
    String getString(EProperty property);

    /** False while unset, unless the setting gives a default. */
    boolean getBoolean(EProperty property);

    /** True when a value is stored. */
    boolean hasKey(EProperty property);

    /**
     * The ASnotifyProperties-based implementation logs a storage failure instead of throwing it.
     */
    void set(EProperty property, String value);

    void remove(EProperty property);
}
