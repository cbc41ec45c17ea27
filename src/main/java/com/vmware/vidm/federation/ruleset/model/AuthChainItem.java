/*
 * Marker type for the entries of an auth chain; Jackson reads each one through
 * AuthChainItemDeserializer, which picks the concrete class.
 */
package com.vmware.vidm.federation.ruleset.model;

import com.fasterxml.jackson.annotation.JsonIgnoreProperties;
import com.fasterxml.jackson.databind.annotation.JsonDeserialize;

@JsonIgnoreProperties(ignoreUnknown = true)
@JsonDeserialize(using = AuthChainItemDeserializer.class)
public interface AuthChainItem {

}
