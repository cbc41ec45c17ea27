/*
 * Holds attribute-name constants; SaasUserOperations maps the first five to SCIM names such as
 * givenName or employeeNumber and leaves INTERNAL_USER_ID unmapped.
 */
package com.vmware.vidm.auth.common.user;

/**
 * Constant attribute name values used in SaaS and IDM.
 */
public class IdmAttributeNames {

    public static final String ATTRIBUTE_EMPLOYEE_ID = "employeeID";
    public static final String ATTRIBUTE_LAST_NAME = "lastName";
    public static final String ATTRIBUTE_EXTERNAL_ID = "ExternalId";
    public static final String ATTRIBUTE_FIRST_NAME = "firstName";
    public static final String ATTRIBUTE_PHONE = "phone";
    public static final String INTERNAL_USER_ID = "urn:ietf:params:scim:schemas:extension:ws1b:services:access:2.0:User:internalUserId";

    /**
     * The private constructor keeps this constants holder from being instantiated.
     */
    private IdmAttributeNames() {
    }
}
