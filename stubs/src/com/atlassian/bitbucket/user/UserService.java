/* Stand-in for Bitbucket's UserService: user search with paging, and group membership. */
package com.atlassian.bitbucket.user;

import com.atlassian.bitbucket.util.Page;
import com.atlassian.bitbucket.util.PageRequest;

public interface UserService {
    Page<ApplicationUser> search(UserSearchRequest request, PageRequest pageRequest);

    boolean isUserInGroup(ApplicationUser user, String groupName);
}
