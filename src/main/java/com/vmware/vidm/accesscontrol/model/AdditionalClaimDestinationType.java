/*
 * Lists the token kinds an additional claim can be written to, with case-insensitive lookup from
 * text.
 */
package com.vmware.vidm.accesscontrol.model;

import org.apache.commons.lang3.StringUtils;

public enum AdditionalClaimDestinationType {
  ID_TOKEN("ID_TOKEN");

  private String type;

  AdditionalClaimDestinationType(final String type) {
    this.type = type;
  }

  public String getType() {
    return type;
  }

  /**
   * Blank input and unknown text both return null rather than throwing. So "id_token" maps to
   * ID_TOKEN, but "access" yields null.
   */
  public static AdditionalClaimDestinationType fromValue(String type) {
    if (StringUtils.isBlank(type)) {
      return null;
    }
    for (AdditionalClaimDestinationType typeTO : values()) {
      if (typeTO.getType().equalsIgnoreCase(type)) {
        return typeTO;
      }
    }
    return null;
  }

  public String value() {
    return type;
  }
}
