/*
 * Holds string constants that build REST route templates under "/usergroup", plus tag names and
 * descriptions that group endpoints in API documentation. Each derived route is concatenated from
 * BASE_API, PATH_SEPARATOR and segment constants. Because every initializer is a constant
 * expression, the values are compile-time constants and can be used in annotation attributes.
 * Curly-brace segments are path-variable placeholders whose inner names must match the
 * parameter-name constants next to them. Some constants are full routes, while others are relative
 * suffixes or bare segments meant to be appended to a base route. The class cannot be
 * instantiated.
 */
package com.vmware.vidm.usergroup;

public class Paths {
	/**
	 * Tag name for the root group, separate from any route constant.
	 */
	public static final String TAG_ROOT = "root";

	/**
	 * Prefix shared by every composed route. Changing it moves all routes built by concatenation,
	 * but not the hand-written literals such as DIRECTORY_PATH and USERS_LOOKUP.
	 */
	public static final String BASE_API = "/usergroup";
	/**
	 * Bare segment with a leading dot, joined into SEARCH_API_PATH to give "/.search".
	 */
	public static final String SEARCH_TAG = ".search";
	public static final String PATH_SEPARATOR = "/";
	/**
	 * Placeholder written as a literal, so it stays "{id}" even if one of the "id" parameter-name
	 * constants is changed.
	 */
	public static final String ID_PATH = "{id}";

	/**
	 * Tag and description constants come in pairs: the short token names a documentation group,
	 * and the matching _DESC or _DESCRIPTION constant supplies its text.
	 */
	public static final String TAG_HEALTH = "health";
	public static final String TAG_HEALTH_DESCRIPTION = "Identity Broker API health endpoints";

	public static final String TAG_SCIM_2 = "scim2";
	public static final String TAG_SCIM_2_DESC = "Identity Broker API Endpoints for SCIM 2.0 operations";

	public static final String TAG_DIRECTORIES = "directories";
	public static final String TAG_DIRECTORIES_DESC =
		"Endpoints for managing directory configurations";

	public static final String TAG_SYNC_CLIENT = "sync-client";
	public static final String TAG_SYNC_CLIENT_DESC =
		"Endpoints for directory sync client operations";

	public static final String TAG_ADMINISTRATION = "administration";
	public static final String TAG_ADMINISTRATION_DESC =
		"Identity Broker API management endpoints";

	public static final String TAG_USERS = "users";
	public static final String TAG_USERS_DESC =
		"Endpoints for User SCIM operations based on the SCIM specification: https://www.rfc-editor.org/rfc/rfc7644";

	public static final String TAG_GROUPS = "groups";
	public static final String TAG_GROUPS_DESC =
		"Endpoints for Group SCIM operations based on the SCIM specification: https://www.rfc-editor.org/rfc/rfc7644";

	public static final String TAG_ME = "me";
	public static final String TAG_ME_DESC =
		"Endpoints for Me SCIM operations based on the SCIM specification: https://www.rfc-editor.org/rfc/rfc7644";

	/**
	 * Name of the security scheme, kept separate from the route and tag names.
	 */
	public static final String SECURITY_SCHEME_ADMIN = "admin";


	// ====================================================================================
	//           Health and state and diag
	// ====================================================================================
	public static final String HEALTH = "/usergroup/health";
	/**
	 * Relative suffix "/ready", with its own leading slash. Appending it to the HEALTH literal
	 * gives "/usergroup/health/ready". HEALTH is hand-written and equals BASE_API + "/health".
	 */
	public static final String READY = PATH_SEPARATOR + "ready";


	/**
	 * Capitalized segment names, matching the SCIM resource endpoint names Users and Groups. They
	 * differ from the lowercase DIRECTORY_USERS and DIRECTORY_GROUPS suffixes.
	 */
	public static final String GROUPS = "Groups";
	public static final String USERS = "Users";

	// Path segment for the /scim/v2/Me endpoint
	public static final String ME = "Me";

