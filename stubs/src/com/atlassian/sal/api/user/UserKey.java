/* Stand-in for SAL's UserKey: the key that identifies a user. */
package com.atlassian.sal.api.user;

public record UserKey(String getStringValue) {
    public static UserKey fromLong(final long id) {
        return new UserKey(Long.toString(id));
    }
}
