/*
 * Assembles the MigrationReportingConfig for a provisioning config. It requires exactly one group
 * and one user match attribute on the adapter, and resolves each name to an attribute definition
 * through the group and user data services. It then attaches the diff config for the target
 * system, taken from the tenant's migration configuration JSON. getMigrationReportingConfig is
 * also used on its own by the reporting service. Match-attribute names are compared to definitions
 * with or without a schema prefix.
 */
package com.vmware.vidm.usergroup.service.migration.reporting;

import com.vmware.vidm.usergroup.calculator.migration.model.MigrationReportingConfig;
import com.vmware.vidm.usergroup.cds.TenantConfigProviderUgs;
import com.vmware.vidm.usergroup.datastore.GroupDataService;
import com.vmware.vidm.usergroup.datastore.UserDataService;
import com.vmware.vidm.usergroup.model.business.AdapterConfig;
import com.vmware.vidm.usergroup.model.business.AttributeDefinition;
import com.vmware.vidm.usergroup.model.business.ProvisioningConfig;
import com.vmware.vidm.usergroup.model.exceptions.migration.MigrationCalculationException;
import com.vmware.vidm.usergroup.model.exceptions.migration.UnexpectedMigrationException;
import com.vmware.vidm.usergroup.model.migration.config.MigrationDiffConfig;
import com.vmware.vidm.usergroup.model.migration.config.MigrationReportConfigMap;

import io.vertx.core.json.Json;

import java.util.Optional;
import java.util.concurrent.CompletableFuture;

import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Component;

@Component
public class MigrationReportingConfigurationService {

    private final GroupDataService groupDataService;
    private final UserDataService userDataService;
    private final TenantConfigProviderUgs tenantConfigProviderUgs;

    @Autowired
    public MigrationReportingConfigurationService(final GroupDataService groupDataService,
                                                  final UserDataService userDataService,
                                                  final TenantConfigProviderUgs tenantConfigProviderUgs) {
        this.groupDataService = groupDataService;
        this.userDataService = userDataService;
        this.tenantConfigProviderUgs = tenantConfigProviderUgs;
    }

    /**
     * The two size checks throw directly, before any future exists, so callers see those errors as
     * plain exceptions. Every later failure (unknown attribute, missing target config) arrives
     * through the returned future. The diff config is fetched only after both attribute
     * definitions have resolved.
     */
    public CompletableFuture<MigrationReportingConfig> loadMigrationReportingConfig(final String tenantId,
                                                                                    final ProvisioningConfig provisioningConfig) {
        final AdapterConfig adapterConfig = provisioningConfig.getAdapterConfig();
        // exactly one attribute is supported for looking up a group
        if (adapterConfig.getGroupMatchAttributes().size() != 1) {
            // Zero attributes are rejected here too; that also guards the get(0) calls below
            // against an empty list.
            throw new UnexpectedMigrationException("Exactly one attribute is supported for group lookup attribute for migration");
        }

        // exactly one attribute is supported for looking up a user
        if (adapterConfig.getUserMatchAttributes().size() != 1) {
            throw new UnexpectedMigrationException("Exactly one attribute is supported for user lookup attribute for migration");
        }

        final String groupLookupScimAttributeName = adapterConfig.getGroupMatchAttributes().get(0);
        final String userLookupScimAttributeName = adapterConfig.getUserMatchAttributes().get(0);
        final String targetSystemName = provisioningConfig.getName();

        // Both lookups are started before thenCombine, so the group and user definition loads run
        // without waiting for each other.
        CompletableFuture<AttributeDefinition> groupLookupAttributeDefinitionFuture = findGroupAttributeDefinitionByName(tenantId, groupLookupScimAttributeName);
        CompletableFuture<AttributeDefinition> userLookupAttributeDefinitionFuture = findUserAttributeDefinitionByName(tenantId, userLookupScimAttributeName);
        return groupLookupAttributeDefinitionFuture.thenCombine(
                userLookupAttributeDefinitionFuture,
                (groupLookupAttributeDefinition, userLookupAttributeDefinition) ->
                        new MigrationReportingConfig()
                            .withGroupLookupAttributeDefinition(groupLookupAttributeDefinition)
                            .withUserLookupAttributeName(userLookupAttributeDefinition)
                ).thenCompose(migrationReportingConfig -> getMigrationReportingConfig(tenantId, targetSystemName).thenApply(migrationReportingConfig::withMigrationDiffConfig));
    }

