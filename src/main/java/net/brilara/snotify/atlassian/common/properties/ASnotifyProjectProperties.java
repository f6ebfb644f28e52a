package net.brilara.snotify.atlassian.common.properties;

/**
 * Project settings over a storage that the host binding implements.
 */
public abstract class ASnotifyProjectProperties extends ASnotifyProperties<String>
        implements ISnotifyProjectProperties {
}
