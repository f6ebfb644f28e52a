/* Stand-in for a user of the Bitbucket host: its details, its directory and its groups. */
package host;

import com.atlassian.bitbucket.user.DetailedUser;

import java.util.Set;

public record HostUser(int getId, String getName, String getDisplayName, String getEmailAddress,
        boolean isActive, String getDirectoryName, Set<String> groups) implements DetailedUser {
}
