package com.vmware.vidm.usergroup.model.broker.connector;

/**
 * Credentials of a directory user, used to authenticate against Active Directory. The domain is
 * optional: when blank, the user identifier may carry it as user@domain.
 */
public class ActiveDirectoryCredentials {

    private String userIdentifier;
    private String password;
    private String domain;

    public String getUserIdentifier() {
        return userIdentifier;
    }

    public void setUserIdentifier(String userIdentifier) {
        this.userIdentifier = userIdentifier;
    }

    public String getPassword() {
        return password;
    }

    public void setPassword(String password) {
        this.password = password;
    }

    public String getDomain() {
        return domain;
    }

    public void setDomain(String domain) {
        this.domain = domain;
    }

    /**
     * The password is left out.
     */
    @Override
    public String toString() {
        return "ActiveDirectoryCredentials{"
                + "userIdentifier='" + userIdentifier + '\''
                + ", domain='" + domain + '\''
                + '}';
    }
}
