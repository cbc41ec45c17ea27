--liquibase formatted sql

-- Tables, sequences and foreign keys of every JPA entity in the packages that
-- DbDataStoreAutoConfiguration scans. Generated from the entity mappings with Hibernate
-- (PostgreSQL dialect, quoted identifiers, UUID as char(36)); strings without a length are text.

--changeset schema:sequence-ACS_Client_Role_id_seq dbms:postgresql
create sequence "${database.defaultSchemaName}"."ACS_Client_Role_id_seq" start with 1 increment by 50;

--changeset schema:sequence-ACS_Group_Role_id_seq dbms:postgresql
create sequence "${database.defaultSchemaName}"."ACS_Group_Role_id_seq" start with 1 increment by 50;

--changeset schema:sequence-ACS_LegacyUserIdentifierInheritedClient_id_seq dbms:postgresql
create sequence "${database.defaultSchemaName}"."ACS_LegacyUserIdentifierInheritedClient_id_seq" start with 1 increment by 50;

--changeset schema:sequence-ACS_OAuth2AppTemplate_id_seq dbms:postgresql
create sequence "${database.defaultSchemaName}"."ACS_OAuth2AppTemplate_id_seq" start with 1 increment by 50;

--changeset schema:sequence-ACS_OAuth2AuthorizationCode_id_seq dbms:postgresql
create sequence "${database.defaultSchemaName}"."ACS_OAuth2AuthorizationCode_id_seq" start with 1 increment by 50;

--changeset schema:sequence-ACS_OAuth2ClientPrimarySecretAutoRetire_id_seq dbms:postgresql
create sequence "${database.defaultSchemaName}"."ACS_OAuth2ClientPrimarySecretAutoRetire_id_seq" start with 1 increment by 50;

--changeset schema:sequence-ACS_OAuth2Client_id_seq dbms:postgresql
create sequence "${database.defaultSchemaName}"."ACS_OAuth2Client_id_seq" start with 1 increment by 50;

--changeset schema:sequence-ACS_OAuth2EncryptedClientSecret_id_seq dbms:postgresql
create sequence "${database.defaultSchemaName}"."ACS_OAuth2EncryptedClientSecret_id_seq" start with 1 increment by 50;

--changeset schema:sequence-ACS_Ota_id_seq dbms:postgresql
create sequence "${database.defaultSchemaName}"."ACS_Ota_id_seq" start with 1 increment by 50;

--changeset schema:sequence-ACS_OverflowToken_id_seq dbms:postgresql
create sequence "${database.defaultSchemaName}"."ACS_OverflowToken_id_seq" start with 1 increment by 50;

--changeset schema:sequence-ACS_RelyingParty_id_seq dbms:postgresql
create sequence "${database.defaultSchemaName}"."ACS_RelyingParty_id_seq" start with 1 increment by 50;

--changeset schema:sequence-ACS_Resource_Group_id_seq dbms:postgresql
create sequence "${database.defaultSchemaName}"."ACS_Resource_Group_id_seq" start with 1 increment by 50;

--changeset schema:sequence-ACS_Role_id_seq dbms:postgresql
create sequence "${database.defaultSchemaName}"."ACS_Role_id_seq" start with 1 increment by 50;

--changeset schema:sequence-ACS_RuleSetAssociation_id_seq dbms:postgresql
create sequence "${database.defaultSchemaName}"."ACS_RuleSetAssociation_id_seq" start with 1 increment by 50;

--changeset schema:sequence-ACS_TenantConfigurationPolicy_id_seq dbms:postgresql
create sequence "${database.defaultSchemaName}"."ACS_TenantConfigurationPolicy_id_seq" start with 1 increment by 50;

--changeset schema:sequence-ACS_TestLoginToken_id_seq dbms:postgresql
create sequence "${database.defaultSchemaName}"."ACS_TestLoginToken_id_seq" start with 1 increment by 50;

--changeset schema:sequence-ACS_TestLoginValidationStep_id_seq dbms:postgresql
create sequence "${database.defaultSchemaName}"."ACS_TestLoginValidationStep_id_seq" start with 1 increment by 50;

--changeset schema:sequence-ACS_User_Role_id_seq dbms:postgresql
create sequence "${database.defaultSchemaName}"."ACS_User_Role_id_seq" start with 1 increment by 50;

--changeset schema:sequence-CALC_LIB_CalculationJob_seq dbms:postgresql
create sequence "${database.defaultSchemaName}"."CALC_LIB_CalculationJob_seq" start with 51 increment by 51;

--changeset schema:sequence-LDAP_Directory_Sync_Profile_id_seq dbms:postgresql
create sequence "${database.defaultSchemaName}"."LDAP_Directory_Sync_Profile_id_seq" start with 101 increment by 51;

--changeset schema:sequence-LDAP_Sync_Profile_id_seq dbms:postgresql
create sequence "${database.defaultSchemaName}"."LDAP_Sync_Profile_id_seq" start with 101 increment by 51;

--changeset schema:sequence-LDAP_Sync_Schedule_id_seq dbms:postgresql
create sequence "${database.defaultSchemaName}"."LDAP_Sync_Schedule_id_seq" start with 101 increment by 51;

--changeset schema:sequence-TOKEN_Token_id_seq dbms:postgresql
create sequence "${database.defaultSchemaName}"."TOKEN_Token_id_seq" start with 51 increment by 51;

--changeset schema:sequence-UGS_AsyncTasks_id_seq dbms:postgresql
create sequence "${database.defaultSchemaName}"."UGS_AsyncTasks_id_seq" start with 101 increment by 51;

--changeset schema:sequence-UGS_AttributeAlias_internalId_seq dbms:postgresql
create sequence "${database.defaultSchemaName}"."UGS_AttributeAlias_internalId_seq" start with 101 increment by 51;

--changeset schema:sequence-UGS_AttributeDefinition_internalId_seq dbms:postgresql
create sequence "${database.defaultSchemaName}"."UGS_AttributeDefinition_internalId_seq" start with 101 increment by 51;

--changeset schema:sequence-UGS_AttributeMapping_id_seq dbms:postgresql
create sequence "${database.defaultSchemaName}"."UGS_AttributeMapping_id_seq" start with 101 increment by 51;

--changeset schema:sequence-UGS_DirectoryGroupsSyncXref_id_seq dbms:postgresql
create sequence "${database.defaultSchemaName}"."UGS_DirectoryGroupsSyncXref_id_seq" start with 101 increment by 51;

--changeset schema:sequence-UGS_DirectoryUsersSyncXref_id_seq dbms:postgresql
create sequence "${database.defaultSchemaName}"."UGS_DirectoryUsersSyncXref_id_seq" start with 101 increment by 51;

--changeset schema:sequence-UGS_Directory_internalId_seq dbms:postgresql
create sequence "${database.defaultSchemaName}"."UGS_Directory_internalId_seq" start with 101 increment by 51;

--changeset schema:sequence-UGS_GroupAttribute_internalId_seq dbms:postgresql
create sequence "${database.defaultSchemaName}"."UGS_GroupAttribute_internalId_seq" start with 101 increment by 51;

--changeset schema:sequence-UGS_Group_internalId_seq dbms:postgresql
create sequence "${database.defaultSchemaName}"."UGS_Group_internalId_seq" start with 101 increment by 51;

--changeset schema:sequence-UGS_LDAP_Directory_config_internalId_seq dbms:postgresql
create sequence "${database.defaultSchemaName}"."UGS_LDAP_Directory_config_internalId_seq" start with 101 increment by 51;

