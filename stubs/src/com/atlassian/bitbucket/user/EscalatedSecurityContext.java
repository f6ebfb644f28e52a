/* Stand-in for Bitbucket's EscalatedSecurityContext: runs an operation inside the context. */
package com.atlassian.bitbucket.user;

import com.atlassian.bitbucket.util.UncheckedOperation;

public interface EscalatedSecurityContext {
    <T> T call(UncheckedOperation<T> operation);
}
