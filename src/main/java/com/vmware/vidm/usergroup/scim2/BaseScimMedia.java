/*
 * Documents the fields that every SCIM resource shares: id, external id, the meta block and the
 * set of schema URIs it declares.
 */
package com.vmware.vidm.usergroup.scim2;

import io.swagger.v3.oas.annotations.media.Schema;

import java.util.Set;

/**
 * Base SCIM 2 resource
 */
public interface BaseScimMedia {

    @Schema(description = "The unique identifier of the SCIM resource")
    String getId();

    @Schema(description = "The SCIM resource external identifier")
    String getExternalId();

    @Schema(description = "The meta information of the SCIM resource")
    MetaMedia getMeta();

    @Schema(description = "The SCIM resource schema URIs")
    Set<String> getSchemas();
}
