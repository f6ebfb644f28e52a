/* Stand-in for the spring scanner's BitbucketComponent: marks a component of the plugin. */
package com.atlassian.plugin.spring.scanner.annotation.component;

import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;

@Retention(RetentionPolicy.RUNTIME)
public @interface BitbucketComponent {
}
