package com.vmware.vidm.usergroup.sync.bulk;

import com.fasterxml.jackson.annotation.JsonIgnoreProperties;

/**
 * Constants bind by name, so JSON must carry exactly POST, PUT or DELETE.
 */
@JsonIgnoreProperties(ignoreUnknown = true)
public enum HttpMethod {

    /**
     * "creates a new resources", the only difference with "put" is that idempotency is not insured
     */
    POST,
    /**
     * "creates a new resource or replaces a representation of the target resource with the request payload."
     */
    PUT,
    /**
     * "removes a resource"
     */
    DELETE

}