	//====================================================================================
	//                              Reports
	//====================================================================================
	public static final String REPORTS = "reports";

	//====================================================================================
	//            Sync client configuration specific definitions
	//====================================================================================
	public static final String TAG_SYNC_CLIENT_CONFIGURATIONS =
		"syncclientconfigurations";
	/**
	 * Evaluates to "/usergroup/syncclientconfigurations" and is the base for the
	 * single-configuration route below.
	 */
	public static final String SYNC_CLIENT_CONFIGURATIONS =
		BASE_API + PATH_SEPARATOR + TAG_SYNC_CLIENT_CONFIGURATIONS;

	/**
	 * Must match the name inside the braces of SYNC_CLIENT_CONFIGURATION, which evaluates to
	 * "/usergroup/syncclientconfigurations/{clientId}".
	 */
	public static final String TAG_CLIENT_ID_PATH_PARAM = "clientId";
	public static final String SYNC_CLIENT_CONFIGURATION =
		SYNC_CLIENT_CONFIGURATIONS + PATH_SEPARATOR + "{" + TAG_CLIENT_ID_PATH_PARAM + "}";

	//====================================================================================
	//                              SCIM API
	//====================================================================================
	public static final String SCIM2 = BASE_API + "/scim/v2";
	/**
	 * SCIM_ID_PARAM, PARAM_ID, ID, ID_PARAM and TASK_ID_PARAM all hold "id". Changing one renames
	 * the placeholder only in the templates built from that constant.
	 */
	public static final String SCIM_ID_PARAM = "id";
	public static final String SCIM2_GROUPS = SCIM2 + PATH_SEPARATOR + GROUPS;
	/**
	 * Evaluates to "/usergroup/scim/v2/Users". The Groups and Me routes are built the same way
	 * from SCIM2.
	 */
	public static final String SCIM2_USERS = SCIM2 + PATH_SEPARATOR + USERS;
	public static final String SCIM2_ME = SCIM2 + PATH_SEPARATOR + ME;

	//====================================================================================
	//                              Directories
	//====================================================================================
	public static final String DIRECTORIES = BASE_API + PATH_SEPARATOR + TAG_DIRECTORIES;

	/**
	 * Evaluates to "/usergroup/migration/v1/directories". It is spelled out piece by piece rather
	 * than derived from MIGRATION_BASE.
	 */
	public static final String MIGRATION_V1_DIRECTORIES =
		BASE_API + PATH_SEPARATOR + "migration" + PATH_SEPARATOR + "v1" + PATH_SEPARATOR + TAG_DIRECTORIES;

	public static final String PARAM_ID = "id";

	public static final String INTERNAL = "internal";
	/**
	 * Evaluates to "/usergroup/internal/directories".
	 */
	public static final String INTERNAL_DIRECTORIES =
		BASE_API + PATH_SEPARATOR + INTERNAL + PATH_SEPARATOR + TAG_DIRECTORIES;

	public static final String BROKER = "broker";
	public static final String BROKER_DIRECTORIES =
		BASE_API + PATH_SEPARATOR + BROKER + PATH_SEPARATOR + TAG_DIRECTORIES;
	/**
	 * Evaluates to "/usergroup/broker/directories/{id}" and is the base for
	 * BROKER_SYNC_CLIENT_CONFIGURATION.
	 */
	public static final String BROKER_DIRECTORY = BROKER_DIRECTORIES + PATH_SEPARATOR + ID_PATH;
	/**
	 * Evaluates to "/usergroup/broker/directories/{id}/sync-client". It reuses the TAG_SYNC_CLIENT
	 * token as a path segment, so renaming that tag also changes this route.
	 */
	public static final String BROKER_SYNC_CLIENT_CONFIGURATION =
		BROKER_DIRECTORY + PATH_SEPARATOR + TAG_SYNC_CLIENT;

	// tenant admin
	public static final String TAG_TENANT_LIFECYCLE = "tenantlifecycle";
	/**
	 * Evaluates to "/usergroup/tenantlifecycle". The tag token doubles as the path segment.
	 */
	public static final String TENANT_LIFECYCLE =
		BASE_API + PATH_SEPARATOR + TAG_TENANT_LIFECYCLE;