--changeset schema:sequence-UGS_LDAP_SyncExecutionAlert_id_seq dbms:postgresql
create sequence "${database.defaultSchemaName}"."UGS_LDAP_SyncExecutionAlert_id_seq" start with 101 increment by 51;

--changeset schema:sequence-UGS_LDAP_SyncExecutionGroupNameOnlyDn_id_seq dbms:postgresql
create sequence "${database.defaultSchemaName}"."UGS_LDAP_SyncExecutionGroupNameOnlyDn_id_seq" start with 101 increment by 51;

--changeset schema:sequence-UGS_LDAP_SyncExecutionGroup_id_seq dbms:postgresql
create sequence "${database.defaultSchemaName}"."UGS_LDAP_SyncExecutionGroup_id_seq" start with 101 increment by 51;

--changeset schema:sequence-UGS_LDAP_SyncExecutionUser_id_seq dbms:postgresql
create sequence "${database.defaultSchemaName}"."UGS_LDAP_SyncExecutionUser_id_seq" start with 101 increment by 51;

--changeset schema:sequence-UGS_LDAP_SyncExecution_id_seq dbms:postgresql
create sequence "${database.defaultSchemaName}"."UGS_LDAP_SyncExecution_id_seq" start with 101 increment by 51;

--changeset schema:sequence-UGS_MigrationGroupInfo_internalId_seq dbms:postgresql
create sequence "${database.defaultSchemaName}"."UGS_MigrationGroupInfo_internalId_seq" start with 101 increment by 51;

--changeset schema:sequence-UGS_ProvisioningConfig_internalId_seq dbms:postgresql
create sequence "${database.defaultSchemaName}"."UGS_ProvisioningConfig_internalId_seq" start with 101 increment by 51;

--changeset schema:sequence-UGS_ProvisioningState_internalId_seq dbms:postgresql
create sequence "${database.defaultSchemaName}"."UGS_ProvisioningState_internalId_seq" start with 101 increment by 51;

--changeset schema:sequence-UGS_ResourceChangeEventLog_internalId_seq dbms:postgresql
create sequence "${database.defaultSchemaName}"."UGS_ResourceChangeEventLog_internalId_seq" start with 101 increment by 51;

--changeset schema:sequence-UGS_SyncClientConfiguration_internalId_seq dbms:postgresql
create sequence "${database.defaultSchemaName}"."UGS_SyncClientConfiguration_internalId_seq" start with 101 increment by 51;

--changeset schema:sequence-UGS_Tombstone_internalId_seq dbms:postgresql
create sequence "${database.defaultSchemaName}"."UGS_Tombstone_internalId_seq" start with 101 increment by 51;

--changeset schema:sequence-UGS_UserAttribute_internalId_seq dbms:postgresql
create sequence "${database.defaultSchemaName}"."UGS_UserAttribute_internalId_seq" start with 101 increment by 51;

--changeset schema:sequence-UGS_UserGroupMembership_internalId_seq dbms:postgresql
create sequence "${database.defaultSchemaName}"."UGS_UserGroupMembership_internalId_seq" start with 101 increment by 51;

--changeset schema:sequence-UGS_User_internalId_seq dbms:postgresql
create sequence "${database.defaultSchemaName}"."UGS_User_internalId_seq" start with 101 increment by 51;

--changeset schema:sequence-fed_IdentityProviderStatus_id_seq dbms:postgresql
create sequence "${database.defaultSchemaName}"."fed_IdentityProviderStatus_id_seq" start with 1 increment by 51;

--changeset schema:sequence-fed_IdentityProvider_legacyId_seq dbms:postgresql
create sequence "${database.defaultSchemaName}"."fed_IdentityProvider_legacyId_seq" start with 1 increment by 51;

--changeset schema:table-ACS_Client_Role dbms:postgresql
create table "${database.defaultSchemaName}"."ACS_Client_Role" (
    "id" integer not null,
    "assignedDate" timestamp(6),
    "expiresAt" timestamp(6),
    "roleId" bigint,
    "tenantId" text,
    "clientId" char(36),
    primary key ("id")
);

--changeset schema:table-ACS_Client_Role_Assignment_Resource_Group dbms:postgresql
create table "${database.defaultSchemaName}"."ACS_Client_Role_Assignment_Resource_Group" (
    "assignmentId" integer not null,
    "resourceId" integer not null,
    primary key ("assignmentId", "resourceId")
);

--changeset schema:table-ACS_Custom_Role dbms:postgresql
create table "${database.defaultSchemaName}"."ACS_Custom_Role" (
    "roleId" bigint not null,
    "subRoleId" bigint not null,
    primary key ("roleId", "subRoleId")
);

--changeset schema:table-ACS_Group_Role dbms:postgresql
create table "${database.defaultSchemaName}"."ACS_Group_Role" (
    "id" integer not null,
    "assignedDate" timestamp(6),
    "expiresAt" timestamp(6),
    "roleId" bigint,
    "tenantId" text,
    "domain" text,
    "groupId" char(36),
    primary key ("id")
);

--changeset schema:table-ACS_Group_Role_Assignment_Resource_Group dbms:postgresql
create table "${database.defaultSchemaName}"."ACS_Group_Role_Assignment_Resource_Group" (
    "assignmentId" integer not null,
    "resourceId" integer not null,
    primary key ("assignmentId", "resourceId")
);

--changeset schema:table-ACS_LegacyUserIdentifierInheritedClient dbms:postgresql
create table "${database.defaultSchemaName}"."ACS_LegacyUserIdentifierInheritedClient" (
    "id" bigint not null,
    "createdDate" timestamp(6),
    "modifiedDate" timestamp(6),
    "version" bigint,
    "clientId" text,
    "legacyUserIdentifier" text,
    "tenantId" text,
    primary key ("id")
);

--changeset schema:table-ACS_OAuth2AppTemplate dbms:postgresql
create table "${database.defaultSchemaName}"."ACS_OAuth2AppTemplate" (
    "id" integer not null,
    "createdDate" timestamp(6),
    "modifiedDate" timestamp(6),
    "version" bigint,
    "accessTokenTTL" integer,
    "appProductId" text,
    "displayUserConsent" boolean not null,
    "enableAccessTokenFingerprint" boolean not null,
    "fingerprintNetworkRange" char(36),
    "grantTypes" text,
    "redirectUri" text,
    "refreshTokenIdleTTL" integer,
    "refreshTokenTTL" integer,
    "returnFailureResponseOnAccessDenied" boolean not null,
    "scopes" text,
    "tenantId" text,
    "tokenOverflowThreshold" integer,
    "uuid" char(36),
    primary key ("id")
);

--changeset schema:table-ACS_OAuth2AuthorizationCode dbms:postgresql
create table "${database.defaultSchemaName}"."ACS_OAuth2AuthorizationCode" (
    "id" integer not null,
    "createdDate" timestamp(6),
    "modifiedDate" timestamp(6),
    "version" bigint,
    "OAuth2AuthenticationContext" text,
    "authorizationCode" text,
    "expiration" timestamp(6),
    "tenantId" text,
    "uuid" char(36),
    primary key ("id")
);

