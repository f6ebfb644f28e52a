/* Stand-in for Bitbucket's PageRequest: where a page starts and how many results it holds. */
package com.atlassian.bitbucket.util;

public interface PageRequest {
    int getStart();

    int getLimit();
}