	// user attribute definitions
	public static final String TAG_USER_ATTRIBUTE_DEFINITIONS = "userattributedefinitions";
	/**
	 * Evaluates to "/usergroup/userattributedefinitions". The SYNC_BULK route that follows
	 * evaluates to "/usergroup/sync/bulk".
	 */
	public static final String USER_ATTRIBUTE_DEFINITIONS = BASE_API + PATH_SEPARATOR + TAG_USER_ATTRIBUTE_DEFINITIONS;

	// user/group bulk sync
	public static final String SYNC_BULK =	BASE_API + PATH_SEPARATOR + "sync" + PATH_SEPARATOR + "bulk";

	public static final String ID = "id";
	/**
	 * Relative fragment "directories/{id}". It has no leading slash and no "/usergroup" prefix, so
	 * whatever it is appended to must already end with a separator.
	 */
	public static final String DIRECTORY_ID_PATH = "directories" + PATH_SEPARATOR + "{" + ID + "}";

	//====================================================================================
	//                              Provisioning content here
	//====================================================================================
	public static final String TAG_PROVISIONING = "provisioning";
	public static final String PROVISIONING_CONFIG =
		BASE_API + PATH_SEPARATOR + TAG_PROVISIONING + PATH_SEPARATOR + "config";
	/**
	 * Evaluates to "/usergroup/provisioning/config/{id}". The reference to ID_PARAM, declared just
	 * below, is a qualified forward reference. It is legal and yields "id" because ID_PARAM is a
	 * compile-time constant that gets inlined.
	 */
	public static final String PROVISIONING_CONFIG_ID_PATH =
		PROVISIONING_CONFIG + PATH_SEPARATOR + "{" + Paths.ID_PARAM + "}";
	public static final String ID_PARAM = "id";

	public static final String AUDIT = "audit";
	public static final String TAG_AUDIT_REPORTS = "auditreports";
	/**
	 * Evaluates to "/usergroup/reports/audit". AUDIT is a bare segment and TAG_AUDIT_REPORTS is
	 * the documentation tag.
	 */
	public static final String AUDIT_REPORTS = BASE_API + PATH_SEPARATOR + REPORTS + PATH_SEPARATOR + AUDIT;

	/**
	 * Plain parameter-name tokens, not routes. Any placeholder or request parameter using them
	 * must spell the name identically.
	 */
	public static final String RESOURCE_TYPE = "resourceType";
	public static final String RESOURCE_ID = "resourceId";
	public static final String USER_RESOURCE_ID = "userResourceId";
	public static final String GROUP_RESOURCE_ID = "groupResourceId";
	public static final String STATES = "states";
	public static final String ERRORS = "errors";
	public static final String RESET = "reset";
	/**
	 * Evaluates to "/usergroup/provisioning/states/", with a trailing slash. That slash lets the
	 * ID route below append "{id}" without a separator.
	 */
	public static final String PROVISIONING_STATES =
		BASE_API + PATH_SEPARATOR + TAG_PROVISIONING + PATH_SEPARATOR + STATES + PATH_SEPARATOR;
	/**
	 * Evaluates to "/usergroup/provisioning/states/{id}", a worked result of the trailing slash on
	 * PROVISIONING_STATES.
	 */
	public static final String PROVISIONING_STATES_ID_PATH =
		PROVISIONING_STATES + "{" + ID_PARAM + "}";
	/**
	 * Evaluates to "/usergroup/provisioning/errors", with no trailing slash. Appending
	 * PROVISIONING_ERRORS_RESET_PATH gives "/usergroup/provisioning/errors/reset".
	 */
	public static final String PROVISIONING_ERRORS_PATH =
		BASE_API + PATH_SEPARATOR + TAG_PROVISIONING + PATH_SEPARATOR + ERRORS;
	/**
	 * Relative suffix "/reset", carrying its own leading slash.
	 */
	public static final String PROVISIONING_ERRORS_RESET_PATH =
		PATH_SEPARATOR + RESET;
	//====================================================================================
	//                              User/Group manager content here
	//====================================================================================
	public static final String DIRECTORY_PATH = "/usergroup/directories/{id}";
	/**
	 * Relative suffixes with leading slashes. Appended to the DIRECTORY_PATH literal
	 * "/usergroup/directories/{id}", they give, for example, "/usergroup/directories/{id}/users".
	 */
	public static final String DIRECTORY_USERS = "/users";
	public static final String DIRECTORY_GROUPS = "/groups";
	/**
	 * Request parameter names for paging and photo-sync options, not path segments.
	 * IS_PHOTO_SYNC_ATTRIBUTE_REQUIRED holds the same text as TAG_PHOTO_SYNC, but the two
	 * constants are independent.
	 */
	public static final String START_INDEX = "start";
	public static final String PAGE_SIZE = "size";
	public static final String IS_PHOTO_SYNC_ATTRIBUTE_REQUIRED = "photoSync";

