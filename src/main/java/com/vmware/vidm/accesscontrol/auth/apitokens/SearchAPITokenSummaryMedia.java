/*
 * One row of a token search result: the APITokensMedia fields plus a principal name and status, a
 * role list, and user and client identifiers. Jackson binds all five additions as private fields
 * under snake_case names, and equals and hashCode cover them alongside the parent state.
 */
package com.vmware.vidm.accesscontrol.auth.apitokens;

import com.fasterxml.jackson.annotation.JsonProperty;
import com.vmware.vidm.accesscontrol.model.Role;

import io.swagger.v3.oas.annotations.media.Schema;

import java.util.List;
import java.util.Objects;

@Schema(description = "Response media class for API Tokens search.")
public class SearchAPITokenSummaryMedia extends APITokensMedia {
    public static final String MEDIA_TYPE_NAME = "application/vnd.vmware.vidm.api-tokens.search.summary+json";

    @JsonProperty("principal_name")
    private String principalName;

    @JsonProperty("principal_status")
    private String principalStatus;

    /**
     * The setter keeps the caller's list reference and the getter hands it back, so later changes
     * to that list show up in this object and in its hash.
     */
    @JsonProperty("roles")
    private List<Role> roles;

    @JsonProperty("user_id")
    private String userId;

    @JsonProperty("client_uuid")
    private String clientUUID;

    public String getPrincipalName() {
        return principalName;
    }

    public void setPrincipalName(String principalName) {
        this.principalName = principalName;
    }

    public String getPrincipalStatus() {
        return principalStatus;
    }

    public void setPrincipalStatus(String principalStatus) {
        this.principalStatus = principalStatus;
    }

    public List<Role> getRoles() {
        return roles;
    }

    public void setRoles(List<Role> roles) {
        this.roles = roles;
    }

    public String getUserId() {
        return userId;
    }

    public void setUserId(String userId) {
        this.userId = userId;
    }

    public String getClientUUID() {
        return clientUUID;
    }

    public void setClientUUID(String clientUUID) {
        this.clientUUID = clientUUID;
    }

    /**
     * roles is compared with List.equals, so the same roles in a different order make two
     * summaries unequal.
     */
    @Override
    public boolean equals(Object o) {
        if (o == null || getClass() != o.getClass()) {
            return false;
        }
        if (!super.equals(o)) {
            return false;
        }
        SearchAPITokenSummaryMedia that = (SearchAPITokenSummaryMedia) o;
        return Objects.equals(principalName, that.principalName) && Objects.equals(principalStatus,
                that.principalStatus) && Objects.equals(roles, that.roles) && Objects.equals(userId,
                that.userId) && Objects.equals(clientUUID, that.clientUUID);
    }

    /**
     * Covers the same five fields as equals plus the parent hash, so equal summaries have equal
     * hashes.
     */
    @Override
    public int hashCode() {
        return Objects.hash(super.hashCode(), principalName, principalStatus, roles, userId, clientUUID);
    }
}
