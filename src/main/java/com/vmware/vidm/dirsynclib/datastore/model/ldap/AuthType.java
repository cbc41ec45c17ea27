/*
 * Names the JNDI bind mechanisms; each constant's name equals its value, so name() and getValue()
 * agree.
 */
package com.vmware.vidm.dirsynclib.datastore.model.ldap;

/**
 * JNDI authentication mechanisms (values of Context.SECURITY_AUTHENTICATION).
 */
public enum AuthType {
    simple("simple"),
    GSSAPI("GSSAPI");

    private final String value;

    AuthType(String value) {
        this.value = value;
    }

    public String getValue() {
        return value;
    }
}
