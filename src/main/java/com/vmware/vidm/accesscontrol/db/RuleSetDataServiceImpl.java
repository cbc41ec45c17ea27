/*
 * Persists and queries access-control rule sets for a tenant, running every repository call on the
 * shared database executor and returning CompletableFutures. Most reads skip internal rule sets
 * and, when asked, widen the tenant filter to include the fixed built-in tenant id. Paged reads
 * turn optional page info into a name-sorted PageRequest and convert the repository page with a
 * shared PageUtils. Creates stamp an id and a created date before narrowing the model to the
 * RuleSetDb entity, while update and delete first re-read the rule set through getRuleSetById, so
 * a missing one fails with RuleSetNotFoundException. Each chain ends in the inherited
 * convertAndThrow.
 */
package com.vmware.vidm.accesscontrol.db;

import static com.vmware.vidm.accesscontrol.db.RuleSetDataServiceUtilities.asRuleSetDb;
import static java.util.concurrent.CompletableFuture.supplyAsync;

import com.google.common.collect.Sets;
import com.vmware.vidm.accesscontrol.RuleSetDataService;
import com.vmware.vidm.accesscontrol.db.entity.RuleDb;
import com.vmware.vidm.accesscontrol.db.entity.RuleSetDb;
import com.vmware.vidm.accesscontrol.db.repository.RuleSetCustomRepository;
import com.vmware.vidm.accesscontrol.db.repository.RuleSetRepository;
import com.vmware.vidm.accesscontrol.exceptions.RuleSetNotFoundException;
import com.vmware.vidm.accesscontrol.model.Rule;
import com.vmware.vidm.accesscontrol.model.RuleSet;
import com.vmware.vidm.accesscontrol.rds.utils.PageUtils;
import com.vmware.vidm.accesscontrol.utils.Page;
import com.vmware.vidm.accesscontrol.utils.PageInfo;
import com.vmware.vidm.common.async.ContextPassingExecutor;
import com.vmware.vidm.common.tracing.aop.TraceSubsegment;

import jakarta.annotation.Nonnull;
import jakarta.annotation.Nullable;

import java.util.List;
import java.util.Optional;
import java.util.Set;
import java.util.UUID;
import java.util.concurrent.CompletableFuture;
import java.util.function.Function;

import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.beans.factory.annotation.Qualifier;
import org.springframework.data.domain.PageRequest;
import org.springframework.data.domain.Sort;
import org.springframework.stereotype.Service;

@Service
@Nonnull
@TraceSubsegment
public class RuleSetDataServiceImpl extends AbstractDataServiceImpl implements RuleSetDataService {

    @Autowired
    private RuleSetRepository ruleSetRepository;

    @Autowired
    @Qualifier("dbOperationsExecutor")
    private ContextPassingExecutor executor;

    @Autowired
    private RuleSetCustomRepository ruleSetCustomRepository;

    /**
     * Case-insensitive ascending order on name, applied only to paged reads, because without page
     * info no PageRequest and so no sort is built here.
     */
    private static final Sort.Order ORDER = new Sort.Order(Sort.Direction.ASC, "name").ignoreCase();
    private static final Sort SORT_BY_NAME_ASC = Sort.by(ORDER);

    /**
     * Shared by both paged reads to turn the repository page into the service's Page type.
     */
    private static final PageUtils<RuleSet> RULESET_PAGE_UTILS = new PageUtils<>();

    /**
     * Hands out a RuleSetDb, so rule sets built from it pass the asRuleSetDb check on create and
     * update.
     */
    @Override
    public RuleSet aRuleSet() {
        return new RuleSetDb();
    }

    @Override
    public Rule aRule() {
        return new RuleDb();
    }

    /**
     * The page request and tenant set are built on the calling thread, so a bad page index fails
     * before any future exists. Conversion to Page comes before exceptionally, so a failure in
     * either the query or the conversion reaches convertAndThrow.
     */
    @Override
    public CompletableFuture<Page<RuleSet>> getAllRuleSets(final String tenantId, final boolean includeBuiltInRuleSets, final String tag, final Optional<PageInfo> pageInfoOptional) {
        final PageRequest pageRequest = getPageRequestOrDefault(pageInfoOptional);

        final Set<String> tenantIds = getTenantIds(tenantId, includeBuiltInRuleSets);
        return supplyAsync(() -> ruleSetRepository.findByTenantIdInAndTagAndInternalFalse(tenantIds, tag, pageRequest),
                         executor)
                .thenApply(RULESET_PAGE_UTILS::convertToPage)
                .exceptionally(this::<Page<RuleSet>>convertAndThrow);
    }

    @Override
    public CompletableFuture<Optional<RuleSet>> getRuleSetById(final String tenantId, final UUID id) {
        // The Optional wrap follows exceptionally, so a null from the repository becomes
        // Optional.empty and a failed query is not turned into an empty result.
        return supplyAsync(() -> ruleSetRepository.findByIdAndTenantIdAndInternalFalse(id, tenantId), executor)
                .exceptionally(this::convertAndThrow)
                .thenApply(Optional::ofNullable);
    }

    @Override
    public CompletableFuture<Optional<RuleSet>> getRuleSetByNameAndTag(final String tenantId, final String name, final String tag) {
        return supplyAsync(() -> ruleSetRepository.findByTenantIdAndNameAndTagAndInternalFalse(tenantId, name, tag), executor)
                .exceptionally(this::convertAndThrow)
                .thenApply(Optional::ofNullable);
    }

