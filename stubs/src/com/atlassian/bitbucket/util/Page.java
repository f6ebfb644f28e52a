/* Stand-in for Bitbucket's Page: one page of results and the request for the next. */
package com.atlassian.bitbucket.util;

public interface Page<T> {
    Iterable<T> getValues();

    boolean getIsLastPage();

    PageRequest getNextPageRequest();
}
