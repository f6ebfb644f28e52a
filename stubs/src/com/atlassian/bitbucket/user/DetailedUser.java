/* Stand-in for Bitbucket's DetailedUser: a user with the name of the directory that holds it. */
package com.atlassian.bitbucket.user;

public interface DetailedUser extends ApplicationUser {
    String getDirectoryName();
}
