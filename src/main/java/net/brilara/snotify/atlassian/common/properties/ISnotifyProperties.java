/*
 * Declares typed access to settings stored per context. The sub-interfaces use a project key
 * string or a user as the context.
 */
package net.brilara.snotify.atlassian.common.properties;

import net.brilara.snotify.atlassian.common.EProperty;

/**
 * Settings that are stored for a context, such as a project or a user.
 *
 * @param <C> The context.
 */
public interface ISnotifyProperties<C> {
    /** The stored value, or the setting's default while unset. */
    String getString(EProperty property, C context);

    /** False while unset, unless the setting gives a default. */
    boolean getBoolean(EProperty property, C context);

    /** True when a value is stored. */
    boolean hasKey(EProperty property, C context);

    void set(EProperty property, String value, C context);

    /**
     * After removal, getString returns the setting's default again and hasKey returns false.
     */
    void remove(EProperty property, C context);
}
