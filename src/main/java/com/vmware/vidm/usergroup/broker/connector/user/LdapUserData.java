/*
 * Describes one directory user as a serializable bean that Jackson binds from JSON, skipping
 * unknown properties, and that Bean Validation checks. The three identity strings must be
 * non-empty, and each reports its own message key. Mail and the two flags carry no constraint.
 */
package com.vmware.vidm.usergroup.broker.connector.user;

import com.fasterxml.jackson.annotation.JsonIgnoreProperties;

import io.swagger.v3.oas.annotations.media.Schema;

import jakarta.validation.constraints.NotEmpty;

import java.io.Serializable;

/**
 * This class represents information contained in user.
 *
 */
@Schema(name = "LdapUserData", description = "Represents an ldap user data")
@JsonIgnoreProperties(ignoreUnknown = true)
public class LdapUserData implements Serializable {

    public static final String USER_ID_REQUIRED = "user.id.required";
    public static final String USER_NAME_REQUIRED = "user.name.required";
    public static final String DISTINGUISHED_NAME_REQUIRED = "distinguished.name.required";

    @Schema(description = "The external unique identifier of the user",
            example = "2d825955-c4bc-4ea0-8c79-d1a0ed9a9de6")
    @NotEmpty(message = USER_ID_REQUIRED)
    private String userId;

    @Schema(description = "Full user name (first name and last name)",
            example = "John Doe")
    @NotEmpty(message = USER_NAME_REQUIRED)
    private String user;

    @Schema(description = "Distinguished name of the user",
            example = "CN=Administrator,CN=Users,DC=corp,DC=example",
            requiredMode = Schema.RequiredMode.REQUIRED)
    @NotEmpty(message = DISTINGUISHED_NAME_REQUIRED)
    private String userDn;

    @Schema(description = "Email address of the user",
            example = "test@mydomain.com")
    private String mail;

    /**
     * Primitive, so a value absent from JSON leaves it false even though the schema lists it as
     * required; the same holds for isSelected.
     */
    @Schema(description = "Checks if the user is admin or not",
            requiredMode = Schema.RequiredMode.REQUIRED)
    private boolean isAdmin;

    @Schema(description = "Checks if the user is selected or not",
            requiredMode = Schema.RequiredMode.REQUIRED)
    private boolean isSelected;

    public String getUserId() {
        return userId;
    }

    public void setUserId(String userId) {
        this.userId = userId;
    }

    public String getUser() {
        return user;
    }

    public void setUser(String user) {
        this.user = user;
    }

    public String getUserDn() {
        return userDn;
    }

    public void setUserDn(String userDn) {
        this.userDn = userDn;
    }

    public String getMail() {
        return mail;
    }

    public void setMail(String mail) {
        this.mail = mail;
    }

    /**
     * The accessors drop the field's "is" prefix, so under JavaBean naming the property is
     * "admin", not "isAdmin"; isSelected/setSelected likewise give "selected".
     */
    public boolean isAdmin() {
        return isAdmin;
    }

    public void setAdmin(boolean admin) {
        isAdmin = admin;
    }

    public boolean isSelected() {
        return isSelected;
    }

    public void setSelected(boolean selected) {
        isSelected = selected;
    }

}
