/*
 * The response body for a status query: a list of per-provider status records serialized under
 * "idp_details" and tagged with a vendor media type. Equality and hashing combine the inherited
 * AbstractMediaType state with the list, so two bodies match only when both parts match.
 */
package com.vmware.vidm.federation.broker;

import com.fasterxml.jackson.annotation.JsonIgnoreProperties;
import com.fasterxml.jackson.annotation.JsonProperty;
import com.vmware.vidm.common.media.AbstractMediaType;

import io.swagger.v3.oas.annotations.media.Schema;

import java.util.List;
import java.util.Objects;

@Schema(description = "Represents a list of identity providers status")
@JsonIgnoreProperties(ignoreUnknown = true)
public class BrokerIdentityProviderStatusMedia extends AbstractMediaType {

  /**
   * Content type string that identifies this body in requests and responses.
   */
  public static final String MEDIA_TYPE =
      "application/vnd.vmware.vidm.federation.broker.identity.providers.status+json";

  @JsonProperty("idp_details")
  private List<BrokerIdentityProviderStatus> identityProvidersStatus;

  /**
   * The no-argument constructor is private, so application code must supply the list while Jackson
   * can still build an empty instance and fill it through the setter.
   */
  private BrokerIdentityProviderStatusMedia() {

  }

  public BrokerIdentityProviderStatusMedia(List<BrokerIdentityProviderStatus> identityProvidersStatus) {
    this.identityProvidersStatus = identityProvidersStatus;
  }

  public List<BrokerIdentityProviderStatus> getIdentityProvidersStatus() {
    return identityProvidersStatus;
  }

  public void setIdentityProvidersStatus(List<BrokerIdentityProviderStatus> identityProvidersStatus) {
    this.identityProvidersStatus = identityProvidersStatus;
  }

  @Override
  public boolean equals(Object o) {
    if (this == o) {
      return true;
    }
    // The getClass comparison makes an instance of a subclass never equal to this class, even with
    // the same list.
    if (o == null || getClass() != o.getClass()) {
      return false;
    }
    // The inherited media-type state must match before the lists are compared.
    if (!super.equals(o)) {
      return false;
    }
    BrokerIdentityProviderStatusMedia that = (BrokerIdentityProviderStatusMedia) o;
    return Objects.equals(identityProvidersStatus, that.identityProvidersStatus);
  }

  @Override
  public int hashCode() {
    int result = super.hashCode();
    // Standard 31-multiplier combination; a null list hashes as 0 via Objects.hashCode.
    result = 31 * result + Objects.hashCode(identityProvidersStatus);
    return result;
  }

  @Override
  public String toString() {
    return "BrokerIdentityProviderStatusMedia{"
        + "identityProvidersStatus=" + identityProvidersStatus
        + '}';
  }
}
