package com.vmware.vidm.accesscontrol;

import com.vmware.vidm.accesscontrol.model.Rule;
import com.vmware.vidm.accesscontrol.model.RuleSet;
import com.vmware.vidm.accesscontrol.utils.Page;
import com.vmware.vidm.accesscontrol.utils.PageInfo;

import jakarta.annotation.Nonnull;
import jakarta.annotation.Nullable;

import java.util.List;
import java.util.Optional;
import java.util.Set;
import java.util.UUID;
import java.util.concurrent.CompletableFuture;

@Nonnull
public interface RuleSetDataService {

    // Builder for RuleSet
    RuleSet aRuleSet();

    // Builder for Rule
    Rule aRule();

    // Get rule set by a page filtered by tag
    CompletableFuture<Page<RuleSet>> getAllRuleSets(
            String tenant, boolean includeBuiltInRuleSets, String tag, Optional<PageInfo> pagination);

    // Get rule set by id
    CompletableFuture<Optional<RuleSet>> getRuleSetById(String tenant, UUID id);

    /**
     * Get the rule set corresponding to the given name and tag
     *
     * @param name  - Rule set name
     * @param tag   - Unique rule set tag
     * @return A completable future of an Option of RuleSet
     */
    CompletableFuture<Optional<RuleSet>> getRuleSetByNameAndTag(String tenant, String name, String tag);

    // Get a built-in rule set by name and tag
    CompletableFuture<Optional<RuleSet>> getBuiltInRuleSetByNameAndTag(String name, String tag);

    CompletableFuture<RuleSet> createRuleSet(RuleSet ruleSet);

    CompletableFuture<RuleSet> updateRuleSet(RuleSet ruleSet);

    /**
     * Deletion is keyed by tenant as well as id, so the same id under another tenant is not
     * matched.
     */
    CompletableFuture<Void> deleteRuleSet(String tenant, UUID ruleSetId);

    CompletableFuture<List<RuleSet>> getRuleSets(String tenant, Set<UUID> ruleSetUuids);

    /**
     * Takes the tenant, the rule set and the default resource uuid in one call, and completes with a
     * single RuleSet.
     */
    CompletableFuture<RuleSet> createTenantRuleSetAndAssociations(
            String tenant, RuleSet defaultRuleSet, UUID defaultResourceUuid);

    /**
     * Same tenant, built-in flag, tag filter and paging as getAllRuleSets, but ids in
     * ruleSetsToExclude are left out. Unlike getAllRuleSets, the tag filter may be null here.
     */
    CompletableFuture<Page<RuleSet>> getAllRuleSetsExceptExcludedRuleSets(
            String tenant,
            boolean includeBuiltInRuleSets,
            @Nullable String tag,
            Optional<PageInfo> pagination,
            Set<UUID> ruleSetsToExclude);

}
