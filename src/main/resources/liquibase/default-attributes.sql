--liquibase formatted sql

-- Template attribute definitions and aliases of the tenant 00000000-0000-0000-0000-000000000000.
-- Tenant initialization (POST /usergroup/tenantlifecycle, AttributeDefinitionAliasServiceImpl.init)
-- copies them to each new tenant; the entity sequences start at 101, so ids 1-100 stay free for them.

--changeset schema:template-attribute-definitions dbms:postgresql
insert into "${database.defaultSchemaName}"."UGS_AttributeDefinition"
    ("internalId", "createdDate", "lastModifiedDate", "version", "configuration", "resourceType", "scimAttrName", "tenantId") values
    (1, now(), now(), 0, '{"multiValued":false,"scimSubAttrMap":{},"extended":false}', 'USER', 'urn:ietf:params:scim:schemas:core:2.0:User:userName', '00000000-0000-0000-0000-000000000000'),
    (2, now(), now(), 0, '{"multiValued":false,"scimSubAttrMap":{},"extended":false}', 'USER', 'urn:ietf:params:scim:schemas:core:2.0:User:name.givenName', '00000000-0000-0000-0000-000000000000'),
    (3, now(), now(), 0, '{"multiValued":false,"scimSubAttrMap":{},"extended":false}', 'USER', 'urn:ietf:params:scim:schemas:core:2.0:User:name.familyName', '00000000-0000-0000-0000-000000000000'),
    (4, now(), now(), 0, '{"multiValued":true,"scimSubAttrMap":{},"extended":false}', 'USER', 'urn:ietf:params:scim:schemas:core:2.0:User:emails', '00000000-0000-0000-0000-000000000000'),
    (5, now(), now(), 0, '{"multiValued":true,"scimSubAttrMap":{},"extended":false}', 'USER', 'urn:ietf:params:scim:schemas:core:2.0:User:phoneNumbers', '00000000-0000-0000-0000-000000000000'),
    (6, now(), now(), 0, '{"multiValued":false,"scimSubAttrMap":{},"extended":false}', 'USER', 'urn:ietf:params:scim:schemas:core:2.0:User:externalId', '00000000-0000-0000-0000-000000000000'),
    (7, now(), now(), 0, '{"multiValued":false,"scimSubAttrMap":{},"extended":false}', 'USER', 'urn:ietf:params:scim:schemas:core:2.0:User:active', '00000000-0000-0000-0000-000000000000'),
    (8, now(), now(), 0, '{"multiValued":false,"scimSubAttrMap":{},"extended":false}', 'USER', 'urn:ietf:params:scim:schemas:extension:ws1b:2.0:User:domain', '00000000-0000-0000-0000-000000000000'),
    (9, now(), now(), 0, '{"multiValued":false,"scimSubAttrMap":{},"extended":false}', 'USER', 'urn:ietf:params:scim:schemas:extension:ws1b:2.0:User:distinguishedName', '00000000-0000-0000-0000-000000000000'),
    (10, now(), now(), 0, '{"multiValued":false,"scimSubAttrMap":{},"extended":false}', 'USER', 'urn:ietf:params:scim:schemas:extension:ws1b:2.0:User:userPrincipalName', '00000000-0000-0000-0000-000000000000'),
    (11, now(), now(), 0, '{"multiValued":false,"scimSubAttrMap":{},"extended":false}', 'USER', 'urn:ietf:params:scim:schemas:extension:enterprise:2.0:User:employeeNumber', '00000000-0000-0000-0000-000000000000'),
    (51, now(), now(), 0, '{"multiValued":false,"scimSubAttrMap":{},"extended":false}', 'GROUP', 'urn:ietf:params:scim:schemas:extension:ws1b:2.0:Group:domain', '00000000-0000-0000-0000-000000000000'),
    (52, now(), now(), 0, '{"multiValued":false,"scimSubAttrMap":{},"extended":false}', 'GROUP', 'urn:ietf:params:scim:schemas:extension:ws1b:2.0:Group:description', '00000000-0000-0000-0000-000000000000');

--changeset schema:template-group-distinguished-name dbms:postgresql
-- the group match attribute of migration provisioning configurations (ProvisioningConfigServiceImpl) and the
-- distinguishedName of synced groups (GroupConvertor)
insert into "${database.defaultSchemaName}"."UGS_AttributeDefinition"
    ("internalId", "createdDate", "lastModifiedDate", "version", "configuration", "resourceType", "scimAttrName", "tenantId") values
    (53, now(), now(), 0, '{"multiValued":false,"scimSubAttrMap":{},"extended":false}', 'GROUP', 'urn:ietf:params:scim:schemas:extension:ws1b:2.0:Group:distinguishedName', '00000000-0000-0000-0000-000000000000');

