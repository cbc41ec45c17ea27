package com.vmware.vidm.dirsynclib.datastore.model.ldap;

/**
 * Credentials to bind to the directory with: a user name (DN or UPN), its password and, where
 * known, the domain the user belongs to.
 */
public class AuthCredential {

    private final String username;

    private final String password;

    private final String domainName;

    public AuthCredential(String username, String password, String domainName) {
        this.username = username;
        this.password = password;
        this.domainName = domainName;
    }

    public String getUsername() {
        return username;
    }

    public String getPassword() {
        return password;
    }

    public String getDomainName() {
        return domainName;
    }

    /**
     * The password is left out.
     */
    @Override
    public String toString() {
        return "AuthCredential{username=" + username + ", domainName=" + domainName + "}";
    }
}
