package com.vmware.vidm.common.auth.model;

import com.fasterxml.jackson.annotation.JsonIgnoreProperties;

import java.util.List;
import java.util.Set;

/**
 * One entry of the "authorization_details" claim of an access token from the platform identity service: a type,
 * the roles granted and the resources (e.g. "tenant:ACME") they apply to.
 */
@JsonIgnoreProperties(ignoreUnknown = true)
public class VspIsAccessTokenAuthorizationDetails {

    private String type;
    private Set<String> roles;
    private List<String> resources;

    public String getType() {
        return type;
    }

    public void setType(String type) {
        this.type = type;
    }

    public Set<String> getRoles() {
        return roles;
    }

    public void setRoles(Set<String> roles) {
        this.roles = roles;
    }

    public List<String> getResources() {
        return resources;
    }

    public void setResources(List<String> resources) {
        this.resources = resources;
    }
}
