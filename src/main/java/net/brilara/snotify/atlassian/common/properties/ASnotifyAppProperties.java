/*
 * Adapts the context-based settings base to global settings, which have no context. Subclasses
 * implement the key-only get, set and remove, and the final Void overloads forward to them. The
 * public EProperty methods pass a null context into ASnotifyProperties, which adds defaults,
 * boolean parsing and error logging.
 */
package net.brilara.snotify.atlassian.common.properties;

import net.brilara.snotify.atlassian.common.EProperty;

/**
 * The app's global settings over a storage that the host binding implements.
 */
public abstract class ASnotifyAppProperties extends ASnotifyProperties<Void> implements ISnotifyAppProperties {

    /**
     * Storage hook. An exception thrown here is logged by ASnotifyProperties, and the setting then
     * reads as unset.
     */
    protected abstract String get(String key) throws Exception;

    protected abstract void set(String key, String value) throws Exception;

    protected abstract void remove(String key) throws Exception;

    /**
     * Final, so the key-only method stays the one storage hook. The context is always null here
     * and is ignored.
     */
    @Override
    protected final String get(final String key, final Void context) throws Exception {
        return get(key);
    }

    @Override
    protected final void set(final String key, final String value, final Void context) throws Exception {
        set(key, value);
    }

    @Override
    protected final void remove(final String key, final Void context) throws Exception {
        remove(key);
    }

    /**
     * Goes through the inherited getString, so the setting's default applies while it is unset.
     */
    @Override
    public String getString(final EProperty property) {
        return getString(property, null);
    }

    @Override
    public boolean getBoolean(final EProperty property) {
        return getBoolean(property, null);
    }

    @Override
    public boolean hasKey(final EProperty property) {
        return hasKey(property, null);
    }

    @Override
    public void set(final EProperty property, final String value) {
        set(property, value, null);
    }

    @Override
    public void remove(final EProperty property) {
        remove(property, null);
    }
}
