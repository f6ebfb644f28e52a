/*
 * Resolves the plugin's message keys for one fixed locale by passing them to SAL's I18nResolver,
 * converting the arguments on the way.
 */
package net.brilara.snotify.bitbucket.common;

import com.atlassian.sal.api.message.I18nResolver;

import java.io.Serializable;
import java.util.Locale;

import net.brilara.snotify.atlassian.common.ISnotifyI18n;

/**
 * The plugin's texts in one locale, through SAL's I18nResolver.
 */
public class SnotifyI18n implements ISnotifyI18n {
    private final I18nResolver resolver;

    private final Locale locale;

    public SnotifyI18n(final I18nResolver resolver, final Locale locale) {
        this.resolver = resolver;
        this.locale = locale;
    }

    @Override
    public String getText(final String key, final Object... args) {
        final Serializable[] arguments = new Serializable[args.length];
        for (int i = 0; i < args.length; i++) {
            // The resolver takes Serializable arguments, so any other argument is passed as its
            // string form, and a null argument becomes the text null.
            arguments[i] = args[i] instanceof Serializable ? (Serializable) args[i] : String.valueOf(args[i]);
        }
        return resolver.getText(locale, key, arguments);
    }
}
