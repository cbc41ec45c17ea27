/*
 * Holds the string keys used in user attribute maps and by UserIdentifierFormat. The private
 * constructor means the class only carries constants.
 */
package com.vmware.vidm.federation.user;

import java.util.Collections;
import java.util.Set;

public class UserAttributeName {
    public static final String USERNAME = "userName";
    public static final String ID = "id";
    public static final String LAST_NAME = "lastName";
    public static final String FIRST_NAME = "firstName";
    public static final String EMAIL = "email";
    public static final String USER_PRINCIPAL_NAME = "userPrincipalName";
    public static final String DOMAIN = "domain";
    /**
     * The keys differ in casing (ExternalId, employeeID, UDID), and map lookups are
     * case-sensitive, so reuse these constants rather than retyping the strings.
     */
    public static final String EXTERNAL_ID = "ExternalId";
    public static final String EMPLOYEE_ID = "employeeID";
    public static final String USER_ROW_ID = "userRowId";
    public static final String PRE_HIRE = "prehire";
    public static final String WORKSPACE_ID = "UDID";
    public static final String USER_ID = "userId";
    public static final String LOGIN_RISK_LEVEL = "LoginRiskLevel";

    /**
     * Immutable one-element set whose only member is the WORKSPACE_ID key.
     */
    public static final Set<String> PASS_THROUGH_ATTRIBUTES = Collections.singleton(WORKSPACE_ID);
    
    public static final String GROUPS = "groups";
    public static final String ACTIVE = "active";
    
    private UserAttributeName() {
    }
}
