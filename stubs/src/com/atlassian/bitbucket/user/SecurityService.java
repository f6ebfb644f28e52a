/* Stand-in for Bitbucket's SecurityService: contexts that run an operation as another user or with a permission. */
package com.atlassian.bitbucket.user;

import com.atlassian.bitbucket.permission.Permission;

public interface SecurityService {
    EscalatedSecurityContext impersonating(ApplicationUser user, String reason);

    EscalatedSecurityContext withPermission(Permission permission, String reason);
}