    @Override
    public CompletableFuture<Optional<RuleSet>> getBuiltInRuleSetByNameAndTag(final String name, final String tag) {
        // Delegates to the tenant lookup with the fixed built-in tenant id, the same id
        // getTenantIds adds for built-in rule sets.
        return getRuleSetByNameAndTag("00000000-0000-0000-0000-000000000000", name, tag);
    }

    @Override
    public CompletableFuture<RuleSet> createRuleSet(final RuleSet ruleSet) {
        // Stamps a fresh random id and a created date before the save. A model that is not a
        // RuleSetDb throws IllegalArgumentException inside the supplier, so it fails the future.
        // The identity step only retypes the saved entity as RuleSet.
        return supplyAsync(() -> ruleSetRepository.save(asRuleSetDb(ruleSet.withId(UUID.randomUUID()).withCreatedDate())),
                         executor)
                .exceptionally(this::convertAndThrow)
                .thenApply(Function.<RuleSet>identity());
    }

    @Override
    public CompletableFuture<RuleSet> updateRuleSet(final RuleSet ruleSet) {
        // The existence check reuses getRuleSetById with the caller's tenant and id, so a rule set
        // under another tenant counts as missing. Only the presence of the fetched copy is used.
        // The caller's object, stamped with a modified date, is what gets saved on the executor.
        return getRuleSetById(ruleSet.getTenantId(), ruleSet.getId())
                .<RuleSet>thenApplyAsync(ruleSetFetched ->
                                    {
                                        if (ruleSetFetched.isPresent()) {
                                            return ruleSetRepository.save(
                                                    (RuleSetDb) asRuleSetDb(ruleSet).withModifiedDate());
                                        } else {
                                            // Thrown inside the async stage, so it completes the
                                            // future exceptionally and reaches convertAndThrow
                                            // below.
                                            throw RuleSetNotFoundException.withId(ruleSet.getId());
                                        }
                                    }, executor)
                .exceptionally(this::<RuleSet>convertAndThrow);
    }

    @Override
    public CompletableFuture<Void> deleteRuleSet(final String tenantId, final UUID id) {
        // Runs lookup, then the not-found check, then the delete. The delete runs on the executor
        // and is given the fetched entity cast to RuleSetDb, not an object built from the id.
        return getRuleSetById(tenantId, id)
                .thenApply(ruleSetToDeleteOpt -> ruleSetToDeleteOpt.orElseThrow(() -> RuleSetNotFoundException.withId(id)))
                .thenAcceptAsync(ruleSetToDelete -> ruleSetRepository.delete((RuleSetDb) ruleSetToDelete), executor)
                .exceptionally(this::convertAndThrow);
    }

    @Override
    public CompletableFuture<List<RuleSet>> getRuleSets(final String tenantId, final Set<UUID> ruleSetIds) {
        // Unlike the paged reads, this query takes no page request and does not add the built-in
        // tenant id.
        return supplyAsync(() -> ruleSetRepository.findByTenantIdAndIdInOrderByNameAsc(tenantId, ruleSetIds),
                           executor)
                .exceptionally(this::<List<RuleSet>>convertAndThrow);
    }

    /**
     * Returns null when no page info is given, and that null is passed to the repository
     * unchanged. Example: startIndex 3 and pageSize 20 give zero-based page 2 of 20 rows sorted by
     * name. startIndex 0 would give -1, which PageRequest.of rejects with
     * IllegalArgumentException.
     */
    @Nullable
    private PageRequest getPageRequestOrDefault(final Optional<PageInfo> pageInfoOptional) {
        PageRequest pageRequest = null;
        if (pageInfoOptional.isPresent()) {
            pageRequest = PageRequest.of(pageInfoOptional.get().getStartIndex() - 1, pageInfoOptional.get().getPageSize(), SORT_BY_NAME_ASC);
        }
        return pageRequest;
    }

    @Override
    public CompletableFuture<RuleSet> createTenantRuleSetAndAssociations(final String tenantId,
                                                                         final RuleSet defaultRuleSet,
                                                                         final UUID defaultResourceUuid) {
        // Uses the same id and created-date stamping as createRuleSet, then hands the entity and
        // the default resource id to the custom repository in a single call.
        return supplyAsync(() -> ruleSetCustomRepository.createTenantRuleSetAndAssociations(tenantId, asRuleSetDb(defaultRuleSet.withId(UUID.randomUUID()).withCreatedDate()), defaultResourceUuid), executor)
                .exceptionally(this::convertAndThrow);
    }

    /**
     * Same flow as getAllRuleSets, with one more filter that drops the ids in excludedRuleSets.
     * The tag may be null.
     */
    @Override
    public CompletableFuture<Page<RuleSet>> getAllRuleSetsExceptExcludedRuleSets(final String tenantId, final boolean includeBuiltInRuleSets, final @Nullable String tag, final Optional<PageInfo> pageInfoOptional, final Set<UUID> excludedRuleSets) {
        final PageRequest pageRequest = getPageRequestOrDefault(pageInfoOptional);

        final Set<String> tenantIds = getTenantIds(tenantId, includeBuiltInRuleSets);
        return supplyAsync(() -> ruleSetRepository.findByTenantIdInAndTagAndInternalFalseAndIdNotIn(tenantIds, tag, excludedRuleSets, pageRequest),
                           executor)
                .thenApply(RULESET_PAGE_UTILS::convertToPage)
                .exceptionally(this::convertAndThrow);
    }

    /**
     * Uses a hash set, so if tenantId already equals the built-in id the set holds one entry.
     */
    private Set<String> getTenantIds(final String tenantId, final boolean includeBuiltInRuleSets) {
        return includeBuiltInRuleSets ? Sets.newHashSet(tenantId, "00000000-0000-0000-0000-000000000000") : Sets.newHashSet(tenantId);
    }

}