	//===========================================================
	//            JIT session specific definitions
	//===========================================================
	public static final String TAG_JIT = "jit";
	/**
	 * Evaluates to "/usergroup/jit/users".
	 */
	public static final String JIT_USERS =
		BASE_API + PATH_SEPARATOR + TAG_JIT + PATH_SEPARATOR + "users";

	/**
	 * Evaluates to "/usergroup/sync/groups/{id}/memberswithdirectness". The tail is a literal, so
	 * "{id}" here does not follow any parameter-name constant.
	 */
	public static final String GROUP_MEMBERS_WITH_DIRECTNESS =
		BASE_API + "/sync/groups/{id}/memberswithdirectness";

	//===================================================================
	// Constants to define path expressions for LDAP API Specification
	//===================================================================
	public static final String TAG_CONNECTOR_SYNC = "sync";
	/**
	 * TAG_LDAP ("ldap") is both a tag token and the path segment behind LDAP_CONNECTOR_PATH.
	 * TAG_LDAP_CONNECTOR is only a tag.
	 */
	public static final String TAG_LDAP_CONNECTOR = "ldapConnector";
	public static final String TAG_LDAP = "ldap";
	public static final String TAG_LDAP_CONNECTOR_DESCRIPTION =
		"Identity Broker API for LDAP connector operations";
	public static final String TAG_LDAP_SYNC_PROFILE_DESCRIPTION =
		"Identity Broker API for LDAP Sync profile operations";
	public static final String TAG_LDAP_SYNC_SCHEDULE_DESCRIPTION =
		"Identity Broker API for LDAP Sync schedule operations";


	//===================================================================
	// Constants to define path expressions for LDAP Connector operations
	//===================================================================
	public static final String CONNECTOR_DIRECTORY_CONFIG = "configurations";
	public static final String TAG_CONNECTOR_DIRECTORY_CONFIG = "ldapDirectoryConfiguration";
	public static final String TAG_CONNECTOR_DIRECTORY_CONFIGS_DESCRIPTION =
		"Endpoints for managing connector directory configurations";
	/**
	 * Evaluates to "/usergroup/ldap", the base for the directory-configuration routes.
	 */
	public static final String LDAP_CONNECTOR_PATH = BASE_API + PATH_SEPARATOR + TAG_LDAP;
	public static final String DIRECTORY_CONFIG_ID_PATH_PARAM = "directoryConfigId";

