/* Stand-in for Crowd's DirectoryManager: finds a directory by its name. */
package com.atlassian.crowd.manager.directory;

import com.atlassian.crowd.embedded.api.Directory;
import com.atlassian.crowd.exception.DirectoryNotFoundException;

public interface DirectoryManager {
    Directory findDirectoryByName(String name) throws DirectoryNotFoundException;
}
