/* Stand-in for Crowd's Directory: a user directory with its type and attributes. */
package com.atlassian.crowd.embedded.api;

public interface Directory {
    String getName();

    DirectoryType getType();

    String getValue(String attribute);
}
