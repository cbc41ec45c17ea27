/*
 * Manages the mappings between tenant user attribute aliases and LDAP directory attribute names
 * for one directory configuration: reading, saving, updating and generating a default set. Every
 * public method returns a CompletableFuture, and most later stages run on the injected executor.
 * Each write first checks that the tenant exists, that the directory configuration is found and
 * that the mapped names are known aliases of the tenant; a failed check completes the future
 * exceptionally and the data service is not called. Default mappings come from a shared map that
 * is rebuilt under a lock and then copied, so callers never see it change. Reads can optionally
 * rename each mapping to the SCIM attribute name of its alias definition.
 */
package com.vmware.vidm.usergroup.service;

import com.google.common.base.Strings;
import com.vmware.vidm.common.async.ContextPassingExecutor;
import com.vmware.vidm.common.tracing.aop.TraceSubsegment;
import com.vmware.vidm.dirsynclib.model.DirectorySearchAttribute;
import com.vmware.vidm.usergroup.datastore.AttributeMappingDataService;
import com.vmware.vidm.usergroup.datastore.entity.AttributeMappingDb;
import com.vmware.vidm.usergroup.model.TenantInfo;
import com.vmware.vidm.usergroup.model.broker.connector.LdapDirectoryConfig;
import com.vmware.vidm.usergroup.model.broker.connector.LdapDirectoryConfigType;
import com.vmware.vidm.usergroup.model.business.AttributeAlias;
import com.vmware.vidm.usergroup.model.business.AttributeMapping;
import com.vmware.vidm.usergroup.model.exceptions.InvalidAttributeMappingException;
import com.vmware.vidm.usergroup.model.exceptions.broker.connector.LdapDirectoryConfigNotFoundException;
import com.vmware.vidm.usergroup.service.broker.connector.LdapDirectoryConfigService;

import java.util.Collection;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.UUID;
import java.util.concurrent.CompletableFuture;
import java.util.function.Function;
import java.util.stream.Collectors;

import org.springframework.beans.factory.annotation.Qualifier;
import org.springframework.stereotype.Service;
import org.springframework.util.CollectionUtils;

@Service
@TraceSubsegment
public class AttributeMappingServiceImpl implements AttributeMappingService {

    private final AttributeMappingDataService attributeMappingDataService;
    private final LdapDirectoryConfigService directoryConfigService;
    private final TenantService tenantService;
    private final AttributeDefinitionAliasService attributeDefinitionAliasService;
    /**
     * Most continuation stages are scheduled on this executor rather than on the thread that
     * completed the previous stage.
     */
    private final ContextPassingExecutor executor;
    /**
     * Scratch map from alias name to directory attribute name; it is cleared and refilled on each
     * call of generateDefaultAttributeMapping, and it is only touched while synchronized on itself
     * in copyDefaultAttributeMapping.
     */
    private final Map<String, String> defaultAttrMapping = new HashMap<>();

    public AttributeMappingServiceImpl(AttributeMappingDataService attributeMappingDataService,
            TenantService tenantService,
            LdapDirectoryConfigService directoryConfigService,
            AttributeDefinitionAliasService attributeDefinitionAliasService,
            @Qualifier("businessOperationsExecutorUgs") ContextPassingExecutor executor) {
        this.attributeMappingDataService = attributeMappingDataService;
        this.tenantService = tenantService;
        this.directoryConfigService = directoryConfigService;
        this.executor = executor;
        this.attributeDefinitionAliasService = attributeDefinitionAliasService;
    }

    /**
     * Returns the stored mappings unchanged, or, when useAttributeDefinitions is true, the same
     * mappings with each attribute name replaced by the SCIM attribute name of its alias
     * definition.
     */
    @Override
    public CompletableFuture<List<AttributeMapping>> getAllByTenantIdAndDirectoryConfigId(String tenantId,
            UUID ldapDirectoryConfigId, boolean useAttributeDefinitions) {
        return useAttributeDefinitions ?
                populateAttributeDefinition(tenantId, ldapDirectoryConfigId)
                :
                attributeMappingDataService.getAll(tenantId, ldapDirectoryConfigId);
    }

