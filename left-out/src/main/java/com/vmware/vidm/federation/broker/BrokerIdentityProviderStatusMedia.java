/*
 * Wraps a list of per-identity-provider status entries as one media type, which Jackson writes and
 * reads under the JSON key idp_details, ignoring unknown keys on read. The private no-argument
 * constructor leaves the list null for Jackson to fill, while callers pass the list through the
 * public constructor.
 */
package com.vmware.vidm.federation.broker;

import com.fasterxml.jackson.annotation.JsonIgnoreProperties;
import com.fasterxml.jackson.annotation.JsonProperty;
import com.vmware.vidm.common.media.AbstractMediaType;

import io.swagger.v3.oas.annotations.media.Schema;

import java.util.List;

@Schema(description = "Represents a list of identity providers status")
@JsonIgnoreProperties(ignoreUnknown = true)
public class BrokerIdentityProviderStatusMedia extends AbstractMediaType {

    public static final String MEDIA_TYPE = "application/vnd.vmware.vidm.federation.broker.identity.providers.status+json";
    @JsonProperty("idp_details")
    private List<BrokerIdentityProviderStatus> identityProvidersStatus;

    private BrokerIdentityProviderStatusMedia(){

    }
    public BrokerIdentityProviderStatusMedia(List<BrokerIdentityProviderStatus> identityProvidersStatus){
        this.identityProvidersStatus = identityProvidersStatus;
    }

    public List<BrokerIdentityProviderStatus> getIdentityProvidersStatus() {
        return identityProvidersStatus;
    }

    public void setIdentityProvidersStatus(List<BrokerIdentityProviderStatus> identityProvidersStatus) {
        this.identityProvidersStatus = identityProvidersStatus;
    }

    /**
     * Both equals and hashCode only delegate to AbstractMediaType, so the status list is not
     * compared by any code in this class.
     */
    @Override
    public boolean equals(Object o) {
        return super.equals(o);
    }

    @Override
    public int hashCode() {
        return super.hashCode();
    }
}
