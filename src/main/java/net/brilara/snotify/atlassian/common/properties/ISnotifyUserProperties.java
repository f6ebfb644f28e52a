package net.brilara.snotify.atlassian.common.properties;

import net.brilara.snotify.atlassian.common.user.IUser;

/**
 * Settings of a user.
 */
public interface ISnotifyUserProperties extends ISnotifyProperties<IUser<?>> {
}