--changeset schema:template-attribute-aliases dbms:postgresql
insert into "${database.defaultSchemaName}"."UGS_AttributeAlias"
    ("internalId", "createdDate", "lastModifiedDate", "version", "definition", "id", "name", "standard", "tenantId", "adInternalId") values
    (1, now(), now(), 0, '{"required":true}', '5f0c1a40-0000-4000-8000-000000000001', 'userName', true, '00000000-0000-0000-0000-000000000000', 1),
    (2, now(), now(), 0, '{"required":true}', '5f0c1a40-0000-4000-8000-000000000002', 'firstName', true, '00000000-0000-0000-0000-000000000000', 2),
    (3, now(), now(), 0, '{"required":true}', '5f0c1a40-0000-4000-8000-000000000003', 'lastName', true, '00000000-0000-0000-0000-000000000000', 3),
    (4, now(), now(), 0, '{"required":true,"scimSubAttr":"value"}', '5f0c1a40-0000-4000-8000-000000000004', 'email', true, '00000000-0000-0000-0000-000000000000', 4),
    (5, now(), now(), 0, '{"required":false,"scimSubAttr":"value"}', '5f0c1a40-0000-4000-8000-000000000005', 'phone', true, '00000000-0000-0000-0000-000000000000', 5),
    (6, now(), now(), 0, '{"required":false}', '5f0c1a40-0000-4000-8000-000000000006', 'externalId', true, '00000000-0000-0000-0000-000000000000', 6),
    (8, now(), now(), 0, '{"required":false}', '5f0c1a40-0000-4000-8000-000000000008', 'domain', true, '00000000-0000-0000-0000-000000000000', 8),
    (9, now(), now(), 0, '{"required":false}', '5f0c1a40-0000-4000-8000-000000000009', 'distinguishedName', true, '00000000-0000-0000-0000-000000000000', 9),
    (10, now(), now(), 0, '{"required":false}', '5f0c1a40-0000-4000-8000-000000000010', 'userPrincipalName', true, '00000000-0000-0000-0000-000000000000', 10),
    (11, now(), now(), 0, '{"required":false}', '5f0c1a40-0000-4000-8000-000000000011', 'employeeID', true, '00000000-0000-0000-0000-000000000000', 11);

--changeset schema:template-user-jit-attributes dbms:postgresql
-- the user attributes that a JIT login writes by alias (JitUserServiceImpl: active, hasRuleSet, accessInternalUserId)
-- and the login reads from the SCIM user (UserGroupScimOperations: hasRuleSet gives the administrator, internalUserId)
insert into "${database.defaultSchemaName}"."UGS_AttributeDefinition"
    ("internalId", "createdDate", "lastModifiedDate", "version", "configuration", "resourceType", "scimAttrName", "tenantId") values
    (12, now(), now(), 0, '{"multiValued":false,"scimSubAttrMap":{},"extended":false}', 'USER', 'urn:ietf:params:scim:schemas:extension:ws1b:2.0:User:hasRuleSet', '00000000-0000-0000-0000-000000000000'),
    (13, now(), now(), 0, '{"multiValued":false,"scimSubAttrMap":{},"extended":false}', 'USER', 'urn:ietf:params:scim:schemas:extension:ws1b:services:access:2.0:User:internalUserId', '00000000-0000-0000-0000-000000000000');
insert into "${database.defaultSchemaName}"."UGS_AttributeAlias"
    ("internalId", "createdDate", "lastModifiedDate", "version", "definition", "id", "name", "standard", "tenantId", "adInternalId") values
    (7, now(), now(), 0, '{"required":false}', '5f0c1a40-0000-4000-8000-000000000007', 'active', true, '00000000-0000-0000-0000-000000000000', 7),
    (12, now(), now(), 0, '{"required":false}', '5f0c1a40-0000-4000-8000-000000000012', 'hasRuleSet', true, '00000000-0000-0000-0000-000000000000', 12),
    (13, now(), now(), 0, '{"required":false}', '5f0c1a40-0000-4000-8000-000000000013', 'accessInternalUserId', true, '00000000-0000-0000-0000-000000000000', 13);
