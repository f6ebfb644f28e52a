/* Stand-in for SAL's ComponentLocator: the host's part registers its components, the plugin looks them up. */
package com.atlassian.sal.api.component;

import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

public final class ComponentLocator {
    /**
     * Components sit in one static map that register fills, unlike SAL, whose getComponent asks a
     * locator set through setComponentLocator.
     */
    private static final Map<Class<?>, Object> components = new ConcurrentHashMap<>();

    private ComponentLocator() {
    }

    public static <T> void register(final Class<T> type, final T component) {
        components.put(type, component);
    }

    public static <T> T getComponent(final Class<T> type) {
        return type.cast(components.get(type));
    }
}
