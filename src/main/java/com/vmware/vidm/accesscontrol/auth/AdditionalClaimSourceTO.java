/*
 * Lists where an additional claim's value is read from, with the same single ID_TOKEN constant as
 * the destination enum.
 */
package com.vmware.vidm.accesscontrol.auth;

import io.swagger.v3.oas.annotations.media.Schema;

import org.apache.commons.lang3.StringUtils;

@Schema(description = "Additional claim source type")
public enum AdditionalClaimSourceTO
{
  ID_TOKEN("ID_TOKEN");

  private String type;

  AdditionalClaimSourceTO(final String type)
  {
    this.type = type;
  }

  public String getType()
  {
    return type;
  }

  /**
   * Null, empty, whitespace-only and unmatched input all return null; because the match ignores
   * case, "Id_Token" yields ID_TOKEN.
   */
  public static AdditionalClaimSourceTO fromValue(String type)
  {
    if (StringUtils.isBlank(type))
    {
      return null;
    }

    for (AdditionalClaimSourceTO typeTO : values())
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