    @Override
    public CompletableFuture<List<AttributeMapping>> save(String tenantId, UUID ldapDirectoryConfigId, List<AttributeMapping> mappingsToSave) {
        // The alias check, the directory config lookup and the tenant check start at once and run
        // concurrently, since none depends on another.
        CompletableFuture<Set<String>> invalidAliases = validateAttrAliasName(tenantId, mappingsToSave);
        // An absent config is turned into LdapDirectoryConfigNotFoundException inside the stage,
        // which fails this future.
        CompletableFuture<LdapDirectoryConfig> validDirectoryConfigId = directoryConfigService.get(tenantId, ldapDirectoryConfigId)
                .thenApplyAsync(directoryConfigOptional ->
                        directoryConfigOptional
                                .orElseThrow(() -> LdapDirectoryConfigNotFoundException.withId(ldapDirectoryConfigId.toString())),
                        executor);

        CompletableFuture<TenantInfo> validTenantId = tenantService.getTenantStatus(tenantId);

        // allOf fails if any of the three checks fails, so the mappings are saved only after all
        // three succeed; the check results themselves are discarded.
        return CompletableFuture.allOf(validTenantId, validDirectoryConfigId, invalidAliases)
                .thenComposeAsync(unused -> attributeMappingDataService.save(mappingsToSave), executor);
    }

    @Override
    public CompletableFuture<List<AttributeMapping>> updateByTenantIdAndDirectoryConfigId(String tenantId,
            UUID ldapDirectoryConfigId,
            List<AttributeMapping> mappingsToUpdate) {
        // These checks run one after another: tenant and config, then unknown alias names, then
        // required aliases with empty directory names. The update runs only if every check
        // completed normally.
        return validateTenantAndDirectoryConfigId(tenantId, ldapDirectoryConfigId)
                .thenComposeAsync(unused -> validateAttrAliasName(tenantId, mappingsToUpdate), executor)
                .thenComposeAsync(unused -> validateDirectoryName(tenantId, mappingsToUpdate), executor)
                .thenComposeAsync(unused -> attributeMappingDataService.updateMapping(tenantId, ldapDirectoryConfigId, mappingsToUpdate), executor);
    }

    /**
     * The default attribute mapping is the combination of the default static attribute mapping features and the default
     * directory attribute mapping where directory user name= directory search attribute.
     **/
    @Override
    public CompletableFuture<List<AttributeMapping>> generateDefaultAttributeMapping(String tenantId, UUID ldapDirectoryConfigId) {
        // Started right away and separately from the chain below; its config supplies the internal
        // id that is set on each generated mapping when the results are combined.
        CompletableFuture<LdapDirectoryConfig> validDirectoryConfigFuture =
                directoryConfigService.get(tenantId, ldapDirectoryConfigId)
                        .thenApplyAsync(ldapDirectoryConfigOptional ->
                                        ldapDirectoryConfigOptional
                                                .orElseThrow(() -> LdapDirectoryConfigNotFoundException.withId(ldapDirectoryConfigId.toString())),
                                executor);
        // Example: for an Active Directory config whose search attribute is uid, and tenant
        // aliases email, phone and userName, only email and userName are default keys. The result
        // is two mappings, email to mail and userName to uid.
        return validateTenantAndDirectoryConfigId(tenantId, ldapDirectoryConfigId)
                .thenApply(this::copyDefaultAttributeMapping)
                .thenComposeAsync(defaultMapping -> attributeDefinitionAliasService.getUserAttributeAliases(tenantId)
                        .thenComposeAsync(list -> CompletableFuture.completedFuture(CollectionUtils.isEmpty(list) ? Collections.emptyList() : list), executor)
                        .thenApplyAsync(attributeAliases -> attributeAliases.stream().map(AttributeAlias.class::cast)
                                        .filter(alias -> defaultMapping.containsKey(alias.getName()))
                                        .collect(Collectors.toMap(AttributeAlias::getName, Function.identity())),
                                executor)
                        .thenCombine(validDirectoryConfigFuture,
                                (stringAttributeAliasMap, validDirectoryConfig) ->
                                        stringAttributeAliasMap.keySet().stream()
                                                .map(aliasName ->
                                                        toAttributeMapping(aliasName, defaultMapping.get(aliasName),
                                                                validDirectoryConfig.getId()))
                                                .collect(Collectors.toList())), executor);
    }

