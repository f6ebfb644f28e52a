/* Stand-in for Bitbucket's UncheckedOperation: an operation without checked exceptions. */
package com.atlassian.bitbucket.util;

@FunctionalInterface
public interface UncheckedOperation<T> {
    T perform();
}
