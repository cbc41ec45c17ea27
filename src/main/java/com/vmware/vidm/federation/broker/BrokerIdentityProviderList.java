/*
 * Lists summarized identity providers by binding AbstractListingMedia to
 * BrokerShortIdentityProviderMedia, adding only a MEDIA_TYPE constant that names this listing's
 * vendor JSON content type.
 */
package com.vmware.vidm.federation.broker;

import com.vmware.vidm.common.media.AbstractListingMedia;

import io.swagger.v3.oas.annotations.media.Schema;

@Schema(description = "Represents a summarised list of identity providers")
public class BrokerIdentityProviderList extends
        AbstractListingMedia<BrokerShortIdentityProviderMedia> {

    public static final String MEDIA_TYPE = "application/vnd.vmware.vidm.federation.broker.identityprovider.list+json";
}
