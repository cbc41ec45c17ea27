--liquibase formatted sql

-- The broker's built-in rule sets (BrokerSystemRuleSets: fixed ids, name = constant name) in the built-in tenant
-- 00000000-0000-0000-0000-000000000000. Broker OAuth2 clients name them in rule_set_names, tenant initialization gives
-- TENANT_ADMIN to tenant_admin_client, and provisioned OIDC identity providers give TENANT_ADMIN / READ_ONLY_TENANT_ADMIN
-- to their JIT users. Rules follow the API description of BrokerOAuth2ClientMedia.ruleSetNames and the @ProtectedApi actions.

--changeset schema:builtin-broker-rule-sets dbms:postgresql
insert into "${database.defaultSchemaName}"."ACS_RuleSet"
    ("id", "createdDate", "version", "description", "disabled", "internal", "name", "rules", "tenantId") values
    ('1d0b09a1-8744-4f85-8c4f-ac104e586010', now(), 0, 'Allows calling all the tenant APIs', false, false, 'TENANT_ADMIN',
     '[{"resources":["*"],"actions":["*"]}]', '00000000-0000-0000-0000-000000000000'),
    ('00000000-0000-0000-0000-100000000000', now(), 0, 'Allows calling the tenant identity provider and directory APIs', false, false, 'IDP_AND_DIRECTORY_ADMIN',
     '[{"resources":["vrn:tnts:idps:*"],"actions":["tnts:read","tnts:manage"]},{"resources":["vrn:dm:*","vrn:ug:*"],"actions":["dm:*","ug:*"]}]',
     '00000000-0000-0000-0000-000000000000'),
    ('4059b5ba-6e77-4826-9b26-874ebe5daae4', now(), 0, 'Allows calling the tenant read only APIs', false, false, 'READ_ONLY_TENANT_ADMIN',
     '[{"resources":["*"],"actions":["tnts:read","ug:read","dm:read","acs:readRuleSets"]}]', '00000000-0000-0000-0000-000000000000');
