/*
 * Enumerates API client subtypes and converts text to them by a case-insensitive match on the same
 * text that toString returns.
 */
package com.vmware.vidm.accesscontrol.model;

import org.apache.commons.lang3.StringUtils;

/**
 * A supplementary enumeration specifying a more specific type of an API_CLIENT.
 */
public enum ClientType {
  API_CLIENT("API_CLIENT"),
  EMERGENCY("EMERGENCY");

  private String clientType;

  ClientType(String clientType) {
    this.clientType = clientType;
  }

  @Override
  public String toString() {
    return clientType;
  }

  /**
   * Unknown or null input throws IllegalArgumentException instead of returning null. For example,
   * "emergency" gives EMERGENCY.
   */
  public static ClientType convertToClientType(String value) throws IllegalArgumentException {
     for (ClientType type : ClientType.values()) {
       if (StringUtils.equalsIgnoreCase(type.clientType, value)) {
         return type;
       }
     }
    throw new IllegalArgumentException("Invalid ClientType " + value);
  }
}
