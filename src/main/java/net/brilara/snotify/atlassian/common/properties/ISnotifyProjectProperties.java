package net.brilara.snotify.atlassian.common.properties;

/**
 * Settings of a project, by the project's key.
 */
public interface ISnotifyProjectProperties extends ISnotifyProperties<String> {
}