    /**
     * Holds the lock across both the rebuild and the copy, so concurrent calls cannot interleave
     * clear and put; the returned copy belongs to the caller and does not change with later
     * rebuilds.
     */
    private Map<String, String> copyDefaultAttributeMapping(LdapDirectoryConfig directoryConfiguration) {
        synchronized (defaultAttrMapping) {
            populateDefaultAttributeMapping(directoryConfiguration);
            return new HashMap<>(defaultAttrMapping);
        }
    }

    /**
     * Builds a new AttributeMappingDb entity; directoryConfigInternalId is the config's Integer
     * id, not the UUID taken by the public methods.
     */
    private AttributeMapping toAttributeMapping(String attrName, String directoryAttrName,
            Integer directoryConfigInternalId) {
        AttributeMapping am = new AttributeMappingDb();
        am.setAttrName(attrName);
        am.setDirectoryName(directoryAttrName);
        am.setDirectoryConfigId(directoryConfigInternalId);
        return am;
    }

    /**
     * Completes with an empty set when every mapping names a tenant alias and fails otherwise.
     * Example: mappings email and foo checked against aliases email and phone leave {foo}, which
     * is thrown inside the stage and so fails the future. An empty mapping list always passes.
     */
    private CompletableFuture<Set<String>> validateAttrAliasName(String tenantId,
            List<AttributeMapping> attributeMappings) {
        return attributeDefinitionAliasService.getUserAttributeAliases(tenantId)
                .thenApplyAsync(tenantAliases -> {
                    Set<String> attrNamesToSave = toAttrNameSet(attributeMappings);
                    attrNamesToSave.removeAll(tenantAliases.stream().map(AttributeAlias::getName)
                            .collect(Collectors.toSet()));
                    return attrNamesToSave;
                }, executor)
                .thenApplyAsync(invalidAttrMappings -> {
                    if (!CollectionUtils.isEmpty(invalidAttrMappings)) {
                        throw InvalidAttributeMappingException.withInvalidAttributeMappingNames(invalidAttrMappings);
                    }
                    return invalidAttrMappings;
                }, executor);
    }

    /**
     * Fails with the names of required aliases whose mapping has a null or empty directory name;
     * aliases that are not required, and required aliases with no mapping in the list, are not
     * checked.
     */
    private CompletableFuture<Set<String>> validateDirectoryName(String tenantId,
            List<AttributeMapping> attributeMappings) {
        return attributeDefinitionAliasService.getUserAttributeAliases(tenantId)
                .thenApplyAsync(tenantAliases -> {
                    Set<String> requiredFields = new HashSet<>();
                    for (AttributeAlias ta : tenantAliases) {
                        if (ta.isRequired()) {
                            requiredFields.add(ta.getName());
                        }
                    }
                    Map<String, String> directoryNamesToSave = toDirectoryNameMap(attributeMappings);
                    directoryNamesToSave.entrySet()
                            .removeIf(entry -> !requiredFields.contains(entry.getKey()) ||
                                    !Strings.isNullOrEmpty(entry.getValue()));
                    return directoryNamesToSave.keySet();
                }, executor)
                .thenApplyAsync(invalidAttrMappings -> {
                    if (!CollectionUtils.isEmpty(invalidAttrMappings)) {
                        throw InvalidAttributeMappingException.withEmptyRequiredDirectoryNames(invalidAttrMappings);
                    }
                    return invalidAttrMappings;
                }, executor);

    }