--changeset schema:table-ACS_OAuth2Client dbms:postgresql
create table "${database.defaultSchemaName}"."ACS_OAuth2Client" (
    "id" integer not null,
    "createdDate" timestamp(6),
    "modifiedDate" timestamp(6),
    "version" bigint,
    "accessTokenTTL" integer not null,
    "activationSecret" text,
    "additionalClaims" text,
    "allowedTenants" text,
    "clientId" text,
    "clientType" text,
    "description" text,
    "displayName" text,
    "displayUserConsent" boolean not null,
    "enableAccessTokenFingerprint" boolean not null,
    "fingerprintNetworkRange" char(36),
    "grantTypes" text,
    "isInheritanceAllowed" boolean,
    "isInternal" boolean not null,
    "isOIDCClient" boolean not null,
    "lastSecretRotatedAt" timestamp(6),
    "legacyUserIdentifier" text,
    "metadata" text,
    "migratedActivationTokenId" integer,
    "oauth2AppTemplateId" integer,
    "pkceEnforced" boolean not null,
    "postLogoutRedirectUri" text,
    "primarySecretAutoRetiresAt" timestamp(6),
    "redirectUri" text,
    "refreshTokenIdleTTL" integer,
    "refreshTokenTTL" integer,
    "returnFailureResponseOnAccessDenied" boolean not null,
    "scopes" text,
    "secondarySecret" text,
    "secret" text,
    "secretTTL" integer,
    "tenantId" text,
    "tokenOverflowThreshold" integer,
    "userDeviceId" text,
    "usernameIncludesDomain" boolean not null,
    "uuid" char(36) unique,
    "vcfApp" boolean not null,
    primary key ("id")
);

--changeset schema:table-ACS_OAuth2ClientPrimarySecretAutoRetire dbms:postgresql
create table "${database.defaultSchemaName}"."ACS_OAuth2ClientPrimarySecretAutoRetire" (
    "id" integer not null,
    "createdDate" timestamp(6),
    "modifiedDate" timestamp(6),
    "version" bigint,
    "clientId" text,
    "primarySecretAutoRetiresAt" timestamp(6),
    "tenantId" text,
    primary key ("id")
);

--changeset schema:table-ACS_OAuth2EncryptedClientSecret dbms:postgresql
create table "${database.defaultSchemaName}"."ACS_OAuth2EncryptedClientSecret" (
    "id" integer not null,
    "createdDate" timestamp(6),
    "modifiedDate" timestamp(6),
    "version" bigint,
    "clientId" text,
    "secondarysecret" text,
    "secret" text,
    "tenantId" text,
    primary key ("id")
);

--changeset schema:table-ACS_Ota dbms:postgresql
create table "${database.defaultSchemaName}"."ACS_Ota" (
    "id" bigint not null,
    "createdDate" timestamp(6),
    "modifiedDate" timestamp(6),
    "version" bigint,
    "expiration" timestamp(6),
    "hashedOta" text,
    primary key ("id")
);

--changeset schema:table-ACS_OverflowToken dbms:postgresql
create table "${database.defaultSchemaName}"."ACS_OverflowToken" (
    "id" integer not null,
    "createdDate" timestamp(6),
    "modifiedDate" timestamp(6),
    "version" bigint,
    "expandedToken" text,
    "expiresAt" timestamp(6),
    "jti" text,
    primary key ("id")
);

--changeset schema:table-ACS_ReadOnlyInfo dbms:postgresql
create table "${database.defaultSchemaName}"."ACS_ReadOnlyInfo" (
    "id" bigint not null,
    "reason" text check ("reason" in ('MIGRATION','DEFAULT')),
    "status" text check ("status" in ('ON','OFF')),
    primary key ("id")
);

--changeset schema:table-ACS_RelyingParty dbms:postgresql
create table "${database.defaultSchemaName}"."ACS_RelyingParty" (
    "id" integer not null,
    "createdDate" timestamp(6),
    "modifiedDate" timestamp(6),
    "version" bigint,
    "capability" text,
    "issuer" text,
    "publicKey" text,
    "publicKeyUrl" text,
    "relyingPartyId" char(36),
    primary key ("id")
);

--changeset schema:table-ACS_Resource_Group dbms:postgresql
create table "${database.defaultSchemaName}"."ACS_Resource_Group" (
    "id" integer not null,
    "createdDate" timestamp(6),
    "modifiedDate" timestamp(6),
    "version" bigint,
    "name" text,
    "resourceEnabled" boolean,
    "resourceId" text,
    "resources" text,
    "tenantId" text,
    primary key ("id")
);

--changeset schema:table-ACS_Role dbms:postgresql
create table "${database.defaultSchemaName}"."ACS_Role" (
    "id" bigint not null,
    "createdDate" timestamp(6),
    "modifiedDate" timestamp(6),
    "version" bigint,
    "description" text,
    "displayName" text,
    "roleEnabled" boolean,
    "roleName" text,
    "roleType" text,
    "tenantId" text,
    primary key ("id")
);

--changeset schema:table-ACS_RuleSet dbms:postgresql
create table "${database.defaultSchemaName}"."ACS_RuleSet" (
    "id" char(36) not null,
    "createdDate" timestamp(6),
    "modifiedDate" timestamp(6),
    "version" bigint,
    "description" text,
    "disabled" boolean not null,
    "internal" boolean not null,
    "name" text,
    "rules" text,
    "tag" text,
    "tenantId" text,
    primary key ("id")
);

--changeset schema:table-ACS_RuleSetAssociation dbms:postgresql
create table "${database.defaultSchemaName}"."ACS_RuleSetAssociation" (
    "id" integer not null,
    "createdDate" timestamp(6),
    "modifiedDate" timestamp(6),
    "version" bigint,
    "ruleSetId" char(36),
    "subjectType" text check ("subjectType" in ('user','group','client','resource')),
    "subjectUUID" char(36),
    "tenantId" text,
    primary key ("id")
);

--changeset schema:table-ACS_ServiceMetadata dbms:postgresql
create table "${database.defaultSchemaName}"."ACS_ServiceMetadata" (
    "id" char(36) not null,
    "createdDate" timestamp(6),
    "modifiedDate" timestamp(6),
    "version" bigint,
    "builtInRuleSetIds" text,
    "metadataTemplate" text,
    "serviceLinks" text,
    "serviceName" text,
    "servicePrefix" text,
    primary key ("id")
);

--changeset schema:table-ACS_TenantConfigurationPolicy dbms:postgresql
create table "${database.defaultSchemaName}"."ACS_TenantConfigurationPolicy" (
    "id" integer not null,
    "createdDate" timestamp(6),
    "modifiedDate" timestamp(6),
    "version" bigint,
    "allUsersGroup" text,
    "deactivateJitUser" text,
    "displayName" text,
    "maxTokenTtl" text,
    "metadata" text,
    "signingKeyRotation" text,
    "tenantId" text,
    "tokenRetention" text,
    primary key ("id")
);

--changeset schema:table-ACS_TestLoginToken dbms:postgresql
create table "${database.defaultSchemaName}"."ACS_TestLoginToken" (
    "id" integer not null,
    "createdDate" timestamp(6),
    "modifiedDate" timestamp(6),
    "version" bigint,
    "expirationDate" timestamp(6),
    "tenantId" text,
    "token" text unique,
    primary key ("id")
);

