/* Stand-in for a Crowd user directory of the Bitbucket host, with its attributes. */
package host;

import com.atlassian.crowd.embedded.api.Directory;
import com.atlassian.crowd.embedded.api.DirectoryType;

import java.util.Map;

public record HostDirectory(String getName, DirectoryType getType, Map<String, String> attributes)
        implements Directory {
    @Override
    public String getValue(final String attribute) {
        return attributes.get(attribute);
    }
}
