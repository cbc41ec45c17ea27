/*
 * Lists OrgNetwork entries; all list behaviour comes from AbstractListingMedia, with the element
 * type fixed to OrgNetwork.
 */
package com.vmware.horizon.restapi.manager.media.orgnetwork;

import com.fasterxml.jackson.annotation.JsonIgnoreProperties;
import com.vmware.vidm.common.media.AbstractListingMedia;

/**
 * The list of a tenant's org networks ("application/vnd.vmware.horizon.manager.orgnetwork.list+json").
 */
@JsonIgnoreProperties(ignoreUnknown = true)
public class OrgNetworks extends AbstractListingMedia<OrgNetwork> {

    /**
     * Built from the base's shared prefix and JSON suffix.
     */
    public static final String MEDIA_TYPE = MEDIA_TYPE_NAME_BASE + "orgnetwork.list" + SERIALIZATION_FORMAT_JSON;
}
