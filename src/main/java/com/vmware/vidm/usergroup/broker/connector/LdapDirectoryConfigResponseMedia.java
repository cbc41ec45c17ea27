/*
 * Carries only the id of an LDAP directory configuration as a JSON response body. The id is
 * serialized under the name id and documented as read-only, and withId sets it and returns the
 * same object for chaining. Unknown properties are ignored when reading.
 */
package com.vmware.vidm.usergroup.broker.connector;

import com.fasterxml.jackson.annotation.JsonIgnoreProperties;
import com.fasterxml.jackson.annotation.JsonProperty;

import io.swagger.v3.oas.annotations.media.Schema;
import io.swagger.v3.oas.annotations.media.Schema.AccessMode;

import java.util.UUID;

@Schema(
    name = "LdapDirectoryConfigResponseMedia", 
    description = "Represents the response object for an LDAP directory configuration for a tenant"
)
@JsonIgnoreProperties(ignoreUnknown = true)
public class LdapDirectoryConfigResponseMedia {
    
    /**
     * Identifier for the media-type.
     */
    public static final String MEDIA_TYPE =
        "application/vnd.vmware.vidm.usergroup.ldapdirectoryconfig.response+json";

    /**
     * Null until set; nothing in this class checks or requires it.
     */
    private UUID id;

    @JsonProperty("id")
    @Schema(
        description = "Uniquely identifies the LDAP directory configuration", 
        example = "5e895ddb-c2ae-414a-9db3-a2d693ee0db1",
        accessMode = AccessMode.READ_ONLY)
    public UUID getId() {
        return id;
    }

    public void setId(UUID id) {
        this.id = id;
    }
    
    public LdapDirectoryConfigResponseMedia withId(UUID id) {
        this.setId(id);
        return this;
    }
}
