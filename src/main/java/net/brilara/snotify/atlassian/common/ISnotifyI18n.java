/*
 * Declares lookup of a localised text by its key, with arguments to fill in.
 */
package net.brilara.snotify.atlassian.common;

/**
 * Localised texts.
 */
public interface ISnotifyI18n {
    String getText(String key, Object... args);
}