	/**
	 * The placeholder "{directoryConfigId}" is built once from DIRECTORY_CONFIG_ID_PATH_PARAM.
	 * Several sync and mapping routes reuse it, so renaming the parameter renames the placeholder
	 * in all of them.
	 */
	public static final String DIRECTORY_CONFIG_ID = "{" + DIRECTORY_CONFIG_ID_PATH_PARAM + "}";
	/**
	 * Same placeholder with a leading slash, "/{directoryConfigId}", for appending straight to a
	 * base route.
	 */
	public static final String DIRECTORY_CONFIG_ID_PATH = PATH_SEPARATOR + DIRECTORY_CONFIG_ID;
	public static final String DIRECTORY_CONFIGS_PATH =
		LDAP_CONNECTOR_PATH + PATH_SEPARATOR + CONNECTOR_DIRECTORY_CONFIG;
	/**
	 * Evaluates to "/usergroup/ldap/configurations/{directoryConfigId}", after
	 * DIRECTORY_CONFIGS_PATH gives "/usergroup/ldap/configurations".
	 */
	public static final String DIRECTORY_CONFIG_PATH =
		DIRECTORY_CONFIGS_PATH + DIRECTORY_CONFIG_ID_PATH;

	public static final String TAG_LDAP_USER_ATTRIBUTE_MAPPING = "userattributemapping";
	public static final String LDAP_USER_ATTRIBUTE_MAPPING_BASE =
			BASE_API + PATH_SEPARATOR + "directoryconfig";
	/**
	 * Evaluates to "/usergroup/directoryconfig/{directoryConfigId}/userattributemapping". It sits
	 * under a "directoryconfig" base, not under LDAP_CONNECTOR_PATH.
	 */
	public static final String LDAP_USER_ATTRIBUTE_MAPPING =
			LDAP_USER_ATTRIBUTE_MAPPING_BASE + DIRECTORY_CONFIG_ID_PATH +
					PATH_SEPARATOR + TAG_LDAP_USER_ATTRIBUTE_MAPPING;

	//==============================================================================================================
	// Constants to define path expressions for LDAP Connector operations - common for active directory connector
	//==============================================================================================================
	public static final String PARAM_UUID = "uuid";
	/**
	 * Evaluates to "/{uuid}". The suffixes below embed it, so their placeholder name must match
	 * PARAM_UUID.
	 */
	public static final String UUID_IN_PATH = "/{" + PARAM_UUID + "}";

	/**
	 * Relative suffix "/configurations/{uuid}/connect", with no "/usergroup" prefix. The
	 * authenticate suffix follows the same shape, and the test-connection suffix has no
	 * placeholder.
	 */
	public static final String CONNECT_TO_ACTIVE_DIRECTORY =
			"/configurations" + UUID_IN_PATH + "/connect";

	public static final String TEST_CONNECTION_TO_ACTIVE_DIRECTORY =
			"/configurations/testconnection";
	public static final String AUTHENTICATE_AGAINST_ACTIVE_DIRECTORY =
			"/configurations" + UUID_IN_PATH + "/authenticate";

	//===========================================================
	// Directory config validator specific definitions
	//===========================================================
	public static final String DIRECTORY_ID_PATH_PARAM = "directoryId";
	public static final String TAG_DIRECTORY_VALIDATOR = "directoryConfigValidator";
	public static final String DIRECTORY_VALIDATOR = "directoryconfigvalidator";

	/**
	 * Evaluates to "/usergroup/directoryconfigvalidator". The TAG_DIRECTORY_VALIDATOR tag differs
	 * from this segment in case.
	 */
	public static final String DIRECTORY_VALIDATION =
			BASE_API + PATH_SEPARATOR + DIRECTORY_VALIDATOR;

	//==============================================================================================================
	// Constants to define path expressions for Sync operations
	//==============================================================================================================
	public static final String TAG_DIRECTORY_SYNC = "directorySync";
	public static final String TAG_DIRECTORY_SYNC_DESCRIPTION = "Endpoints for LDAP managing sync executions";
	public static final String TAG_SYNC_PROFILE = "syncprofile";
	public static final String TAG_SYNC_SCHEDULE = "syncschedule";
	public static final String TAG_SYNC_PROFILE_DESCRIPTION = "Endpoints for managing sync profiles for directory " +
			"configurations";

