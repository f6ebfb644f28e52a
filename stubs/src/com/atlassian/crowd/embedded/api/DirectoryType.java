/* Stand-in for Crowd's DirectoryType: CONNECTOR is a directory that connects to an LDAP server. */
package com.atlassian.crowd.embedded.api;

public enum DirectoryType {
    /**
     * Only two values exist here; Crowd's DirectoryType also has others, such as DELEGATING and
     * CROWD.
     */
    INTERNAL, CONNECTOR
}