--changeset schema:table-ACS_TestLoginValidationStep dbms:postgresql
create table "${database.defaultSchemaName}"."ACS_TestLoginValidationStep" (
    "id" integer not null,
    "createdDate" timestamp(6),
    "modifiedDate" timestamp(6),
    "version" bigint,
    "data" text,
    "message" text,
    "status" text check ("status" in ('SUCCESS','FAILURE','NONE')),
    "step" text check ("step" in ('TEST_LOGIN_TOKEN_VALIDATION','TEST_LOGIN_VALIDATION_RESULT','TEST_LOGIN_AUTHORIZATION_WARNING','OIDC_DISCOVERY','OIDC_AUTHORIZATION_REQUEST','OIDC_REDIRECT_CALLBACK','OIDC_ID_TOKEN_EXCHANGE','OIDC_ID_TOKEN_VALIDATION','OIDC_ATTRIBUTE_MAPPING','OIDC_USERINFO','OIDC_PROVISIONING','SAML_METADATA_LOAD','SAML_AUTHN_REQUEST','SAML_REDIRECT_CALLBACK','SAML_RESPONSE_PARSING','SAML_ASSERTION_VALIDATION','SAML_ATTRIBUTE_MAPPING','SAML_PROVISIONING')),
    "testLoginTokenId" integer,
    primary key ("id")
);

--changeset schema:table-ACS_User_Role dbms:postgresql
create table "${database.defaultSchemaName}"."ACS_User_Role" (
    "id" integer not null,
    "assignedDate" timestamp(6),
    "expiresAt" timestamp(6),
    "roleId" bigint,
    "tenantId" text,
    "acct" text,
    "userId" char(36),
    primary key ("id")
);

--changeset schema:table-ACS_User_Role_Assignment_Resource_Group dbms:postgresql
create table "${database.defaultSchemaName}"."ACS_User_Role_Assignment_Resource_Group" (
    "assignmentId" integer not null,
    "resourceId" integer not null,
    primary key ("assignmentId", "resourceId")
);

--changeset schema:table-CALC_LIB_CalculationJob dbms:postgresql
create table "${database.defaultSchemaName}"."CALC_LIB_CalculationJob" (
    "internalId" integer not null,
    "createdDate" timestamp(6),
    "execution_createdAt" timestamp(6),
    "execution_endedAt" timestamp(6),
    "execution_executedAt" text,
    "execution_id" text,
    "execution_outcome" text,
    "execution_startedAt" timestamp(6),
    "execution_status" text,
    "failureCount" integer not null,
    "suspension_isSuspended" boolean,
    "id" text,
    "tenantId" text,
    "last_execution_endedAt" timestamp(6),
    "last_execution_state" text,
    "last_execution_id" text,
    "last_execution_outcome" text,
    "last_execution_startedAt" timestamp(6),
    "lastProcessedTime" timestamp(6),
    "latestDataChangeTime" timestamp(6),
    "state" text check ("state" in ('NOT_STARTED','IN_QUEUE','EXECUTING','COMPLETED','EXPIRED')),
    "stateExpirationTime" timestamp(6),
    "suspension_cause" text,
    "suspension_expiration" timestamp(6),
    "type" text,
    "version" bigint not null,
    primary key ("internalId")
);

--changeset schema:table-CALC_LIB_CalculatorConfiguration dbms:postgresql
create table "${database.defaultSchemaName}"."CALC_LIB_CalculatorConfiguration" (
    "type" text not null,
    "capacity" integer not null,
    "configuration" text,
    "delayedJobThreshold" text,
    "driftTime" text,
    "enabled" boolean not null,
    "expiredStateTransitionDelay" text,
    "heartbeatFrequency" text,
    "inQueueJobsLimit" integer not null,
    "inQueueMessageExpiration" text,
    "longRunningJobThreshold" text,
    "maxLastProcessedTimeThreshold" text,
    "producerFrequency" text,
    "waitIntervalForSuccessWithErrors" text,
    primary key ("type")
);

--changeset schema:table-Crypto_Encryption_Keystore dbms:postgresql
create table "${database.defaultSchemaName}"."Crypto_Encryption_Keystore" (
    "version" integer not null,
    "encryptionPassword" text,
    "encryptionSalt" text,
    "timestamp" bigint,
    primary key ("version")
);

--changeset schema:table-Crypto_Keys dbms:postgresql
create table "${database.defaultSchemaName}"."Crypto_Keys" (
    "id" text not null,
    "algorithmId" text,
    "certName" text,
    "encryptedKey" text,
    "expiredAt" timestamp(6),
    "keyContainer" text,
    "keyStatus" text,
    "keyType" text,
    "kid" text,
    "publicKey" text,
    "timestamp" bigint,
    primary key ("id")
);

--changeset schema:table-DistributedLockState dbms:postgresql
create table "${database.defaultSchemaName}"."DistributedLockState" (
    "id" text not null,
    "expirationTime" timestamp(6),
    "instance" text,
    "key" text,
    "timestamp" timestamp(6),
    primary key ("id")
);

--changeset schema:table-Migration_MigrationRun dbms:postgresql
create table "${database.defaultSchemaName}"."Migration_MigrationRun" (
    "runId" char(36) not null,
    "metaData" text,
    "errorMsg" text,
    "errorType" text check ("errorType" in ('STALE_MIGRATION_ERROR','SFTP_OPERATION_ERROR','SECRETS_BACKUP_OPERATION_ERROR','SECRETS_RESTORE_OPERATION_ERROR','RETRY_OPERATION_ERROR','APPLIANCE_API_CALL_ERROR','MIGRATION_VALIDATION_ERROR','OAUTH_CLIENT_CREATION_ERROR','READ_ONLY_OPERATION_FAILED_FOR_EMBEDDED_ERROR','READ_ONLY_OPERATION_FAILED_FOR_APPLIANCE_ERROR','BACKUP_STEP_FAILED_ERROR','RESTORE_STEP_FAILED_ERROR','APPLIANCE_OWN_DB_RESTORE_STEP_FAILED_ERROR','DATABASE_BACKUP_ERROR','DATABASE_RESTORE_ERROR','CONFIG_BACKUP_ERROR','CONFIG_RESTORE_ERROR','TOKEN_VALIDATION_STEP_FAILED_ERROR','DATA_PATCHING_ERROR','SERVICE_RESTART_STEP_FAILED_ERROR','UNKNOWN_ERROR')),
    "lastModifiedTime" timestamp(6),
    "migrationProgressPercent" integer not null,
    "payload" text,
    "startTime" timestamp(6),
    "status" text check ("status" in ('NOT_STARTED','BACKUP_IN_PROGRESS','RESTORE_IN_PROGRESS','SERVICE_RESTART_IN_PROGRESS','CANCEL_IN_PROGRESS','BACKUP_SUCCESS','RESTORE_SUCCESS','SERVICE_RESTART_SUCCESS','CANCEL_SUCCESS','BACKUP_FAILED','RESTORE_FAILED','SERVICE_RESTART_FAILED','CANCEL_FAILED','SUCCESS')),
    primary key ("runId")
);

--changeset schema:table-TOKEN_Revocation_Tombstone dbms:postgresql
create table "${database.defaultSchemaName}"."TOKEN_Revocation_Tombstone" (
    "id" varchar(36) not null,
    "oauthClientId" varchar(36),
    "referenceTokenId" text,
    "revocationTime" timestamp(6),
    "tenantId" text,
    "tokenId" text,
    "userId" varchar(36),
    primary key ("id")
);

--changeset schema:table-TOKEN_Token dbms:postgresql
create table "${database.defaultSchemaName}"."TOKEN_Token" (
    "id" integer not null,
    "accessTokenTtl" bigint,
    "context" text,
    "createdDate" timestamp(6),
    "expires" timestamp(6),
    "fingerprintMetadata" text,
    "idleTtlMinutes" integer,
    "lastAccessTime" timestamp(6),
    "maxCountOfUses" integer,
    "modifiedDate" timestamp(6),
    "oauthClientId" varchar(36),
    "principal" text,
    "referenceTokenInternalId" integer,
    "state" smallint check ("state" between 0 and 1),
    "tenantId" text,
    "tokenDescription" text,
    "tokenDisplayName" text,
    "tokenId" text,
    "tokenSubType" text,
    "tokenSuffix" text,
    "tokenType" text,
    "userId" varchar(36),
    "version" bigint,
    primary key ("id")
);

