/*
 * Binds a SCIM search response whose Resources are users, ignoring unknown JSON fields.
 */
package com.vmware.vidm.accesscontrol.gateway.model;

import com.fasterxml.jackson.annotation.JsonIgnoreProperties;

@JsonIgnoreProperties(ignoreUnknown = true)
public class ScimUserSearchResult extends ScimSearchResult<ScimUserTO> {

}
