/*
 * Implements the typed setting calls once for every context type, on top of three abstract storage
 * hooks that each host binding implements. Reads go through getStored, which turns any storage
 * exception into a warning and null. getString then falls back to the setting's default, and
 * getBoolean parses that string. Writes and removals log failures at error level without
 * rethrowing, so callers never see a storage exception.
 */
package net.brilara.snotify.atlassian.common.properties;

import net.brilara.snotify.atlassian.common.EProperty;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * The typed calls over a storage that the host binding implements. A failure of the storage is
 * logged and reads as unset.
 *
 * @param <C> The context the settings are stored for.
 */
public abstract class ASnotifyProperties<C> implements ISnotifyProperties<C> {
    private static final Logger log = LoggerFactory.getLogger(ASnotifyProperties.class);

    protected abstract String get(String key, C context) throws Exception;

    protected abstract void set(String key, String value, C context) throws Exception;

    protected abstract void remove(String key, C context) throws Exception;

    /**
     * Returns the raw stored value without the default, which hasKey needs to tell a stored value
     * from an unset one.
     */
    private String getStored(final EProperty property, final C context) {
        try {
            return get(property.getKey(), context);
        } catch (final Exception e) {
            log.warn("Could not read setting {} for {}: {}", property, context, e.getMessage());
            return null;
        }
    }

    @Override
    public String getString(final EProperty property, final C context) {
        final String value = getStored(property, context);
        return value == null ? property.getDefaultValue() : value;
    }

    @Override
    public boolean getBoolean(final EProperty property, final C context) {
        // Any value other than "true" in any case, including null, reads as false.
        // USER_DIRECTORY_LDAP_QUERY_SMIME has the default "true", so it reads as true while unset.
        return Boolean.parseBoolean(getString(property, context));
    }

    @Override
    public boolean hasKey(final EProperty property, final C context) {
        // A failing read counts as not stored. A stored value equal to the default still counts as
        // stored.
        return getStored(property, context) != null;
    }

    @Override
    public void set(final EProperty property, final String value, final C context) {
        try {
            set(property.getKey(), value, context);
        } catch (final Exception e) {
            // A failed write leaves the previous stored value, if any, in place, and the caller is
            // not told.
            log.error("Could not store setting " + property + " for " + context + ": " + e.getMessage(), e);
        }
    }

    @Override
    public void remove(final EProperty property, final C context) {
        try {
            remove(property.getKey(), context);
        } catch (final Exception e) {
            log.error("Could not remove setting " + property + " for " + context + ": " + e.getMessage(), e);
        }
    }
}