--changeset schema:table-UGS_AsyncTasks dbms:postgresql
create table "${database.defaultSchemaName}"."UGS_AsyncTasks" (
    "internalId" integer not null,
    "createdDate" timestamp(6),
    "failureCount" integer not null,
    "intermediateState" text,
    "lastModifiedDate" timestamp(6),
    "message" text,
    "objectDetails" text,
    "objectId" text,
    "status" text check ("status" in ('NOT_STARTED','RUNNING','FAILED','COMPLETED_SUCCESS','COMPLETED_FAILURE')),
    "taskId" char(36),
    "tenantId" text,
    "type" text check ("type" in ('DELETE_DIRECTORY','DELETE_TENANT','DELETE_TENANT_RESOURCES','DELETE_API_CLIENTS','DELETE_EMERGENCY_CLIENTS','DELETE_API_TOKENS')),
    "userId" text,
    primary key ("internalId")
);

--changeset schema:table-UGS_AttributeAlias dbms:postgresql
create table "${database.defaultSchemaName}"."UGS_AttributeAlias" (
    "internalId" integer not null,
    "createdDate" timestamp(6),
    "lastModifiedDate" timestamp(6),
    "version" bigint,
    "definition" text,
    "id" char(36) not null,
    "name" text,
    "standard" boolean not null,
    "tenantId" text not null,
    "adInternalId" integer not null,
    primary key ("internalId")
);

--changeset schema:table-UGS_AttributeDefinition dbms:postgresql
create table "${database.defaultSchemaName}"."UGS_AttributeDefinition" (
    "internalId" integer not null,
    "createdDate" timestamp(6),
    "lastModifiedDate" timestamp(6),
    "version" bigint,
    "configuration" text,
    "resourceType" text check ("resourceType" in ('USER','GROUP')),
    "scimAttrName" text,
    "tenantId" text,
    primary key ("internalId")
);

--changeset schema:table-UGS_AttributeMapping dbms:postgresql
create table "${database.defaultSchemaName}"."UGS_AttributeMapping" (
    "id" integer not null,
    "attrName" text,
    "directoryConfigId" integer,
    "directoryName" text,
    primary key ("id")
);

--changeset schema:table-UGS_Directory dbms:postgresql
create table "${database.defaultSchemaName}"."UGS_Directory" (
    "internalId" integer not null,
    "createdDate" timestamp(6),
    "lastModifiedDate" timestamp(6),
    "version" bigint,
    "dynamicDomainSupported" boolean not null,
    "id" char(36) not null unique,
    "markedForDeletion" boolean not null,
    "name" text,
    "preProvisionedGroupsEnabled" boolean,
    "source" text check ("source" in ('AZURE','PING','OKTA','ACCESS','GENERIC','LDAP')),
    "tenantId" text,
    "directoryType" text check ("directoryType" in ('PROVISIONED','JIT')),
    primary key ("internalId")
);

--changeset schema:table-UGS_DirectoryGroupsSyncXref dbms:postgresql
create table "${database.defaultSchemaName}"."UGS_DirectoryGroupsSyncXref" (
    "id" integer not null,
    "baseDn" text,
    "createdDate" timestamp(6),
    "directoryId" char(36),
    "groupDn" text,
    "groupExternalId" text,
    "groupName" text,
    "lastModifiedDate" timestamp(6),
    "members" text,
    "syncId" char(36),
    primary key ("id")
);

--changeset schema:table-UGS_DirectoryUsersSyncXref dbms:postgresql
create table "${database.defaultSchemaName}"."UGS_DirectoryUsersSyncXref" (
    "id" integer not null,
    "createdDate" timestamp(6),
    "directoryId" char(36),
    "lastModifiedDate" timestamp(6),
    "syncId" char(36),
    "userExternalId" text,
    primary key ("id")
);

--changeset schema:table-UGS_Directory_domains dbms:postgresql
create table "${database.defaultSchemaName}"."UGS_Directory_domains" (
    "internalId" integer generated by default as identity,
    "directoryId" integer,
    "id" char(36),
    "name" text,
    "tenantId" text,
    primary key ("internalId")
);

--changeset schema:table-UGS_Group dbms:postgresql
create table "${database.defaultSchemaName}"."UGS_Group" (
    "internalId" bigint not null,
    "createdDate" timestamp(6),
    "lastModifiedDate" timestamp(6),
    "version" bigint,
    "acct" text,
    "active" boolean,
    "description" text,
    "directoryId" integer,
    "domain" text,
    "domainDefaulted" boolean not null,
    "externalId" text,
    "id" char(36) not null unique,
    "name" text,
    "provisioningStatus" text check ("provisioningStatus" in ('ACTIVE','MIGRATING')),
    "tenantId" text,
    "type" text,
    primary key ("internalId")
);

--changeset schema:table-UGS_GroupAttribute dbms:postgresql
create table "${database.defaultSchemaName}"."UGS_GroupAttribute" (
    "internalId" bigint not null,
    "attributeDefinitionId" integer,
    "groupId" bigint,
    "value" text,
    primary key ("internalId")
);

--changeset schema:table-UGS_LDAP_DirectorySyncProfile dbms:postgresql
create table "${database.defaultSchemaName}"."UGS_LDAP_DirectorySyncProfile" (
    "id" integer not null,
    "createdDate" timestamp(6),
    "lastModifiedDate" timestamp(6),
    "version" bigint,
    "allGroupsSelectedGroupDns" text,
    "directoryConfigId" integer,
    "entitledGroupsGroupDNs" text,
    "groupDns" text,
    "groupNameOnlyGroupDNs" text,
    "idSyncProfile" bigint,
    "includeNestedGroupsAndMembers" boolean not null,
    "mappedGroups" text,
    "mappedUsers" text,
    "photoSyncSchedule" text,
    "safeguards" text,
    "userDns" text,
    "userFilters" text,
    "uuid" char(36),
    primary key ("id"),
    constraint uc_ldapdirectorysyncprofiledb unique ("directoryConfigId", "idSyncProfile")
);

--changeset schema:table-UGS_LDAP_Directory_config dbms:postgresql
create table "${database.defaultSchemaName}"."UGS_LDAP_Directory_config" (
    "id" integer not null,
    "createdDate" timestamp(6),
    "lastModifiedDate" timestamp(6),
    "version" bigint,
    "baseDN" text,
    "bindDN" text,
    "bindDNPassword" text,
    "bindUserObjectQuery" text,
    "brokerDirectoryInternalId" integer,
    "customDirectorySearchAttribute" text,
    "customGroupDirectorySearchAttribute" text,
    "customGroupFilter" text,
    "customUserFilter" text,
    "customUserMembershipFilter" text,
    "directorySearchAttribute" text,
    "groupObjectQuery" text,
    "host" text,
    "membershipAttribute" text,
    "migrationStatus" text check ("migrationStatus" in ('COMPLETED','IN_PROGRESS','ERROR')),
    "name" text not null,
    "objectUuidAttribute" text,
    "port" integer,
    "retentionPeriod" text,
    "secondaryHost" text,
    "secondaryPort" integer,
    "secondarySslCertificate" text,
    "secondarySslCertificateFileName" text,
    "sslCertificate" text,
    "sslCertificateFileName" text,
    "tenantId" text not null,
    "timestamp" bigint,
    "type" text check ("type" in ('ACTIVE_DIRECTORY_LDAP','OPEN_LDAP','ACTIVE_DIRECTORY_GLOBAL_CATALOG','ACTIVE_DIRECTORY_DNS_LOOKUP')),
    "useForAuthentication" boolean not null,
    "useSecondarySsl" boolean,
    "useSsl" boolean,
    "useStartTls" boolean,
    "userObjectQuery" text,
    "uuid" char(36),
    primary key ("id")
);

