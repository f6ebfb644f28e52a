/* Stand-in for Crowd's DirectoryNotFoundException. */
package com.atlassian.crowd.exception;

/**
 * Checked exception whose message names the directory that could not be found.
 */
public class DirectoryNotFoundException extends Exception {
    private static final long serialVersionUID = 1L;

    public DirectoryNotFoundException(final String directoryName) {
        super("Directory not found: " + directoryName);
    }
}
