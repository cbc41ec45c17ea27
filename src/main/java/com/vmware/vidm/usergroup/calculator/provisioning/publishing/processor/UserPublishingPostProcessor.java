/*
 * Stores user attribute values that the adapter read back from the target after users were
 * created. updateServiceAttributes selects USER responses with a create-type status that carry
 * service attributes. saveUserAttributes then loads the tenant's user attribute definitions,
 * groups the returned values by definition and by user, and saves each definition's values in a
 * separate call. All stages run on the injected executor, and nothing is loaded or saved when no
 * response qualifies.
 */
package com.vmware.vidm.usergroup.calculator.provisioning.publishing.processor;

import com.vmware.vidm.common.async.CompletableFutures;
import com.vmware.vidm.common.async.ContextPassingExecutor;
import com.vmware.vidm.usergroup.datastore.AttributeAliasDataService;
import com.vmware.vidm.usergroup.datastore.UserDataService;
import com.vmware.vidm.usergroup.model.ResourceType;
import com.vmware.vidm.usergroup.model.business.AttributeDefinition;
import com.vmware.vidm.usergroup.model.business.ProvisioningResourceType;
import com.vmware.vidm.usergroup.provisioning.model.AdapterResponse;
import com.vmware.vidm.usergroup.provisioning.model.AdapterStatus;

import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.CompletableFuture;
import java.util.function.Function;
import java.util.stream.Collectors;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.beans.factory.annotation.Qualifier;
import org.springframework.stereotype.Service;

import static com.vmware.vidm.common.async.CompletableFutures.COMPLETED_VOID_FUTURE;

/**
 * encapsulates the publishing post processing functionality for User resources
 */
@Service
public class UserPublishingPostProcessor {
    private static final Logger log = LoggerFactory.getLogger(UserPublishingPostProcessor.class);
    private final AttributeAliasDataService attributeAliasDataService;
    private final UserDataService userDataService;
    private final ContextPassingExecutor executor;

    @Autowired
    public UserPublishingPostProcessor(UserDataService userDataService,
                                       AttributeAliasDataService attributeAliasDataService,
                                       @Qualifier("businessOperationsExecutorUgs") ContextPassingExecutor executor) {
        this.userDataService = userDataService;
        this.attributeAliasDataService = attributeAliasDataService;
        this.executor = executor;
    }

    /**
     * Plain updates are ignored: only CREATED, UPDATED_ON_CREATE and CREATED_ON_UPDATE responses
     * are considered, and only when getServiceAttributesToRead is present.
     */
    public CompletableFuture<Void> updateServiceAttributes(String tenantId,
                                                           List<AdapterResponse> adapterResponseList) {
        return CompletableFutures
                .supplyAsync(() -> adapterResponseList.stream()
                        .filter(adapterResponse ->
                                ProvisioningResourceType.USER.equals(adapterResponse.getProvisioningResourceType()))
                        .filter(adapterResponse ->
                                (adapterResponse.getStatus().equals(AdapterStatus.CREATED) || adapterResponse.getStatus().equals(AdapterStatus.UPDATED_ON_CREATE)
                                        || adapterResponse.getStatus().equals(AdapterStatus.CREATED_ON_UPDATE))
                                        && adapterResponse.getServiceAttributesToRead().isPresent())
                        .collect(Collectors.toList()), executor)
                .thenComposeAsync(filteredAdapterResponseList -> {
                    if (filteredAdapterResponseList.isEmpty()) {
                        return COMPLETED_VOID_FUTURE;
                    }
                    return saveUserAttributes(tenantId, filteredAdapterResponseList);
                }, executor);

    }

    private CompletableFuture<Void> saveUserAttributes(String tenantId,
                                                       List<AdapterResponse> adapterResponseList) {
        // Definitions are keyed by SCIM attribute name, the same key used in the adapter's
        // attribute map. Collectors.toMap throws IllegalStateException if two definitions share a
        // name, which fails the returned future.
        return attributeAliasDataService.getAllDefinitions(tenantId, ResourceType.USER)
                .thenApplyAsync(attributeDefinitions ->  attributeDefinitions.stream()
                                    .collect(Collectors.toMap(AttributeDefinition::getScimAttributeName, Function.identity())), executor)
                .thenApply(attributeDefinitionMap -> getUserAttributeMap(adapterResponseList, attributeDefinitionMap))
                .thenComposeAsync(userAttributeListByUserIdAndUadMap ->
                        CompletableFutures.allOf(userAttributeListByUserIdAndUadMap.entrySet()
                                    .stream().map(mapEntryByUad -> userDataService
                                            .saveUserAttributeValueForUsers(mapEntryByUad.getKey(), mapEntryByUad.getValue()))
                                    .toList()), executor)
                .thenAccept(userAttributeListByUserIdAndUadMap -> {
                        if (!userAttributeListByUserIdAndUadMap.isEmpty()) {
                            log.debug("Updated attributes on users");
                        }
                    });
    }

    /**
     * Builds a map from attribute definition to a map of user resource internal id to value; names
     * with no definition are logged and skipped. Example: user 11 returns {title: A} and user 12
     * returns {title: B, x: y}, with no definition for x. The result is {title: {11: A, 12: B}},
     * and one error is logged for x. If the same user appears twice for a definition, the later
     * value replaces the earlier one.
     */
    private Map<AttributeDefinition,Map<Long, String >> getUserAttributeMap(List<AdapterResponse> adapterResponseList,
                                                                            Map<String, AttributeDefinition> attributeDefinitionMap) {

        Map<AttributeDefinition,Map<Long, String >> userAttributeListByUserIdAndUadMap = new HashMap<>();
        adapterResponseList.forEach(adapterResponse ->
                adapterResponse.getServiceAttributesToRead().ifPresent(customAttrMap -> {
                    customAttrMap.entrySet().forEach(entry -> {
                        AttributeDefinition attributeDefinition = attributeDefinitionMap.get(entry.getKey());
                        if (attributeDefinition != null) {
                            // Creates the inner map the first time a definition is seen, so the
                            // put below always has a map to write into.
                            userAttributeListByUserIdAndUadMap
                                    .computeIfAbsent(attributeDefinition, k -> new HashMap<>());
                            userAttributeListByUserIdAndUadMap.get(attributeDefinition).put(adapterResponse.getProvisioningState()
                                    .getResourceInternalId(), entry.getValue());
                        } else {
                            log.error("User attribute name {} not found in definitions for resource Id in target: {}",
                                    entry.getKey(), adapterResponse.getResourceIdInTarget());
                        }
                    });
                })
        );

        return  userAttributeListByUserIdAndUadMap;
    }

}
