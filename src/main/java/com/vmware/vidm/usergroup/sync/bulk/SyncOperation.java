/*
 * The common base for bulk sync request and response operations. It holds the HTTP method,
 * serialized as "method", and a "type" string.
 */
package com.vmware.vidm.usergroup.sync.bulk;

import com.fasterxml.jackson.annotation.JsonIgnoreProperties;
import com.fasterxml.jackson.annotation.JsonProperty;

import io.swagger.v3.oas.annotations.media.Schema;

@JsonIgnoreProperties(ignoreUnknown = true)
@Schema(description = "Base class for all operations")
public abstract class SyncOperation {

    /**
     * Has no getter or setter in this class and is reached only through Jackson's field binding.
     */
    @JsonProperty("type")
    private String type;

    @JsonProperty("method")
    private HttpMethod httpMethod;

    /**
     * Package-private; it leaves the method null so that the no-argument constructors Jackson uses
     * in subclasses can chain to it.
     */
    @SuppressWarnings("unused")
    SyncOperation() {
    }

    public SyncOperation(HttpMethod httpMethod) {
        this.httpMethod = httpMethod;
    }

    @Schema(description = "operation to be performed",
            allowableValues = "POST,PUT,DELETE",
            requiredMode = Schema.RequiredMode.REQUIRED)
    public HttpMethod getHttpMethod() {
        return httpMethod;
    }


}