	// common paths
	public static final String SYNC_STATUS = DIRECTORY_CONFIG_ID + PATH_SEPARATOR + "status";
	/**
	 * LIVE_RUN is the relative fragment "liverun/{directoryConfigId}". SYNC_STATUS above is
	 * "{directoryConfigId}/status". Both lack a leading slash, so they need a base ending in a
	 * separator.
	 */
	public static final String LIVE_RUN = "liverun" + PATH_SEPARATOR + DIRECTORY_CONFIG_ID;
	public static final String DRY_RUN = "dryrun";
	/**
	 * Middle segment "ldap/sync". The profile route built from it evaluates to
	 * "/usergroup/ldap/sync/{directoryConfigId}/profile", and the schedule route to
	 * ".../schedule".
	 */
	public static final String LDAP_SYNC_PATH = "ldap" + PATH_SEPARATOR + "sync";

	// syncprofile
	public static final String DIRECTORY_SYNC_PROFILE = BASE_API + PATH_SEPARATOR + LDAP_SYNC_PATH +
			DIRECTORY_CONFIG_ID_PATH + PATH_SEPARATOR +
			"profile";

	// syncschedule
	public static final String DIRECTORY_SYNC_SCHEDULE = BASE_API + PATH_SEPARATOR + LDAP_SYNC_PATH +
			DIRECTORY_CONFIG_ID_PATH + PATH_SEPARATOR +
			"schedule";

	// Sync paths
	public static final String DIRECTORY_SYNC_PATH = BASE_API + PATH_SEPARATOR + LDAP_SYNC_PATH +
			DIRECTORY_CONFIG_ID_PATH + PATH_SEPARATOR;
	/**
	 * DIRECTORY_SYNC_PATH ends with a slash, so this evaluates to
	 * "/usergroup/ldap/sync/{directoryConfigId}/execute".
	 */
	public static final String DIRECTORY_SYNC_EXECUTE_PATH = DIRECTORY_SYNC_PATH + "execute";
	/**
	 * Parameter name "expanded" for the execute route. It is not a segment of any template in this
	 * class.
	 */
	public static final String DIRECTORY_SYNC_EXECUTE_EXPANDED_PATH_PARAM = "expanded";

	// Group paths

	public static final String DIRECTORY_GROUPS_SYNCER = "groups";

	// ========================================================================================================
	//                              User count per domain
	// ========================================================================================================
	public static final String TAG_USER_COUNT_SEARCH = "usercount";
	/**
	 * Evaluates to "/usergroup/usercount".
	 */
	public static final String USER_COUNT_SEARCH = BASE_API + PATH_SEPARATOR + TAG_USER_COUNT_SEARCH;

	// ========================================================================================================
	//                              Photo Sync
	// ========================================================================================================
	public static final String TAG_PHOTO_SYNC = "photoSync";
	public static final String PHOTO_SYNCER = "photosync";
	/**
	 * Evaluates to "/usergroup/photosync". The tag TAG_PHOTO_SYNC is camel-cased while the segment
	 * is lowercase.
	 */
	public static final String PHOTO_SYNC = BASE_API + PATH_SEPARATOR + PHOTO_SYNCER;

	// ========================================================================================================
	//                              Tenants
	// ========================================================================================================

	public static final String TAG_TENANTS = "tenants";
	public static final String TENANTS = BASE_API + PATH_SEPARATOR + TAG_TENANTS;
	public static final String TENANT_ID_PATH_PARAM = "tenantIdentifier";
	public static final String TENANT_ID = "{" + TENANT_ID_PATH_PARAM + "}";

	/**
	 * Evaluates to "/usergroup/tenants/{tenantIdentifier}". It concatenates BASE_API and
	 * TAG_TENANTS directly, which yields the same prefix as TENANTS.
	 */
	public static final String TENANT = BASE_API + PATH_SEPARATOR + TAG_TENANTS +
			PATH_SEPARATOR + TENANT_ID;

	// ========================================================================================================
	//                              Change user Password
	// ========================================================================================================

