/*
 * Lists where an additional claim is placed. Its single constant carries a wire string that a
 * case-insensitive lookup maps back to the constant.
 */
package com.vmware.vidm.accesscontrol.auth;

import io.swagger.v3.oas.annotations.media.Schema;

import org.apache.commons.lang3.StringUtils;

@Schema(description = "Additional claim destination type")
public enum AdditionalClaimDestinationTO
{
  ID_TOKEN("ID_TOKEN");

  private String type;

  AdditionalClaimDestinationTO(final String type)
  {
    this.type = type;
  }

  public String getType()
  {
    return type;
  }

  /**
   * Blank input returns null, and unmatched text also returns null; matching ignores case, so
   * "id_token" returns ID_TOKEN.
   */
  public static AdditionalClaimDestinationTO fromValue(String type)
  {
    if (StringUtils.isBlank(type))
    {
      return null;
    }

    for (AdditionalClaimDestinationTO typeTO : values())
    {
      if (typeTO.getType().equalsIgnoreCase(type))
      {
        return typeTO;
      }
    }
    return null;
  }

  public String value()
  {
    return type;
  }
}
