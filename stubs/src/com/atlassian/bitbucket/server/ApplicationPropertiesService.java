/* Stand-in for Bitbucket's ApplicationPropertiesService: the base URL and locale of the instance. */
package com.atlassian.bitbucket.server;

import java.net.URI;
import java.util.Locale;

public interface ApplicationPropertiesService {
    URI getBaseUrl();

    Locale getLocale();
}
