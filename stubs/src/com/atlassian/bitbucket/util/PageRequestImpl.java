/* Stand-in for Bitbucket's PageRequestImpl. */
package com.atlassian.bitbucket.util;

public record PageRequestImpl(int getStart, int getLimit) implements PageRequest {
}
