package com.vmware.vidm.accesscontrol.model;

import jakarta.annotation.Nonnull;
import jakarta.annotation.Nullable;
import jakarta.validation.constraints.NotBlank;
import jakarta.validation.constraints.NotNull;
import jakarta.validation.constraints.Pattern;
import jakarta.validation.constraints.Size;

/**
 * A claim name must start with a letter, underscore or dollar sign and then use only those or
 * digits. For example, "given_name" passes while "1st" and "a-b" fail. The limit is 256
 * characters.
 */
@Nonnull
public interface AdditionalClaim {

  /***
   * Configurable claim name as declared in the JWT claims
   */
  @NotBlank(message = "oauth2.client.additional.claims.claim.required")
  @Size(max = 256, message = "oauth2.client.additional.claims.claim.max.size")
  @Pattern(regexp = "^[a-zA-Z_$][a-zA-Z_$0-9]*$", message = "oauth2.client.additional.claims.claim.invalid.name")
  String getDestinationClaim();
  /**
   * Setters do no checking. The getter constraints apply only when the object goes through Jakarta
   * Bean Validation.
   */
  void setDestinationClaim(String destinationClaim);

  /***
   * Source of the claim.
   */
  @NotNull(message = "oauth2.client.additional.claims.source.required")
  AdditionalClaimSourceType getSource();

  void setSource(AdditionalClaimSourceType source);

  /***
   * Path to retrieve the claim from the source
   */
  @NotBlank(message = "oauth2.client.additional.claims.path.required")
  @Size(max = 1024, message = "oauth2.client.additional.claims.path.max.size")
  String getPath();
  void setPath(String path);

  /***
   * Intended destination for the claim.
   * Currently we only support id-tokens
   */
  @NotNull(message = "oauth2.client.additional.claims.destination.required")
  AdditionalClaimDestinationType getDestination();

  void setDestination(AdditionalClaimDestinationType destination);


  /***
   * The optional required scope to be present in the access token
   */
  @Nullable
  @Size(max = 1024, message = "oauth2.client.additional.claims.required.scope.max.size")
  String getRequiredScope();
  /**
   * Unlike the other fields, the required scope may be null. When present, it is still limited to
   * 1024 characters.
   */
  void setRequiredScope(String requiredScope);


  /* Fluent withers follow */

  /***
   * Configurable claim name as declared in the JWT claims
   */
  default AdditionalClaim withDestinationClaim(String destinationClaim){
    // Withers set the field on this instance and return the same instance for chaining.
    setDestinationClaim(destinationClaim);
    return this;
  }

  /***
   * Source of the claim.
   */
  default AdditionalClaim withSource(AdditionalClaimSourceType source){
    setSource(source);
    return this;
  }

  /***
   * Path to retrieve the claim from the source
   */
  default AdditionalClaim withPath(String path){
    setPath(path);
    return this;
  }

  /***
   * Intended destination for the claim.
   * Currently we only support id-tokens
   */
  default AdditionalClaim withDestination(AdditionalClaimDestinationType destination){
    setDestination(destination);
    return this;
  }

  /***
   * The optional required scope to be present in the access token
   */
  default AdditionalClaim withSource(String requiredScope){
    setRequiredScope(requiredScope);
    return this;
  }

}
