/*
 * Carries the inputs of a password change: a directory configuration, a username, a domain name,
 * and the old and new passwords. Each field is a plain mutable property with a getter and setter.
 * The with* methods call those same setters and return this, so a caller can build an instance in
 * one chained expression. Jakarta Bean Validation annotations declare the rules, but they take
 * effect only when a validator is run on the object. Any failure then reports one of the message
 * keys declared as constants at the top of the class.
 */
package com.vmware.vidm.dirsynclib.userpassword;

import com.vmware.vidm.common.validations.AllowedCharConstraint;
import com.vmware.vidm.common.validations.DomainConstraint;
import com.vmware.vidm.dirsynclib.model.directoryconfig.AbstractDirectoryConfiguration;

import jakarta.validation.Valid;
import jakarta.validation.constraints.NotBlank;
import jakarta.validation.constraints.NotNull;

//Currently this class acts as a DTO for user password
public class UserPasswordInfo {

    /**
     * Dotted message keys; each is passed as the message of one constraint below, so a validation
     * failure on that field reports this key as its message.
     */
    public static final String MSG_DIRECTORY_CONFIG_REQUIRED =
            "dirsynclib.directory.config.required";
    public static final String MSG_USERNAME_REQUIRED =
            "dirsynclib.username.required";
    public static final String MSG_USERNAME_INVALID =
            "dirsynclib.username.invalid";
    public static final String MSG_OLD_PASSWORD_REQUIRED =
            "dirsynclib.old.password.required";
    public static final String MSG_NEW_PASSWORD_REQUIRED =
            "dirsynclib.new.password.required";
    public static final String MSG_DOMAIN_NAME_INVALID =
            "dirsynclib.domain.name.invalid";

    @Valid
    @NotNull(message = MSG_DIRECTORY_CONFIG_REQUIRED)
    private AbstractDirectoryConfiguration directoryConfig;

    @NotBlank(message = MSG_USERNAME_REQUIRED)
    @AllowedCharConstraint(max = 150, allowedCharPattern = "\\p{L}0-9\\-_.@'()`", message = MSG_USERNAME_INVALID)
    private String username;

    @DomainConstraint(message = MSG_DOMAIN_NAME_INVALID)
    private String domainName;

    /**
     * Both passwords need only be non-blank; no constraint here compares old with new or restricts
     * their characters.
     */
    @NotBlank(message = MSG_OLD_PASSWORD_REQUIRED)
    private String oldPassword;

    @NotBlank(message = MSG_NEW_PASSWORD_REQUIRED)
    private String newPassword;

    public AbstractDirectoryConfiguration getDirectoryConfig() {
        return directoryConfig;
    }
    
    public void setDirectoryConfig(AbstractDirectoryConfiguration directoryConfig) {
        this.directoryConfig = directoryConfig;
    }

    /**
     * Set the username, required for changing the password.
     */
    public void setUsername(String username) {
        this.username = username;
    }

    /**
     * Get the username for password change.
     */
    public String getUsername() {
        return username;
    }

    /**
     * Set the domain name, required for changing password of ad users.
     */
    public void setDomainName(String domainName) {
        this.domainName = domainName;
    }

    /**
     * Get the domain name, required for changing password of ad users.
     */
    public String getDomainName() {
        return domainName;
    }

    /**
     * Set the old password.
     */
    public void setOldPassword(String oldPassword) {
        this.oldPassword = oldPassword;
    }

    /**
     * Get the old password.
     */
    public String getOldPassword() {
        return oldPassword;
    }

    /**
     * Set the new password.
     */
    public void setNewPassword(String newPassword) {
        this.newPassword = newPassword;
    }

    /**
     * get the new password.
     */
    public String getNewPassword() {
        return newPassword;
    }

    /**
     * Each with* method delegates to its setter and returns this, e.g. new
     * UserPasswordInfo().withUsername(u).withOldPassword(o) sets two fields and yields the same
     * instance.
     */
    public UserPasswordInfo withDirectoryConfig(final AbstractDirectoryConfiguration directoryConfig) {
        setDirectoryConfig(directoryConfig);
        return this;
    }

    public UserPasswordInfo withUsername(final String username) {
        setUsername(username);
        return this;
    }

    public UserPasswordInfo withDomainName(final String domainName) {
        setDomainName(domainName);
        return this;
    }

    public UserPasswordInfo withOldPassword(final String oldPassword) {
        setOldPassword(oldPassword);
        return this;
    }

    public UserPasswordInfo withNewPassword(final String newPassword) {
        setNewPassword(newPassword);
        return this;
    }

}
