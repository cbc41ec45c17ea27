package com.vmware.vidm.accesscontrol.util;

import com.vmware.vidm.accesscontrol.exceptions.InvalidParamException;

import java.util.HashSet;
import java.util.Set;
import java.util.UUID;

import org.apache.commons.collections.CollectionUtils;
import org.apache.commons.lang3.StringUtils;

public class Utils {
  public static final String ACCT_SEPARATOR = "@";

  private Utils() {
  }

  /**
   * Returns the immutable Set.of() when either input is null or empty, and a new mutable HashSet
   * otherwise, so callers must copy before adding to the result.
   */
  public static Set<String> setIntersection(Set<String>set1, Set<String>set2) {
    if (set1 == null || set1.isEmpty() || set2 == null || set2.isEmpty()) {
      return Set.of();
    }
    return new HashSet<>(CollectionUtils.intersection(set1, set2));
  }

  public static void verifyIfUUIDs(final Set<String> ids, final String exceptionQualifier) {
    if (CollectionUtils.isEmpty(ids)) {
      return;
    }
    ids.forEach(
        id -> {
          try {
            UUID.fromString(id);
          } catch (IllegalArgumentException ex) {
            throw InvalidParamException.parameterNotInUUIDFormat(exceptionQualifier, id);
          }
        });
  }

  // This method concatenates baseUrl and path into a full url by
  // appending a '/' if needed
  public static String getFullUrl(String baseUrl, String path) {
    // If either part is null the other is returned unchanged, so two nulls give null.
    if (baseUrl == null) {
      return path;
    } else if (path == null) {
      return baseUrl;
    }

    // Append a leading '/' if needed
    return baseUrl.endsWith("/") ? baseUrl + path : baseUrl + "/" + path;
  }

  /**
   * Creates the username@domain string based on the username and domain in input.
   *
   * @param username - The userId
   * @param domain - The domain of auth broker
   *
   * @return username@domain
   */
  public static String buildAccountIdentifier(String username, String domain) {

    // Returns null when the username is blank. Examples: ("jdoe", "local") gives "jdoe@local";
    // ("jdoe@local", "LOCAL") stays "jdoe@local" because the suffix test ignores case; ("jdoe",
    // "") gives "jdoe@".
    if (StringUtils.isBlank(username)) {
      return null;
    }

    String atDomain = ACCT_SEPARATOR + domain;

    // If a username and a domain such as local-domain are passed in, this would produce
    // username@local-domain
    // If the username does not already end with @domain, suffix it here
    if (StringUtils.isNotBlank(domain) && !StringUtils.endsWithIgnoreCase(username, atDomain)) {
      return username + atDomain;
    } else if (username.contains(ACCT_SEPARATOR)) {
      return username;
    }

    return username + ACCT_SEPARATOR;
  }
}
