/* Stand-in for Bitbucket's Permission: the permissions the plugin asks for. */
package com.atlassian.bitbucket.permission;

public enum Permission {
    /**
     * Only ADMIN exists here; Bitbucket's Permission has many more, such as SYS_ADMIN.
     */
    ADMIN
}
