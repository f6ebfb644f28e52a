/* Stand-in for Bitbucket's ApplicationUser: the members the plugin calls. */
package com.atlassian.bitbucket.user;

public interface ApplicationUser {
    int getId();

    String getName();

    String getDisplayName();

    String getEmailAddress();

    boolean isActive();
}