    /**
     * The tenant status call must complete first, and if it fails the config is never fetched. An
     * absent config fails the future with LdapDirectoryConfigNotFoundException; a present one
     * becomes the result.
     */
    private CompletableFuture<LdapDirectoryConfig> validateTenantAndDirectoryConfigId(String tenantId,
            UUID directoryConfigId) {
        return tenantService.getTenantStatus(tenantId)
                .thenComposeAsync(none ->
                        directoryConfigService.get(tenantId, directoryConfigId), executor)
                .thenApply(fetchedDirectoryConfigOptional ->
                        fetchedDirectoryConfigOptional.orElseThrow(
                                () -> LdapDirectoryConfigNotFoundException.withId(String.valueOf(directoryConfigId)))
                );
    }

    /**
     * Duplicate attribute names collapse into one entry.
     */
    private Set<String> toAttrNameSet(Collection<AttributeMapping> mappings) {
        return mappings.stream()
                .map(AttributeMapping::getAttrName)
                .collect(Collectors.toSet());
    }

    private Map<String, String> toDirectoryNameMap(Collection<AttributeMapping> mappings) {
        // directory names may be null, which Collectors.toMap does not accept
        Map<String, String> directoryNames = new HashMap<>();
        // If two mappings share an attribute name, the later one's directory name wins.
        mappings.forEach(mapping -> directoryNames.put(mapping.getAttrName(), mapping.getDirectoryName()));
        return directoryNames;
    }

    /**
     * Must run with the lock on defaultAttrMapping held, because it clears and refills the shared
     * map.
     */
    private void populateDefaultAttributeMapping(LdapDirectoryConfig directoryConfiguration) {
        defaultAttrMapping.clear();

        // populate the static default attribute mapping
        defaultAttrMapping.put("email", "mail");
        defaultAttrMapping.put("firstName", "givenName");
        defaultAttrMapping.put("lastName", "sn");
        defaultAttrMapping.put("distinguishedName", "distinguishedName");
        defaultAttrMapping.put("employeeID", "");  // Empty as a place holder.
        defaultAttrMapping.put("userPrincipalName", "userPrincipalName");

        // populate the default mapping for user name
        String directorySearchAttr;
        // With the CUSTOM search attribute, the user name maps to the config's custom attribute;
        // otherwise the search attribute value itself is used, so a value of uid maps userName to
        // uid.
        if (DirectorySearchAttribute.CUSTOM.name().equals(directoryConfiguration.getDirectorySearchAttribute())) {
            directorySearchAttr = directoryConfiguration.getCustomDirectorySearchAttribute();
        } else {
            directorySearchAttr = directoryConfiguration.getDirectorySearchAttribute();
        }
        // populate the default mapping for active
        if (LdapDirectoryConfigType.ACTIVE_DIRECTORY_LDAP.equals(directoryConfiguration.getType())) {
            defaultAttrMapping.put("active", "userAccountControl");
        }
        if (LdapDirectoryConfigType.OPEN_LDAP.equals(directoryConfiguration.getType())) {
            defaultAttrMapping.put("active", "pwdAccountLockedTime");
        }

        defaultAttrMapping.put("userName", directorySearchAttr);
    }

    /**
     * The alias lookup and the stored mappings fetch start concurrently, because getAll is called
     * while the chain is being built. Each mapping is changed in place, its alias name replaced by
     * the SCIM attribute name of that alias's definition; two aliases with the same name make
     * toMap fail the future.
     */
    private CompletableFuture<List<AttributeMapping>> populateAttributeDefinition(String tenantId, UUID ldapDirectoryId) {
        return attributeDefinitionAliasService.getUserAttributeAliases(tenantId)
                .thenApplyAsync(attributeAliases -> attributeAliases.stream()
                        .collect(Collectors.toMap(AttributeAlias::getName, AttributeAlias::getAttributeDefinition)), executor)
                .thenCombine(attributeMappingDataService.getAll(tenantId, ldapDirectoryId),
                        (aliasesMap, mappings) -> {
                            mappings.forEach(mapping ->
                                    mapping.setAttrName(aliasesMap.get(mapping.getAttrName()).getScimAttributeName()));
                            return mappings;
                        });

    }
}
