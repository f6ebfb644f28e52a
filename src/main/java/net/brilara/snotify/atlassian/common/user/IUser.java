/*
 * Describes a mail recipient by display name and email, and exposes the host's user object behind
 * it.
 */
package net.brilara.snotify.atlassian.common.user;

/**
 * A recipient, and the host's user behind it.
 *
 * @param <T> The host's user type.
 */
public interface IUser<T> {
    String getDisplayName();

    String getEmail();

    T getActualUser();
}
