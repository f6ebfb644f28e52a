package net.brilara.snotify.atlassian.common.properties;

import net.brilara.snotify.atlassian.common.user.IUser;

/**
 * User settings over a storage that the host binding implements.
 */
public abstract class ASnotifyUserProperties extends ASnotifyProperties<IUser<?>>
        implements ISnotifyUserProperties {
}
