/*
 * Holds the outcome of one association operation: a numeric status code, a message key and reason
 * text, the method used, and four lists of UUIDs for users, groups, clients and resources. Jackson
 * reads and writes it through the getter and setter pairs, and the Schema annotations on the
 * getters describe each property in the generated OpenAPI document. Nothing is checked or
 * computed: each setter stores its argument as given and each getter returns it.
 */
package com.vmware.vidm.accesscontrol;

import com.fasterxml.jackson.annotation.JsonIgnoreProperties;

import io.swagger.v3.oas.annotations.media.Schema;

import java.util.List;
import java.util.UUID;

/**
 * Unknown JSON properties are ignored on read. Unlike the request type, the lists here stay null
 * until set.
 */
@JsonIgnoreProperties(ignoreUnknown = true)
@Schema(name = "AssociationOperationResponse", description = "Result of association operation by response code")
public class AssociationOperationResponseTO {

    /**
     * The http status code as a number, also one that Response.Status has no constant for.
     */
    private int code;
    /**
     * Both reason fields stay null until set; no code here ties either one to the value of code.
     */
    private String reasonKey;
    private String reason;
    /**
     * Null until set, in which case the serialized response carries no method.
     */
    private AssociationMethodTO associationMethod;
    private List<UUID> users;
    private List<UUID> groups;
    private List<UUID> clients;
    private List<UUID> resources;

    @Schema(description = "List of Users by UUID's",
            example = "[\"d24afa39-05a1-433f-8aa9-ad41c9a3d394\", \"a1b2c3d4-05a1-433f-8aa9-ad41c9a3d394\"]")
    public List<UUID> getUsers() {
        return users;
    }

    /**
     * Stores the caller's list itself, not a copy, so later changes to that list show through
     * getUsers; the other three list setters behave the same way.
     */
    public void setUsers(List<UUID> users) {
        this.users = users;
    }

    @Schema(description = "List of Groups by UUID's",
            example = "[\"d24afa39-05a1-433f-8aa9-ad41c9a3d394\", \"a1b2c3d4-05a1-433f-8aa9-ad41c9a3d394\"]")
    public List<UUID> getGroups() {
        return groups;
    }

    public void setGroups(List<UUID> groups) {
        this.groups = groups;
    }

    @Schema(description = "List of OAuth2 Clients by UUID's",
            example = "[\"d24afa39-05a1-433f-8aa9-ad41c9a3d394\", \"a1b2c3d4-05a1-433f-8aa9-ad41c9a3d394\"]")
    public List<UUID> getClients() {
        return clients;
    }

    public void setClients(List<UUID> clients) {
        this.clients = clients;
    }

    @Schema(description = "List of Resources UUID's",
            example = "[\"d24afa39-05a1-433f-8aa9-ad41c9a3d394\", \"a1b2c3d4-05a1-433f-8aa9-ad41c9a3d394\"]")
    public List<UUID> getResources() {
        return resources;
    }

    public void setResources(List<UUID> resources) {
        this.resources = resources;
    }

    @Schema(description = "The http code for the association operations")
    public int getCode() {
        // Returns 0 if setCode was never called, since an int field defaults to zero.
        return code;
    }

    public void setCode(int code) {
        this.code = code;
    }


    @Schema(description = "The message code of response message. ")
    public String getReasonKey() {
        return reasonKey;
    }

    public void setReasonKey(String reasonKey) {
        this.reasonKey = reasonKey;
    }

    /**
     * The rule stated below is documentation only, because setReason accepts null whatever the
     * code is.
     */
    @Schema(description = "Reason for the errors. This field is mandatory in case of an error (the code is 4xx or 5xx)")
    public String getReason() {
        return reason;
    }

    public void setReason(String reason) {
        this.reason = reason;
    }


    @Schema (description = "Association method used in the request", example = "\"POST\"", allowableValues = "\"POST,DELETE\"")
    public AssociationMethodTO getAssociationMethod() {
        return associationMethod;
    }

    public void setAssociationMethod(AssociationMethodTO associationMethod) {
        this.associationMethod = associationMethod;
    }
}