--changeset schema:table-UGS_LDAP_SyncExecution dbms:postgresql
create table "${database.defaultSchemaName}"."UGS_LDAP_SyncExecution" (
    "id" integer not null,
    "directoryConfigId" integer,
    "keyArgs" text,
    "lastUpdated" timestamp(6),
    "numAlerts" bigint,
    "status" text check ("status" in ('INPROGRESS','COMPLETED','FAILED')),
    "isSuccess" boolean,
    "syncEndTime" timestamp(6),
    "syncExecutionMethod" text check ("syncExecutionMethod" in ('BATCH','FULL','BATCH_DIFF')),
    "syncExecutionUuid" char(36),
    "syncResultMessageKey" text,
    "syncStartTime" timestamp(6),
    primary key ("id")
);

--changeset schema:table-UGS_LDAP_SyncExecutionAlert dbms:postgresql
create table "${database.defaultSchemaName}"."UGS_LDAP_SyncExecutionAlert" (
    "id" integer not null,
    "keyArgs" text,
    "level" integer,
    "messageKey" text,
    "syncExecutionId" integer,
    "type" text,
    primary key ("id")
);

--changeset schema:table-UGS_LDAP_SyncExecutionGroup dbms:postgresql
create table "${database.defaultSchemaName}"."UGS_LDAP_SyncExecutionGroup" (
    "id" integer not null,
    "count" integer,
    "name" text,
    "operation" smallint check ("operation" between 0 and 2),
    "syncExecutionId" integer,
    primary key ("id")
);

--changeset schema:table-UGS_LDAP_SyncExecutionGroupNameOnlyDn dbms:postgresql
create table "${database.defaultSchemaName}"."UGS_LDAP_SyncExecutionGroupNameOnlyDn" (
    "id" integer not null,
    "name" text,
    "syncExecutionId" integer,
    primary key ("id")
);

--changeset schema:table-UGS_LDAP_SyncExecutionUser dbms:postgresql
create table "${database.defaultSchemaName}"."UGS_LDAP_SyncExecutionUser" (
    "id" integer not null,
    "name" text,
    "operation" smallint check ("operation" between 0 and 2),
    "syncExecutionId" integer,
    primary key ("id")
);

--changeset schema:table-UGS_LDAP_SyncProfile dbms:postgresql
create table "${database.defaultSchemaName}"."UGS_LDAP_SyncProfile" (
    "idSyncProfile" bigint not null,
    "createdDate" timestamp(6),
    "lastModifiedDate" timestamp(6),
    "version" bigint,
    "syncProviderId" integer,
    "syncResultDb" text,
    "syncSchedule" text,
    "tenantId" text,
    "uuid" char(36),
    primary key ("idSyncProfile")
);

--changeset schema:table-UGS_LDAP_SyncSchedule dbms:postgresql
create table "${database.defaultSchemaName}"."UGS_LDAP_SyncSchedule" (
    "id" integer not null,
    "idSyncProfile" bigint,
    "nextSyncTime" timestamp(6),
    "isServiceInitiatedSync" boolean,
    "syncProfileType" text,
    "syncSchedule" text,
    primary key ("id")
);

--changeset schema:table-UGS_MigrationGroupInfo dbms:postgresql
create table "${database.defaultSchemaName}"."UGS_MigrationGroupInfo" (
    "internalId" bigint not null,
    "info" text,
    "provisioningConfigId" integer,
    "resourceIdInTarget" text,
    "tenantId" text,
    primary key ("internalId")
);

--changeset schema:table-UGS_MigrationState dbms:postgresql
create table "${database.defaultSchemaName}"."UGS_MigrationState" (
    "id" char(36) not null,
    "createdDate" timestamp(6),
    "lastModifiedDate" timestamp(6),
    "version" bigint,
    "history" text,
    "status" text check ("status" in ('NONE','INIT','REPORTING','AUTHENTICATION_SWITCHED','PROVISIONING','MIGRATION_COMPLETE','PREPARE_AUTHN_SWITCH')),
    "targetSystemName" text not null,
    "tenantId" text not null,
    primary key ("id")
);

--changeset schema:table-UGS_ProvisioningConfig dbms:postgresql
create table "${database.defaultSchemaName}"."UGS_ProvisioningConfig" (
    "internalConfigId" integer not null,
    "createdDate" timestamp(6),
    "lastModifiedDate" timestamp(6),
    "version" bigint,
    "adapterConfig" text,
    "adapterType" text check ("adapterType" in ('SCIM20')),
    "connectionDetails" text,
    "disabled" boolean not null,
    "id" char(36),
    "internal" boolean not null,
    "name" text,
    "resourceSelection" text,
    "tenantId" text,
    primary key ("internalConfigId")
);

--changeset schema:table-UGS_ProvisioningState dbms:postgresql
create table "${database.defaultSchemaName}"."UGS_ProvisioningState" (
    "internalId" bigint not null,
    "configId" integer,
    "createdDate" timestamp(6),
    "currentHash" text,
    "desiredHash" text,
    "desiredHashUpdateTime" timestamp(6),
    "displayName" text,
    "groupProvStateInternalId" bigint,
    "publisherProcessedTime" timestamp(6),
    "resourceCreateTime" timestamp(6),
    "resourceIdInTarget" text,
    "resourceInternalId" bigint,
    "resourceType" smallint check ("resourceType" between 0 and 4),
    "resourceUpdateTime" timestamp(6),
    "tenantId" text,
    "userProvStateInternalId" bigint,
    primary key ("internalId")
);

--changeset schema:table-UGS_ProvisioningStateLastError dbms:postgresql
create table "${database.defaultSchemaName}"."UGS_ProvisioningStateLastError" (
    "provStateInternalId" bigint not null,
    "configId" integer,
    "eligibleForRetry" boolean,
    "errorMessage" text,
    "lastAttemptTime" timestamp(6),
    "nextAttemptTime" timestamp(6),
    "numberOfAttempts" integer,
    "tenantId" text,
    primary key ("provStateInternalId")
);

--changeset schema:table-UGS_ReportingState dbms:postgresql
create table "${database.defaultSchemaName}"."UGS_ReportingState" (
    "id" char(36) not null,
    "configId" integer not null,
    "createdTime" timestamp(6) not null,
    "diffSummary" text,
    "reportRunConfig" text,
    "reportingProgress" text,
    "reportingStatus" text not null check ("reportingStatus" in ('IN_PROGRESS','COMPLETED','CANCELLED','FAILED')),
    "tenantId" text not null,
    "updatedTime" timestamp(6),
    primary key ("id")
);

--changeset schema:table-UGS_ResourceChangeEventLog dbms:postgresql
create table "${database.defaultSchemaName}"."UGS_ResourceChangeEventLog" (
    "internalId" bigint not null,
    "deleted" boolean,
    "eventDate" timestamp(6),
    "parentDeleted" boolean,
    "resourceInternalId" bigint,
    "resourceType" smallint check ("resourceType" between 0 and 4),
    "tenantId" text,
    primary key ("internalId")
);

