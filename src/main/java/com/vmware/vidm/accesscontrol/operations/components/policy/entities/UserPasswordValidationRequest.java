/*
 * Carries the inputs of a password check as a mutable media-type body. It is filled either by the
 * four-argument constructor or field by field through setters after the no-argument one.
 */
package com.vmware.vidm.accesscontrol.operations.components.policy.entities;

import com.vmware.vidm.common.media.AbstractMediaType;

/**
 * Request of a user password check: user name, domain, password and the caller's IP address.
 */
public class UserPasswordValidationRequest extends AbstractMediaType {

    /**
     * The media type under which this body is sent and read.
     */
    public static final String MEDIA_TYPE_NAME = "application/vnd.vmware.horizon.manager.user.password.auth.request+json";

    private String username;
    private String domain;
    /**
     * Held as plain text for the life of the object, and getPassword returns it unchanged.
     */
    private String password;
    private String ipAddress;

    /**
     * Leaves all four fields null until the setters run.
     */
    public UserPasswordValidationRequest() {
    }

    public UserPasswordValidationRequest(String username, String domain, String password, String ipAddress) {
        this.username = username;
        this.domain = domain;
        this.password = password;
        this.ipAddress = ipAddress;
    }

    public String getUsername() {
        return username;
    }

    public void setUsername(String username) {
        this.username = username;
    }

    public String getDomain() {
        return domain;
    }

    public void setDomain(String domain) {
        this.domain = domain;
    }

    public String getPassword() {
        return password;
    }

    public void setPassword(String password) {
        this.password = password;
    }

    public String getIpAddress() {
        return ipAddress;
    }

    public void setIpAddress(String ipAddress) {
        this.ipAddress = ipAddress;
    }

    /**
     * Leaves the password out.
     */
    @Override
    public String toString() {
        // A null field prints as the text null inside the quotes, for example username='null'.
        return "UserPasswordValidationRequest{username='" + username + "', domain='" + domain + "', ipAddress='" + ipAddress + "'}";
    }
}