    /**
     * Reads the tenant's migration configuration text from tenantConfigProviderUgs and picks the
     * entry for targetSystemName. A missing entry fails the future with IllegalArgumentException.
     */
    public CompletableFuture<MigrationDiffConfig> getMigrationReportingConfig(final String tenantId,
                                                                              final String targetSystemName) {
        return tenantConfigProviderUgs.getMigrationConfiguration(tenantId)
                .thenApply(tenantConfigValue -> getDiffConfigForTarget(tenantConfigValue, targetSystemName));
    }

    private MigrationDiffConfig getDiffConfigForTarget(String tenantConfigValue, String targetSystemName) {
        // Both a null configurationByTarget map and a map without the key end in the same
        // exception. For example, a map holding only T1, asked for T2, fails with "Migration
        // configuration missing for target system: T2".
        return Optional.ofNullable(Json.decodeValue(tenantConfigValue, MigrationReportConfigMap.class).getConfigurationByTarget())
                .flatMap(map -> Optional.ofNullable(map.get(targetSystemName)))
                .orElseThrow(() -> new IllegalArgumentException("Migration configuration missing for target system: " + targetSystemName));
    }

    /**
     * The first definition that matches wins; no match fails the future with
     * MigrationCalculationException naming the attribute.
     */
    private CompletableFuture<AttributeDefinition> findGroupAttributeDefinitionByName(final String tenantId, final String groupLookupAttributeName) {
        return groupDataService.findAllAttributeDefinitions(tenantId)
                // load attribute definition of group lookup attribute
                .thenApply(attributeDefinitions -> attributeDefinitions.stream()
                        .filter(attributeDefinition -> compareAttributeNameIgnoringSchema(groupLookupAttributeName, attributeDefinition))
                        .findFirst()
                        .orElseThrow(() -> new MigrationCalculationException("Unknown Attribute: " + groupLookupAttributeName))
                );
    }

    private CompletableFuture<AttributeDefinition> findUserAttributeDefinitionByName(final String tenantId, final String userLookupAttributeName) {
        return userDataService.findAllAttributeDefinitions(tenantId)
                // load attribute definition of user lookup attribute
                .thenApply(attributeDefinitions -> attributeDefinitions.stream()
                        .filter(attributeDefinition -> compareAttributeNameIgnoringSchema(userLookupAttributeName, attributeDefinition))
                        .findFirst()
                        .orElseThrow(() -> new MigrationCalculationException("Unknown Attribute: " + userLookupAttributeName))
                );
    }

    /**
     * The exact comparison ignores case, but the suffix check does not. With definition
     * "urn:s:userName", the name "userName" matches through the ":" suffix while "USERNAME" does
     * not. With definition "userName", "USERNAME" matches through equalsIgnoreCase.
     */
    private boolean compareAttributeNameIgnoringSchema(final String attributeNameWithOrWithoutSchema, final AttributeDefinition attributeDefinition) {
        if (attributeDefinition.getScimAttributeName().equalsIgnoreCase(attributeNameWithOrWithoutSchema)) {
            return true;
        }

        // The leading ":" keeps a bare name from matching the tail of a longer name; "name" does
        // not match "urn:s:userName".
        return attributeDefinition.getScimAttributeName().endsWith(":" + attributeNameWithOrWithoutSchema);
    }

}