--changeset schema:table-UGS_SyncClientConfiguration dbms:postgresql
create table "${database.defaultSchemaName}"."UGS_SyncClientConfiguration" (
    "internalId" integer not null,
    "createdDate" timestamp(6),
    "lastModifiedDate" timestamp(6),
    "version" bigint,
    "accessTokenExpiry" timestamp(6),
    "clientId" text,
    "defaultDomain" text,
    "directoryIds" text,
    "generateToken" boolean not null,
    "tenantId" text,
    primary key ("internalId")
);

--changeset schema:table-UGS_Tombstone dbms:postgresql
create table "${database.defaultSchemaName}"."UGS_Tombstone" (
    "internalId" bigint not null,
    "createdDate" timestamp(6),
    "lastModifiedDate" timestamp(6),
    "version" bigint,
    "externalId" text,
    "id" char(36),
    "resourceType" smallint check ("resourceType" between 0 and 1),
    "tenantId" text,
    primary key ("internalId")
);

--changeset schema:table-UGS_User dbms:postgresql
create table "${database.defaultSchemaName}"."UGS_User" (
    "internalId" bigint not null,
    "createdDate" timestamp(6),
    "lastModifiedDate" timestamp(6),
    "version" bigint,
    "acct" text,
    "directoryId" integer,
    "displayName" text,
    "domain" text,
    "domainDefaulted" boolean not null,
    "externalId" text,
    "id" char(36) not null unique,
    "lastLoginTime" timestamp(6),
    "provisioningStatus" text check ("provisioningStatus" in ('ACTIVE','MIGRATING')),
    "tenantId" text,
    "username" text,
    primary key ("internalId")
);

--changeset schema:table-UGS_UserAttribute dbms:postgresql
create table "${database.defaultSchemaName}"."UGS_UserAttribute" (
    "internalId" bigint not null,
    "primary" boolean,
    "subAttr1" text,
    "subAttr2" text,
    "subAttr3" text,
    "subAttr4" text,
    "subAttr5" text,
    "type" text,
    "userAttributeDefinitionId" integer,
    "userId" bigint,
    "value" text,
    primary key ("internalId")
);

--changeset schema:table-UGS_UserGroupMembership dbms:postgresql
create table "${database.defaultSchemaName}"."UGS_UserGroupMembership" (
    "internalId" bigint not null,
    "createdDate" timestamp(6),
    "lastModifiedDate" timestamp(6),
    "version" bigint,
    "groupId" bigint,
    "tenantId" text,
    "userId" bigint,
    primary key ("internalId")
);

--changeset schema:table-fed_CustomError dbms:postgresql
create table "${database.defaultSchemaName}"."fed_CustomError" (
    "id" char(36) not null,
    "createdDate" timestamp(6),
    "modifiedDate" timestamp(6),
    "version" bigint,
    "linkText" text,
    "linkUrl" text,
    "message" text,
    "tenantId" text not null,
    primary key ("id")
);

--changeset schema:table-fed_IdentityProvider dbms:postgresql
create table "${database.defaultSchemaName}"."fed_IdentityProvider" (
    "id" integer not null,
    "createdDate" timestamp(6),
    "modifiedDate" timestamp(6),
    "version" bigint,
    "certificateChains" text,
    "configuration" text,
    "disabled" boolean not null,
    "idpId" char(36) unique,
    "idpName" text,
    "idpType" smallint check ("idpType" between 0 and 2),
    "jitEnabled" boolean not null,
    "metadata" text,
    "provisionedType" smallint check ("provisionedType" between 0 and 1),
    "tenantId" text,
    primary key ("id")
);

--changeset schema:table-fed_IdentityProviderStatus dbms:postgresql
create table "${database.defaultSchemaName}"."fed_IdentityProviderStatus" (
    "id" integer not null,
    "createdDate" timestamp(6),
    "modifiedDate" timestamp(6),
    "version" bigint,
    "status" text check ("status" in ('HEALTHY','UNHEALTHY','NOT_CONFIGURED')),
    "lastSuccessfulLogin" timestamp(6),
    "idpId" char(36) unique,
    primary key ("id")
);

--changeset schema:table-fed_LoginContext dbms:postgresql
create table "${database.defaultSchemaName}"."fed_LoginContext" (
    "loginContextId" char(36) not null,
    "loginContext" text not null,
    "tenantId" text not null,
    primary key ("loginContextId")
);

--changeset schema:foreign-keys-ACS_Client_Role dbms:postgresql
alter table if exists "${database.defaultSchemaName}"."ACS_Client_Role"
   add constraint "FKg70wxve1cg4ts5nhumjionrq"
   foreign key ("roleId")
   references "${database.defaultSchemaName}"."ACS_Role";
alter table if exists "${database.defaultSchemaName}"."ACS_Client_Role"
   add constraint "FK7qok8sokhqljm2n2kq97a83c5"
   foreign key ("clientId")
   references "${database.defaultSchemaName}"."ACS_OAuth2Client" ("uuid");

--changeset schema:foreign-keys-ACS_Client_Role_Assignment_Resource_Group dbms:postgresql
alter table if exists "${database.defaultSchemaName}"."ACS_Client_Role_Assignment_Resource_Group"
   add constraint "FKhdvhc2vk3g8a44ae7ox57oxwf"
   foreign key ("resourceId")
   references "${database.defaultSchemaName}"."ACS_Resource_Group";
alter table if exists "${database.defaultSchemaName}"."ACS_Client_Role_Assignment_Resource_Group"
   add constraint "FK9iu072mqgvkm0q7onea2vpy8x"
   foreign key ("assignmentId")
   references "${database.defaultSchemaName}"."ACS_Client_Role";

--changeset schema:foreign-keys-ACS_Custom_Role dbms:postgresql
alter table if exists "${database.defaultSchemaName}"."ACS_Custom_Role"
   add constraint "FK84851m399yfbinam4hkbhnc09"
   foreign key ("subRoleId")
   references "${database.defaultSchemaName}"."ACS_Role";
alter table if exists "${database.defaultSchemaName}"."ACS_Custom_Role"
   add constraint "FKsraq2in73rl7ijvdg710a5te2"
   foreign key ("roleId")
   references "${database.defaultSchemaName}"."ACS_Role";

--changeset schema:foreign-keys-ACS_Group_Role dbms:postgresql
alter table if exists "${database.defaultSchemaName}"."ACS_Group_Role"
   add constraint "FKe760jmt347d97vttx6hiesx62"
   foreign key ("roleId")
   references "${database.defaultSchemaName}"."ACS_Role";
alter table if exists "${database.defaultSchemaName}"."ACS_Group_Role"
   add constraint "FK54xnb64a6g1rspyylva5jt6my"
   foreign key ("groupId")
   references "${database.defaultSchemaName}"."UGS_Group" ("id");

--changeset schema:foreign-keys-ACS_Group_Role_Assignment_Resource_Group dbms:postgresql
alter table if exists "${database.defaultSchemaName}"."ACS_Group_Role_Assignment_Resource_Group"
   add constraint "FK2van05nom1ln514plr77fgtkl"
   foreign key ("resourceId")
   references "${database.defaultSchemaName}"."ACS_Resource_Group";
alter table if exists "${database.defaultSchemaName}"."ACS_Group_Role_Assignment_Resource_Group"
   add constraint "FKhghfa2fovoooyg20x8dxl4nve"
   foreign key ("assignmentId")
   references "${database.defaultSchemaName}"."ACS_Group_Role";

