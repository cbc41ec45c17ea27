/*
 * Carries an Active Directory user's credentials as a JSON body with its own media type. Jackson
 * fills the three plain fields through the setters and skips unknown properties. The schema
 * annotations on the getters document each value and mark the password write-only.
 */
package com.vmware.vidm.usergroup.broker.connector;

import com.fasterxml.jackson.annotation.JsonIgnoreProperties;

import io.swagger.v3.oas.annotations.media.Schema;

@Schema(name = "ActiveDirectoryCredentialsMedia", description = "Represents the credentials of an Active Directory user")
@JsonIgnoreProperties(ignoreUnknown = true)
public class ActiveDirectoryCredentialsMedia {

    /**
     * Content type string that mappings can refer to for this body.
     */
    public static final String MEDIA_TYPE = "application/vnd.vmware.vidm.usergroup.active.directory.credentials+json";

    private String userIdentifier;
    private String password;
    /**
     * May stay null when userIdentifier already has the user@domain form, as its schema
     * description says.
     */
    private String domain;

    @Schema(description = "User identifier, either the user name or user@domain", example = "jdoe")
    public String getUserIdentifier() {
        return userIdentifier;
    }

    public void setUserIdentifier(String userIdentifier) {
        this.userIdentifier = userIdentifier;
    }

    @Schema(description = "Password of the user", accessMode = Schema.AccessMode.WRITE_ONLY)
    public String getPassword() {
        return password;
    }

    public void setPassword(String password) {
        this.password = password;
    }

    @Schema(description = "Domain of the user; optional when the user identifier carries it", example = "example.com")
    public String getDomain() {
        return domain;
    }

    public void setDomain(String domain) {
        this.domain = domain;
    }
}
