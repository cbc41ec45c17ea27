/*
 * SCIM attribute name constants: the core userName plus two fully qualified extension attributes
 * for domain and user principal name. The class cannot be instantiated.
 */
package com.vmware.vidm.accesscontrol.operations;

public class SCIMAttributeConstants {

    public static final String USERNAME = "userName";
    public static final String DOMAIN = "urn:scim:schemas:extension:workspace:1.0:domain";
    public static final String USER_PRINCIPAL_NAME = "urn:scim:schemas:extension:workspace:1.0:userPrincipalName";

    private SCIMAttributeConstants() {
        throw new IllegalStateException("Utility class");
    }
}
