/*
 * Holds SCIM attribute names used when building requests and filters, plus two fixed lists of
 * those names. The class cannot be instantiated.
 */
package com.vmware.vidm.accesscontrol.operations.usergroup;

import java.util.List;

public class ScimConstants {

    public static final String SCIM_EMAILS_ATTRIBUTE = "emails";
    public static final String SCIM_ROLE_ATTRIBUTE = "roles";
    public static final String SCIM_ACTIVE_ATTRIBUTE = "active";
    public static final String SCIM_ID_ATTRIBUTE = "id";
    public static final String SCIM_USERNAME_ATTTRIBUTE = "userName";
    /**
     * Immutable list of five names in this order; callers must copy it before adding entries.
     */
    public static final List<String> SCIM_USER_ATTRIBUTES = List.of(SCIM_EMAILS_ATTRIBUTE, SCIM_ROLE_ATTRIBUTE, SCIM_ACTIVE_ATTRIBUTE, SCIM_ID_ATTRIBUTE, SCIM_USERNAME_ATTTRIBUTE);
    public static final String SCIM_NAME_ATTRIBUTE = "name";
    public static final String SCIM_META_ATTRIBUTE = "meta";

    /**
     * Immutable two-entry list of name and meta.
     */
    public static final List<String> SCIM_USER_ID_TOKEN_ATTRIBUTES = List.of(SCIM_NAME_ATTRIBUTE,SCIM_META_ATTRIBUTE);

    /**
     * Throwing here also blocks instantiation through reflection.
     */
    private ScimConstants(){
        throw new IllegalStateException("Utility class");
    }
}