	public static final String TAG_CHANGE_USER_PASSWORD = "changeUserPassword";
	public static final String CHANGE_USER_PWD = "changeuserpassword";
	/**
	 * Evaluates to "/usergroup/changeuserpassword".
	 */
	public static final String CHANGE_USER_PASSWORD = BASE_API + PATH_SEPARATOR + CHANGE_USER_PWD;

    // ========================================================================================================
    //                              Domains
    // ========================================================================================================

    public static final String TAG_DOMAINS = "directoryDomains";
    /**
     * Evaluates to "/usergroup/directorydomains". The segment is lowercase while TAG_DOMAINS is
     * camel-cased. DOMAINS_RESOLUTION appends "/resolution".
     */
    public static final String DOMAINS = BASE_API + PATH_SEPARATOR + "directorydomains";
    public static final String RESOLUTION = "resolution";
    public static final String DOMAINS_RESOLUTION = DOMAINS + PATH_SEPARATOR + RESOLUTION;

    public static final String TAG_DIRECTORY_CONFIG_UUID = "uuid";

    // ========================================================================================================
    //                              Migration
    // ========================================================================================================
    public static final String MIGRATION_BASE = BASE_API + PATH_SEPARATOR + "migration";

    public static final String STATE = "state";
    /**
     * Evaluates to "/usergroup/migration/reports". The state and preauthn bases below follow the
     * same pattern from MIGRATION_BASE.
     */
    public static final String MIGRATION_REPORTS_BASE = MIGRATION_BASE + PATH_SEPARATOR + "reports";

    public static final String TAG_MIGRATION_REPORTS = "migrationreports";
    public static final String TAG_MIGRATION_STATE = "migrationstates";
    public static final String TAG_MIGRATION_PREPARE_AUTHN_SWITCH = "migrationpreauthn";
    public static final String TAG_TARGET_SYSTEM_NAME = "targetSystemName";

    public static final String MIGRATION_STATE_BASE = MIGRATION_BASE + PATH_SEPARATOR + STATE;
    public static final String PREPARE_AUTHN = "preauthn";
    public static final String MIGRATION_PREPARE_AUTHN_SWITCH_BASE = MIGRATION_BASE + PATH_SEPARATOR + PREPARE_AUTHN;

    /**
     * Placeholder "{targetSystemName}". Its inner name comes from TAG_TARGET_SYSTEM_NAME, so that
     * tag also acts as the path-variable name.
     */
    public static final String PATH_TARGET_SYSTEM_NAME = "{" + TAG_TARGET_SYSTEM_NAME + "}";
    /**
     * Relative suffix "/{targetSystemName}/export", appended to a migration base.
     * PATH_PREPARE_AUTHN_SWITCH_STATUS has the same shape ending in "/status".
     */
    public static final String PATH_MIGRATION_REPORTS_EXPORT = PATH_SEPARATOR + PATH_TARGET_SYSTEM_NAME + PATH_SEPARATOR + "export";

    public static final String PATH_PREPARE_AUTHN_SWITCH_STATUS = PATH_SEPARATOR + PATH_TARGET_SYSTEM_NAME + PATH_SEPARATOR + "status";


    // ========================================================================================================
    // Migration : V1 to V2 endpoint for configuration
    //=========================================================================================================

    public static final String CONFIGURATION = "configuration";
    /**
     * Evaluates to "/usergroup/migration/configuration".
     */
    public static final String MIGRATION_CONFIGURATION_BASE = MIGRATION_BASE + PATH_SEPARATOR + CONFIGURATION;
    public static final String TAG_MIGRATION_CONFIGURATION = "migrationconfigurations";


    // =========================================================================================================
    // Migration : V1 to V2 endpoint for data
    // =========================================================================================================
    public static final String DATA = "data";
    /**
     * Evaluates to "/usergroup/migration/data". The reminder-events route above is the literal
     * tail "/notifications/migrate" on BASE_API.
     */
    public static final String MIGRATION_DATA_BASE = MIGRATION_BASE + PATH_SEPARATOR + DATA;
    public static final String TAG_MIGRATION_DATA = "migrationdata";

