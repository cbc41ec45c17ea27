/*
 * Mutable transfer object for one additional claim: the claim name to write, the source and path
 * its value comes from, and the destination it goes into. Jackson builds it through the
 * no-argument constructor and setters and skips unknown JSON fields. The schema annotations on the
 * getters feed the OpenAPI description.
 */
package com.vmware.vidm.accesscontrol.auth;

import com.fasterxml.jackson.annotation.JsonIgnoreProperties;

import io.swagger.v3.oas.annotations.media.Schema;

@Schema(description = "Configuration for additional claim")
@JsonIgnoreProperties(ignoreUnknown = true)
public final class AdditionalClaimTO
{
  private String destinationClaim;
  private AdditionalClaimSourceTO source;
  private String path;
  private AdditionalClaimDestinationTO destination;

  /**
   * Stores all four values exactly as given and checks none of them, so nothing in this class
   * enforces the REQUIRED markings.
   */
  public AdditionalClaimTO(String destinationClaim,
                           AdditionalClaimSourceTO source,
                           String path,
                           AdditionalClaimDestinationTO destination)
  {
    this.destinationClaim = destinationClaim;
    this.source = source;
    this.path = path;
    this.destination = destination;
  }

  /**
   * Leaves every field null until the setters run.
   */
  public AdditionalClaimTO()
  {
    //for jackson
  }

  @Schema(description = "The name of the additional claim",
          example = "custom",
          requiredMode = Schema.RequiredMode.REQUIRED)
  public String getDestinationClaim()
  {
    return destinationClaim;
  }

  public void setDestinationClaim(String destinationClaim)
  {
    this.destinationClaim = destinationClaim;
  }

  @Schema(description = "Source of value for the additional claim",
          requiredMode = Schema.RequiredMode.REQUIRED)
  public AdditionalClaimSourceTO getSource()
  {
    return source;
  }

  public void setSource(AdditionalClaimSourceTO source)
  {
    this.source = source;
  }

  /**
   * Kept as free text; no format is checked by this class.
   */
  @Schema(description = "Path of the value inside source",
          example = "UPN/email",
          requiredMode = Schema.RequiredMode.REQUIRED)
  public String getPath()
  {
    return path;
  }

  public void setPath(String path)
  {
    this.path = path;
  }

  @Schema(description = "Additional claim will be part of this destination",
          requiredMode = Schema.RequiredMode.REQUIRED)
  public AdditionalClaimDestinationTO getDestination()
  {
    return destination;
  }

  public void setDestination(AdditionalClaimDestinationTO destination)
  {
    this.destination = destination;
  }
}
