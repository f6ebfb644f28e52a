/* Stand-in for Bitbucket's UserSearchRequest: a filter that a user's name, display name or email contains. */
package com.atlassian.bitbucket.user;

public class UserSearchRequest {
    private final String filter;

    private UserSearchRequest(final String filter) {
        this.filter = filter;
    }

    public String getFilter() {
        return filter;
    }

    public static class Builder {
        private String filter;

        public Builder filter(final String filter) {
            this.filter = filter;
            return this;
        }

        public UserSearchRequest build() {
            return new UserSearchRequest(filter);
        }
    }
}
