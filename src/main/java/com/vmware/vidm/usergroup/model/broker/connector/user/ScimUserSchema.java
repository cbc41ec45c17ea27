/*
 * Lists SCIM core 2.0 User attribute URNs for the user name, given name and emails. Both getUrn
 * and toString return the URN, while name() still gives the constant's name.
 */
package com.vmware.vidm.usergroup.model.broker.connector.user;

public enum ScimUserSchema {
    SCIM_USER_NAME_SCHEMA("urn:ietf:params:scim:schemas:core:2.0:User:userName"),
    SCIM_GIVEN_NAME_SCHEMA("urn:ietf:params:scim:schemas:core:2.0:User:name.givenName"),
    SCIM_EMAIL_SCHEMA("urn:ietf:params:scim:schemas:core:2.0:User:emails");

    private final String urn;

    ScimUserSchema (String urn) {
        this.urn = urn;
    }

    public String getUrn() {
        return this.urn;
    }

    @Override
    public String toString() {
        return urn;
    }
}