--changeset schema:foreign-keys-ACS_User_Role dbms:postgresql
alter table if exists "${database.defaultSchemaName}"."ACS_User_Role"
   add constraint "FKkbou3xef6ln0xhmcwartqouxw"
   foreign key ("roleId")
   references "${database.defaultSchemaName}"."ACS_Role";
alter table if exists "${database.defaultSchemaName}"."ACS_User_Role"
   add constraint "FKbcel6kxfg0fhhug1d47priqie"
   foreign key ("userId")
   references "${database.defaultSchemaName}"."UGS_User" ("id");

--changeset schema:foreign-keys-ACS_User_Role_Assignment_Resource_Group dbms:postgresql
alter table if exists "${database.defaultSchemaName}"."ACS_User_Role_Assignment_Resource_Group"
   add constraint "FKmqtw0omxg2by9n4wqesbu3vkf"
   foreign key ("resourceId")
   references "${database.defaultSchemaName}"."ACS_Resource_Group";
alter table if exists "${database.defaultSchemaName}"."ACS_User_Role_Assignment_Resource_Group"
   add constraint "FKjs40htig4wwkq2ke4slyuwbyv"
   foreign key ("assignmentId")
   references "${database.defaultSchemaName}"."ACS_User_Role";

--changeset schema:foreign-keys-UGS_AttributeAlias dbms:postgresql
alter table if exists "${database.defaultSchemaName}"."UGS_AttributeAlias"
   add constraint "FK67s07w7gyiiyl0tt9ssy40q5w"
   foreign key ("adInternalId")
   references "${database.defaultSchemaName}"."UGS_AttributeDefinition";

--changeset schema:foreign-keys-UGS_Directory_domains dbms:postgresql
alter table if exists "${database.defaultSchemaName}"."UGS_Directory_domains"
   add constraint "FK35qa1dhd7d1sipon2my94k2o0"
   foreign key ("directoryId")
   references "${database.defaultSchemaName}"."UGS_Directory";

--changeset schema:foreign-keys-UGS_LDAP_Directory_config dbms:postgresql
alter table if exists "${database.defaultSchemaName}"."UGS_LDAP_Directory_config"
   add constraint "FKe1t3v1y4u7jfum5a712i3b9hr"
   foreign key ("brokerDirectoryInternalId")
   references "${database.defaultSchemaName}"."UGS_Directory";

--changeset schema:foreign-keys-fed_IdentityProviderStatus dbms:postgresql
alter table if exists "${database.defaultSchemaName}"."fed_IdentityProviderStatus"
   add constraint "FKrxk4tdgjjeltaifhr5bhqrr4p"
   foreign key ("idpId")
   references "${database.defaultSchemaName}"."fed_IdentityProvider" ("idpId");

--changeset schema:unique-UGS_UserGroupMembership dbms:postgresql
-- a user is a member of a group once: membership inserts rely on it (ON CONFLICT DO NOTHING, keyset reads of members)
alter table "${database.defaultSchemaName}"."UGS_UserGroupMembership"
   add constraint "uk_ugs_usergroupmembership_user_group" unique ("userId", "groupId");

--changeset schema:unique-UGS_Group dbms:postgresql
-- the group store reports a clash on these as GroupExternalIdUniquenessException / GroupNameAndDomainUniquenessException
alter table "${database.defaultSchemaName}"."UGS_Group"
   add constraint "uk_ugs_group_tenant_externalid" unique ("tenantId", "externalId");
alter table "${database.defaultSchemaName}"."UGS_Group"
   add constraint "uk_ugs_group_tenant_name_domain" unique ("tenantId", "name", "domain");

--changeset schema:cascade-ACS_Client_Role dbms:postgresql
-- a client's role assignments and their resource group links go with the client (OAuth2ClientService deletes no roles)
alter table "${database.defaultSchemaName}"."ACS_Client_Role" drop constraint "FK7qok8sokhqljm2n2kq97a83c5",
   add constraint "FK7qok8sokhqljm2n2kq97a83c5" foreign key ("clientId")
   references "${database.defaultSchemaName}"."ACS_OAuth2Client" ("uuid") on delete cascade;
alter table "${database.defaultSchemaName}"."ACS_Client_Role_Assignment_Resource_Group" drop constraint "FK9iu072mqgvkm0q7onea2vpy8x",
   add constraint "FK9iu072mqgvkm0q7onea2vpy8x" foreign key ("assignmentId")
   references "${database.defaultSchemaName}"."ACS_Client_Role" on delete cascade;
-- ResourceGroupRepository.deleteExclusivelyAssignedRoles deletes user and group roles while their links still stand
alter table "${database.defaultSchemaName}"."ACS_User_Role_Assignment_Resource_Group" drop constraint "FKjs40htig4wwkq2ke4slyuwbyv",
   add constraint "FKjs40htig4wwkq2ke4slyuwbyv" foreign key ("assignmentId")
   references "${database.defaultSchemaName}"."ACS_User_Role" on delete cascade;
alter table "${database.defaultSchemaName}"."ACS_Group_Role_Assignment_Resource_Group" drop constraint "FKhghfa2fovoooyg20x8dxl4nve",
   add constraint "FKhghfa2fovoooyg20x8dxl4nve" foreign key ("assignmentId")
   references "${database.defaultSchemaName}"."ACS_Group_Role" on delete cascade;

--changeset schema:unique-ACS_RuleSetAssociation dbms:postgresql
-- RuleSetAssociationDataServiceImpl.addAssociation reports a clash on these as RuleSetAssociationAlreadyExistsException (409)
alter table "${database.defaultSchemaName}"."ACS_RuleSetAssociation"
   add constraint "uk_acs_rulesetassociation_tenant_ruleset_subject" unique ("tenantId", "ruleSetId", "subjectType", "subjectUUID");

--changeset schema:unique-ACS_OAuth2Client dbms:postgresql
-- OAuth2ClientService reports a clash on this constraint, by its name, as a duplicate display name (409)
alter table "${database.defaultSchemaName}"."ACS_OAuth2Client"
   add constraint "unique_displayName_for_tenant_constraint" unique ("tenantId", "displayName");

--changeset schema:unique-ACS_RelyingParty dbms:postgresql
-- RelyingPartyService.createRelyingParty reports a clash on the issuer as relying.party.with.issuer.already.exists
alter table "${database.defaultSchemaName}"."ACS_RelyingParty"
   add constraint "uk_acs_relyingparty_issuer" unique ("issuer");

--changeset schema:unique-UGS_MigrationGroupInfo dbms:postgresql
-- MigrationGroupInfoRdsDataService.saveAll reports the same group of a target system saved twice as
-- MigrationGroupInfoDataIntegrityException, which MigrationGroupInfoServiceImpl suppresses
alter table "${database.defaultSchemaName}"."UGS_MigrationGroupInfo"
   add constraint "uk_ugs_migrationgroupinfo_tenant_config_resource" unique ("tenantId", "provisioningConfigId", "resourceIdInTarget");

--changeset schema:default-version-UGS_UserGroupMembership dbms:postgresql
-- GroupMembershipRepository's native inserts write no version; Hibernate deletes a membership by internalId and version
alter table "${database.defaultSchemaName}"."UGS_UserGroupMembership" alter column "version" set default 0;
update "${database.defaultSchemaName}"."UGS_UserGroupMembership" set "version" = 0 where "version" is null;
