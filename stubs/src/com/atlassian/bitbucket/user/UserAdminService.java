/* Stand-in for Bitbucket's UserAdminService: a user's details, with its directory. */
package com.atlassian.bitbucket.user;

public interface UserAdminService {
    DetailedUser getUserDetails(ApplicationUser user);
}