    // ========================================================================================================
    //                              Reminder Events
    // ========================================================================================================
    public static final String NOTIFICATIONS_REMINDER_EVENTS_MIGRATION = BASE_API + "/notifications/migrate";
    public static final String TAG_REMINDER_EVENTS_MIGRATION = "reminderEventsMigration";

    // ========================================================================================================
    //                              Metrics
    // ========================================================================================================
    public static final String METRICS_ENDPOINT = BASE_API + "/metrics";

    //================================================================================================
	// Constants to define path expressions for Users Look Up
	//=================================================================================================

	 public static final String TAG_USERS_LOOKUP = "userlookup";
	 /**
	  * Hand-written literal equal to DIRECTORY_CONFIG_PATH + "/userlookup". Changes to BASE_API or
	  * the placeholder constants do not reach it, so it must be edited by hand to stay aligned.
	  */
	 public static final String USERS_LOOKUP = "/usergroup/ldap/configurations/{directoryConfigId}/userlookup";
	//================================================================================================
	// Constants to define path expressions for Groups Look Up
	//=================================================================================================
	 public static final String GROUPS_LOOKUP = "/usergroup/ldap/configurations/{directoryConfigId}/grouplookup";
	 public static final String TAG_GROUPS_LOOKUP = "groupsLookup";

	 /**
	  * Literal equal to the directory sync profile route plus "/groupinfo". USER_INFO_PATH
	  * likewise ends in "/userinfo". Both hard-code "{directoryConfigId}".
	  */
	 public static final String GROUP_INFO_PATH = "/usergroup/ldap/sync/{directoryConfigId}/profile/groupinfo";
	 public static final String GROUPS_INFO_TAG = "groupsInfo";
	 public static final String GROUP_INFO_DESCRIPTION = "Endpoints for retrieving and updating group information.";

	 public static final String USER_INFO_PATH = "/usergroup/ldap/sync/{directoryConfigId}/profile/userinfo";
	 public static final String USER_INFO_TAG = "userInfo";
	 public static final String USER_INFO_DESCRIPTION = "Endpoints for retrieving and updating user information.";

	 public static final String TAG_FETCH_DIRECTORY_DOMAINS = "fetchdomains";
	/**
	 * Evaluates to "/usergroup/internal/fetchdomains". The tag token is reused as the final
	 * segment.
	 */
	public static final String FETCH_DOMAINS = BASE_API + PATH_SEPARATOR + INTERNAL + PATH_SEPARATOR
			+ TAG_FETCH_DIRECTORY_DOMAINS;

	// ====================================================================================
	//            Async Tasks Paths
	// ====================================================================================
	public static final String TAG_TASKS = "tasks";
	/**
	 * Evaluates to "/usergroup/broker/tasks", sharing the "broker" segment with the broker
	 * directory routes.
	 */
	public static final String TASKS =
			BASE_API + PATH_SEPARATOR + BROKER + PATH_SEPARATOR + TAG_TASKS;
	public static final String TAG_TASKS_DESC =
			"Endpoints for managing async tasks";
	public static final String TASK_ID_PARAM = "id";

	// ====================================================================================
	//            Common
	// ====================================================================================
	public static final String SEARCH_API_PATH = PATH_SEPARATOR + SEARCH_TAG;
	/**
	 * Relative suffixes with leading slashes, for example "/retention-period/bulk". They carry no
	 * base, so the route they join supplies the "/usergroup" prefix. SEARCH_API_PATH above is
	 * "/.search".
	 */
	public static final String RETENTION_PERIOD_BULK_PATH = PATH_SEPARATOR + "retention-period" + PATH_SEPARATOR + "bulk";
	public static final String PROVISIONING_RETRY_MIGRATING_STATUS_PATH = PATH_SEPARATOR + "provisioning" + PATH_SEPARATOR + "retry-migrating-status";
	public static final String SWITCH_PROVISIONING_PATH = PATH_SEPARATOR + "switch-provisioning";

	/**
	 * Private constructor, so the class only serves as a holder of static constants.
	 */
	private Paths() {}
}
