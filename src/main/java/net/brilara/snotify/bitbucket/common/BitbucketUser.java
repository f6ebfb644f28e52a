/*
 * Wraps a Bitbucket ApplicationUser as the plugin's IUser and finds the active users whose email
 * address equals a given address, ignoring case. A lookup starts from an Address or a string and
 * goes through lookupUsers, which searches with the email as a filter and walks every result page
 * in fill. lookupUser then narrows that list to one user or null. Equality and hash code depend
 * only on the wrapped user.
 */
package net.brilara.snotify.bitbucket.common;

import com.atlassian.bitbucket.user.ApplicationUser;
import com.atlassian.bitbucket.user.UserSearchRequest;
import com.atlassian.bitbucket.user.UserService;
import com.atlassian.bitbucket.util.Page;
import com.atlassian.bitbucket.util.PageRequest;
import com.atlassian.bitbucket.util.PageRequestImpl;
import com.atlassian.sal.api.component.ComponentLocator;

import jakarta.mail.Address;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

import net.brilara.cryptography.util.MessageUtil;
import net.brilara.snotify.atlassian.common.user.IUser;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class BitbucketUser implements IUser<ApplicationUser> {

    /** The SLF4J logger to use in this class. */
    private static final Logger log = LoggerFactory.getLogger(BitbucketUser.class);

    /**
     * Extracts the email with MessageUtil.getEmail and applies the same none, one or many handling
     * as the string overload.
     */
    public static final BitbucketUser lookupUser(final Address address) {
        return lookupUser(MessageUtil.getEmail(address));
    }

    /**
     * Gives null when no active user matches. When several match, it gives the first one, so the
     * result follows the order in which the search returned its pages.
     */
    public static final BitbucketUser lookupUser(final String email) {
        final List<BitbucketUser> users = lookupUsers(email);
        switch (users.size()) {
            case 0:
                log.info("No user found for email: {}", email);
                return null;

            case 1:
                return users.get(0);

            default:
                log.warn(
                        "Multiple users found for email <{}>. First user found is used, but this can be unpredictable: {}",
                        email, users);
                return users.get(0);
        }
    }

    public static final List<BitbucketUser> lookupUsers(final Address address) {
        return lookupUsers(MessageUtil.getEmail(address));
    }

    /**
     * A null email gives an immutable empty list, so callers must not add to that result.
     * Otherwise a new mutable list is built.
     */
    public static final List<BitbucketUser> lookupUsers(final String email) {
        if (email == null) {
            return Collections.emptyList();
        }

        final List<BitbucketUser> users = new ArrayList<>();
        final UserService service = ComponentLocator.getComponent(UserService.class);
        // The search filter only narrows the candidates. fill still compares each user's address
        // with the email exactly, ignoring case.
        final UserSearchRequest userSearchReq = new UserSearchRequest.Builder().filter(email).build();
        // Starts at offset 0 with pages of 10. Each later page comes from getNextPageRequest, not
        // from this request.
        final PageRequest pageReq = new PageRequestImpl(0, 10);
        fill(service, userSearchReq, pageReq, email, users);

        log.debug("Found users for email <{}>: {}", email, users);

        return users;
    }

    /**
     * Adds the active exact matches from one page, then calls itself for the next page until the
     * last page is reached. Each page adds one stack frame. Inactive matches are logged and
     * skipped.
     */
    private static final void fill(final UserService service, final UserSearchRequest userSearchReq,
            final PageRequest pageReq, final String email, final List<BitbucketUser> users) {
        final Page<ApplicationUser> page = service.search(userSearchReq, pageReq);
        for (final ApplicationUser user : page.getValues()) {
            // Calling equalsIgnoreCase on the search email means a user without an email address
            // simply fails to match.
            if (email.equalsIgnoreCase(user.getEmailAddress())) {
                if (user.isActive()) {
                    users.add(new BitbucketUser(user));
                } else {
                    log.info("User {} is inactive. It will not be considered for email encryption.", user);
                }
            }
        }
        if (!page.getIsLastPage()) {
            fill(service, userSearchReq, page.getNextPageRequest(), email, users);
        }
    }

    /**
     * Never null, because the constructor rejects null.
     */
    private final ApplicationUser user;

    public BitbucketUser(final ApplicationUser user) {
        if (user == null) {
            throw new IllegalArgumentException("User must not be null.");
        }
        this.user = user;
    }

    @Override
    public String getDisplayName() {
        return user.getDisplayName();
    }

    @Override
    public String getEmail() {
        return user.getEmailAddress();
    }

    @Override
    public ApplicationUser getActualUser() {
        return user;
    }

    @Override
    public String toString() {
        return user.toString();
    }

    @Override
    public int hashCode() {
        // The hash is derived only from the wrapped user, which keeps it consistent with equals.
        final int prime = 31;
        int result = 1;
        result = prime * result + ((user == null) ? 0 : user.hashCode());
        return result;
    }

    @Override
    public boolean equals(final Object obj) {
        if (this == obj) {
            return true;
        }
        if (obj == null) {
            return false;
        }
        // Compares exact classes, so an instance of a subclass is never equal to a BitbucketUser.
        if (getClass() != obj.getClass()) {
            return false;
        }
        final BitbucketUser other = (BitbucketUser) obj;
        if (user == null) {
            if (other.user != null) {
                return false;
            }
        } else if (!user.equals(other.user)) {
            return false;
        }
        return true;
    }

}
