/*
 * Holds an operation's result as a JAX-RS Response.Status and an optional description. It exposes
 * the status as a numeric code through getCode and setCode.
 */
package com.vmware.vidm.usergroup.sync.bulk;

import com.fasterxml.jackson.annotation.JsonIgnoreProperties;

import io.swagger.v3.oas.annotations.media.Schema;

import jakarta.ws.rs.core.Response;

@JsonIgnoreProperties(ignoreUnknown = true)
@Schema(description = "Represents the status of an operation.")
public class SyncStatus {

    /**
     * Stored as the enum, so only codes defined by Response.Status can be held.
     */
    private Response.Status code;
    private String description;

    @SuppressWarnings("unused")
    private SyncStatus() {
    }

    public SyncStatus(Response.Status code) {
        this(code, null);
    }

    public SyncStatus(Response.Status code, String description) {
        this.code = code;
        this.description = description;
    }

    @Schema(description = "The http code for the response. This field is mandatory.",
            requiredMode = Schema.RequiredMode.REQUIRED)
    public int getCode() {
        // Converts the enum to its number; for example, Response.Status.NOT_FOUND gives 404. If
        // code is null, this throws NullPointerException.
        return code.getStatusCode();
    }

    public void setCode(int code) {
        // fromStatusCode returns null for a number with no enum constant, such as 299, and getCode
        // then throws NullPointerException.
        this.code = Response.Status.fromStatusCode(code);
    }

    @Schema(description = "This field is mandatory in case of an error (the code is 4xx or 5xx). " +
            " In case of a successful result this is optional. It should present a human readable " +
            " error message.")
    public String getDescription() {
        return description;
    }

}
