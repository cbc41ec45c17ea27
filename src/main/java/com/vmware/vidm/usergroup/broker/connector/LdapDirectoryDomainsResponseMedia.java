/*
 * Wraps the domain names of an LDAP directory as a JSON response body, ignoring unknown properties
 * when read.
 */
package com.vmware.vidm.usergroup.broker.connector;

import com.fasterxml.jackson.annotation.JsonIgnoreProperties;

import io.swagger.v3.oas.annotations.media.Schema;

import java.util.List;

@Schema(description = "Represents an LDAP directory's domains.")
@JsonIgnoreProperties(ignoreUnknown = true)
public class LdapDirectoryDomainsResponseMedia {
    

    /**
     * Identifier for the media-type.
     */
    public static final String MEDIA_TYPE = "application/vnd.vmware.vidm.usergroup.ldap.directory.domains.response+json";

    /**
     * Package-private; the getter and setter hand over the same list reference without copying, so
     * later changes to that list show through.
     */
    List<String> domains;

    public List<String> getDomains() {
        return domains;
    }

    public void setDomains(List<String> domains) {
        this.domains = domains;
    }

    public LdapDirectoryDomainsResponseMedia withDomains(List<String> domains) {
        this.setDomains(domains);
        return this;
    }
}
