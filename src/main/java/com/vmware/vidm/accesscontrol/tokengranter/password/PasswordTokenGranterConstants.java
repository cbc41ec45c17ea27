/*
 * Shared constants for the password token granters, covering message keys, SCIM role and schema
 * names, default scopes and grant source labels. It also holds the username delimiter, a
 * directory-type to auth-type mapping and the domains treated as internal.
 */
package com.vmware.vidm.accesscontrol.tokengranter.password;

import com.google.common.collect.ImmutableMap;
import com.vmware.vidm.accesscontrol.model.Scope;

import java.util.Collections;
import java.util.List;
import java.util.Map;

public class PasswordTokenGranterConstants {

    public static final String USERNAME_PWD_MISSING = "username.or.password.missing";

    public static final String SCIM_ROLE_ADMIN = "Administrator";

    public static final String SCIM_WORKSPACE_INTERNAL_SCHEMA = "urn:scim:schemas:extension:workspace:internal:1.0";

    public static final String PRINCIPLE_TYPE_USER = "USER";

    /**
     * Immutable one-element list holding the internal workspace schema URN.
     */
    public static final List<String> SCIM_CUSTOM_SCHEMA_EXTN = Collections
            .singletonList(SCIM_WORKSPACE_INTERNAL_SCHEMA);

    /**
     * Immutable list of the user, email and profile scope names.
     */
    public static final List<String> DEFAULT_SCOPES = List.of(Scope.USER.toString(), Scope.EMAIL.toString(), Scope.PROFILE.toString());

    public static final String PASSWORD_GRANT_SOURCE_AUTHCONTROL = "authcontrol";

    public static final String PASSWORD_GRANT_SOURCE_FEDERATION = "federation";

    public static final String PASSWORD_GRANT_SOURCE_SAAS = "SAAS";

    /**
     * Joins username and upper-cased tenant into the token principal in
     * FederationPasswordTokenGranter.
     */
    public static final char USERNAME_DOMAIN_DELIMITER = '@';

    /**
     * Throws even when reached through reflection, so no instance can exist.
     */
    private PasswordTokenGranterConstants() {
        throw new IllegalStateException("Utility class");
    }

    /**
     * Immutable map from directory type to password auth type; get returns null for a directory
     * type that has no entry. Several directory types share ACC_PASSWORD_AUTH_TYPE_ID, and both
     * Active Directory variants map to EAS.
     */
    public static final Map<DirectoryType, AuthType> directoryTypeAuthTypeMape = ImmutableMap.<DirectoryType, AuthType>builder()
            .put(DirectoryType.LOCAL_DIRECTORY, AuthType.LOCAL_PASSWORD_AUTH_TYPE_ID)
            .put(DirectoryType.ACTIVE_DIRECTORY_LDAP, AuthType.EAS_PASSWORD_AUTH_TYPE_ID)
            .put(DirectoryType.ACTIVE_DIRECTORY_IWA, AuthType.EAS_PASSWORD_AUTH_TYPE_ID)
            .put(DirectoryType.JIT_DIRECTORY, AuthType.ACC_PASSWORD_AUTH_TYPE_ID)
            .put(DirectoryType.OTHER_DIRECTORY, AuthType.ACC_PASSWORD_AUTH_TYPE_ID)
            .put(DirectoryType.OPEN_LDAP, AuthType.ACC_PASSWORD_AUTH_TYPE_ID)
            .put(DirectoryType.CLOUD_DIRECTORY, AuthType.ACC_PASSWORD_AUTH_TYPE_ID)
            .build();

    public static final String VCS_DOMAIN = "VCS";
    public static final String WS1_SUPPORT_DOMAIN = "ws1-support";
    /**
     * Immutable list of the two domain names above.
     */
    public static final List<String> INTERNAL_DOMAINS = List.of(VCS_DOMAIN, WS1_SUPPORT_DOMAIN);

};
