/*
 * Pulls the service prefix out of action, resource and condition-key strings, and recognizes the
 * bare * wildcard. Actions and condition keys yield their text before the first colon. A resource
 * yields its second colon-separated field only when the first field is vrn. Unusable input yields
 * an empty string.
 */
package com.vmware.vidm.accesscontrol.utils;

import org.apache.commons.lang3.StringUtils;

public class ServicePrefixExtractor {
  public static final String SEPARATOR = ":";
  public static final String RESOURCE_VRN = "vrn";
  public static final String BLANK_STRING = "";
  private static final String WILDCARD = "*";

  private ServicePrefixExtractor() {
  }

  public static String fromAction(final String input) {
    return extract(input);
  }

  public static boolean isWildAction(final String input) {
    return WILDCARD.equals(input);
  }

  public static String fromResource(final String input) {
    if (StringUtils.isNotEmpty(input)) {
      String[] splitResult = input.split(SEPARATOR);
      // Example: vrn:iam:x gives iam, while arn:iam:x or a plain vrn gives an empty string.
      if (splitResult.length >= 2 && splitResult[0].equals(RESOURCE_VRN)) {
        return splitResult[1];
      }
    }
    return BLANK_STRING;
  }

  public static boolean isWildCardResource(final String input) {
    return WILDCARD.equals(input);
  }

  public static String fromConditionKey(final String input) {
    return extract(input);
  }

  private static String extract(final String inputStr) {
    if (StringUtils.isNotEmpty(inputStr)) {
      final String[] result = inputStr.split(SEPARATOR);
      return result.length > 0 ? result[0] : BLANK_STRING;
    }
    return BLANK_STRING;
  }

}
