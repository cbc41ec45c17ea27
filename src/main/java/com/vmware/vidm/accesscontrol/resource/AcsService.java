/*
 * Exposes rule-set listing and update, per-subject effective rules, subject-to-rule-set
 * associations and service metadata registration as asynchronous calls. Each public method maps
 * its input, calls the matching domain service, maps the result back to media and converts known
 * domain failures into HTTP-style client exceptions inside a final exceptionally stage. Stages
 * that name the inherited executor run on it, while the stages of the two internal listing calls
 * run on whichever thread completes the previous stage. Internal listings, association lookups and
 * resource-type effective rules are also handed to replenishCache together with the caller's cache
 * flag.
 */
package com.vmware.vidm.accesscontrol.resource;

import com.vmware.vidm.accesscontrol.AccessControlUriHelper;
import com.vmware.vidm.accesscontrol.EffectiveRulesMedia;
import com.vmware.vidm.accesscontrol.EffectiveRulesService;
import com.vmware.vidm.accesscontrol.IAcsService;
import com.vmware.vidm.accesscontrol.MetadataService;
import com.vmware.vidm.accesscontrol.RuleSetAssociationService;
import com.vmware.vidm.accesscontrol.RuleSetListMedia;
import com.vmware.vidm.accesscontrol.RuleSetMedia;
import com.vmware.vidm.accesscontrol.RuleSetService;
import com.vmware.vidm.accesscontrol.ServiceMetadataMedia;
import com.vmware.vidm.accesscontrol.SubjectRuleSetAssociationsMedia;
import com.vmware.vidm.accesscontrol.SubjectTypeTO;
import com.vmware.vidm.accesscontrol.cache.CacheUtils;
import com.vmware.vidm.accesscontrol.exceptions.BuiltInRuleSetNotEditable;
import com.vmware.vidm.accesscontrol.exceptions.InvalidPageInfoException;
import com.vmware.vidm.accesscontrol.exceptions.RuleSetAlreadyExistsException;
import com.vmware.vidm.accesscontrol.exceptions.RuleSetInvalidException;
import com.vmware.vidm.accesscontrol.exceptions.RuleSetNotFoundException;
import com.vmware.vidm.accesscontrol.exceptions.RulesUnsupportedSubjectType;
import com.vmware.vidm.accesscontrol.exceptions.ServiceMetadataAlreadyExistsException;
import com.vmware.vidm.accesscontrol.exceptions.ServiceMetadataInvalidException;
import com.vmware.vidm.accesscontrol.exceptions.ServiceMetadataNotFoundException;
import com.vmware.vidm.accesscontrol.mapper.EffectiveRulesMapper;
import com.vmware.vidm.accesscontrol.mapper.RuleSetMapper;
import com.vmware.vidm.accesscontrol.mapper.ServiceMetadataMapper;
import com.vmware.vidm.accesscontrol.mapper.SubjectRuleSetAssociationMapper;
import com.vmware.vidm.accesscontrol.model.EffectiveRules;
import com.vmware.vidm.accesscontrol.model.RuleSet;
import com.vmware.vidm.accesscontrol.model.SubjectRuleSetAssociations;
import com.vmware.vidm.accesscontrol.model.SubjectType;
import com.vmware.vidm.accesscontrol.utils.Page;
import com.vmware.vidm.accesscontrol.utils.PageInfo;
import com.vmware.vidm.common.http.client.exception.ScBadRequestException;
import com.vmware.vidm.common.http.client.exception.ScConflictException;
import com.vmware.vidm.common.http.client.exception.ScNotFoundException;
import com.vmware.vidm.common.media.AbstractListingMedia;
import com.vmware.vidm.common.persistence.exceptions.OptimisticLockingException;
import com.vmware.vidm.crypto.DummyResponse;
import com.vmware.vidm.eecache.KeyBuilder;

import java.util.Optional;
import java.util.Set;
import java.util.UUID;
import java.util.concurrent.CompletableFuture;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Component;

// This annotation allow autoDetecting this bean as dependency injection of service
@Component
public class AcsService extends AbstractBaseResource implements IAcsService {
    private static final Logger log = LoggerFactory.getLogger(AcsService.class);

    /**
     * Passed as true to both listing calls, so built-in rule sets are always requested alongside
     * tenant ones.
     */
    private static final boolean INCLUDE_BUILTIN_RULESETS = true;
    /**
     * Kept as a string and parsed in sendResponse, where it stands in for a null page size.
     */
    public final static String DEFAULT_PAGE_SIZE = "20";

    @Autowired
    private RuleSetMapper ruleSetMapper;

    @Autowired
    private RuleSetService ruleSetService;

    @Autowired
    private EffectiveRulesService effectiveRulesService;
    @Autowired
    private EffectiveRulesMapper mapper;

    @Autowired
    private AccessControlUriHelper uriHelper;

    private static final String QUERY_PARAM_TAG = "tag";

    @Autowired
    private ServiceMetadataMapper serviceMetadataMapper;

    @Autowired
    private MetadataService metadataService;

    /**
     * Used only to build EXCLUSIONS, the single id passed to the association lookup.
     */
    private static final UUID DEFAULT_ACCESS_POLICY_SUBJECT_ID = UUID.fromString("00000000-0000-0000-0000-000000000000");
    private static final Set<UUID> EXCLUSIONS = Set.of(DEFAULT_ACCESS_POLICY_SUBJECT_ID);

    @Autowired
    private RuleSetAssociationService ruleSetAssociationService;

    @Autowired
    private SubjectRuleSetAssociationMapper subjectRuleSetAssociationMapper;

    /**
     * Any stage failure reaches exceptionally wrapped in a CompletionException, which is why each
     * branch tests e.getCause() rather than e itself.
     */
    @Override
    public CompletableFuture<AbstractListingMedia<RuleSetMedia>> getAllRuleSets(String tenantId, Integer startIndex,
            Integer pageSize, String tag) {

        // Building the PageInfo inside supplyAsync means a rejected start or size surfaces as a
        // failed future, where it can be mapped to a bad request instead of escaping
        // synchronously.
        return CompletableFuture.supplyAsync(() -> new PageInfo().withStart(startIndex).withSize(pageSize), executor)
                .thenComposeAsync(
                        pageInfo -> ruleSetService.getAllRuleSets(tenantId, INCLUDE_BUILTIN_RULESETS, tag, Optional.of(pageInfo)), executor)
                .thenApplyAsync(
                        ruleSetsPage ->
                                sendResponse(ruleSetsPage, pageSize),
                        executor)
                .exceptionally(e -> {
                    if (e.getCause() instanceof RuleSetNotFoundException) {
                        throw new ScNotFoundException(new DummyResponse(), e.getCause());
                    } else if (e.getCause() instanceof InvalidPageInfoException) {
                        throw new ScBadRequestException(new DummyResponse(), e.getCause());
                    }
                    // Unmapped failures are wrapped whole, including the CompletionException, so
                    // the original cause sits one level deeper.
                    throw new RuleSetGenericExceptions(e);
                });
    }

    /**
     * The tenant and id from the call are set on the mapped rule set after mapping, so the service
     * receives those values whatever the media carries.
     */
    @Override
    public CompletableFuture<RuleSetMedia> updateRuleSet(final String tenantId, final UUID id, RuleSetMedia ruleSetMedia) {
        log.debug("Updating the ruleSet with id {} from tenant {}.", id, tenantId);
        return CompletableFuture
                                .supplyAsync(() ->
                                        ruleSetMapper.fromMedia(ruleSetMedia)
                                                .withTenantId(tenantId)
                                                .withId(id), executor)
                                .thenComposeAsync(provided -> ruleSetService.updateRuleSet(provided), executor)
                                .thenApplyAsync(ruleSet -> ruleSetMapper.toMedia(ruleSet), executor)
                                .exceptionally(e -> {
                                    // Duplicate rule sets and optimistic-lock clashes both become
                                    // conflicts, while a built-in or invalid rule set becomes a
                                    // bad request and a missing one becomes not found.
                                    if (e.getCause() instanceof RuleSetAlreadyExistsException) {
                                        throw new ScConflictException(new DummyResponse(), e.getCause());
                                    } else if (e.getCause() instanceof BuiltInRuleSetNotEditable) {
                                        throw new ScBadRequestException(new DummyResponse(), e.getCause());
                                    } else if (e.getCause() instanceof RuleSetInvalidException) {
                                        throw new ScBadRequestException(new DummyResponse(), e.getCause());
                                    }  else if (e.getCause() instanceof OptimisticLockingException) {
                                        throw new ScConflictException(new DummyResponse(), e.getCause());
                                    }  else if (e.getCause() instanceof RuleSetNotFoundException) {
                                        throw new ScNotFoundException(new DummyResponse(), e.getCause());
                                    }
                                    throw new RuleSetGenericExceptions(e);
                                });
    }

    /**
     * Lists every rule set without paging, since Optional.empty() passes no page info, and no
     * stage here is given the executor.
     */
    @Override
    public CompletableFuture<AbstractListingMedia<RuleSetMedia>> getAllRuleSetsInternal(
            String tenantId, String tag, final boolean isEecacheEnabled) {
        return ruleSetService
                .getAllRuleSets(tenantId, INCLUDE_BUILTIN_RULESETS, tag, Optional.empty())
                .thenApply(ruleSetsPage -> ruleSetMapper.toMedia(ruleSetsPage.getElements()))
        .thenApply(ruleSetMediaList -> {
            AbstractListingMedia<RuleSetMedia> rulesSetListMedia =
                        new RuleSetListMedia().withItems(ruleSetMediaList);

                // The cache key binds the tenant and the tag to the placeholder names in the
                // template, so each tenant and tag pair has its own entry.
                replenishCache(new KeyBuilder("RULESETS-INTERNAL--ACS--{x-tenant-id}--{tag}")

                                    .withVariable("x-tenant-id", tenantId)
                                    .withVariable(QUERY_PARAM_TAG, tag).build(), rulesSetListMedia, isEecacheEnabled);
                // The listing is returned whether or not caching is enabled; the flag is only
                // passed on to replenishCache.
                return rulesSetListMedia;

                })
                .exceptionally(
                        e -> {
                            // Same mapping as the paged listing, although without page info an
                            // InvalidPageInfoException is not expected from this path.
                            if (e.getCause() instanceof RuleSetNotFoundException) {
                                throw new ScNotFoundException(new DummyResponse(), e.getCause());
                            } else if (e.getCause() instanceof InvalidPageInfoException) {
                                throw new ScBadRequestException(new DummyResponse(), e.getCause());
                            }
                            throw new RuleSetGenericExceptions(e);
                        });

    }

    @Override
    public CompletableFuture<EffectiveRulesMedia> getRulesForSubject(final String tenantId, final SubjectTypeTO subjectTypeTO, final UUID subjectId,
                                                                     final boolean refresh, final boolean isEecacheEnabled) {
        // A null subject type is logged as noSubject rather than dereferenced, and it is passed on
        // unchanged.
        log.debug("Getting the effective rules for subject type {} with id {} from tenant {}.", subjectTypeTO == null ? "noSubject" : subjectTypeTO.name(), subjectId, tenantId);
        return getEffectiveRulesForSubject(tenantId, subjectTypeTO, subjectId, refresh, isEecacheEnabled);
    }

    @Override
    public CompletableFuture<SubjectRuleSetAssociationsMedia> getSubjectRuleSetsAssociationsInternal(final String tenantId, final String subjectType,
                                                                                              final boolean isEecacheEnabled) {

        // The first valueOf validates the string: an unknown name throws IllegalArgumentException
        // inside supplyAsync, which exceptionally turns into a bad request, while a null name
        // throws NullPointerException and falls through to the generic wrapper.
        return CompletableFuture.supplyAsync(() -> SubjectType.valueOf(subjectType), executor)
                .thenCompose(subject -> ruleSetAssociationService.getRuleSetsAssociations(tenantId, SubjectType.valueOf(subjectType), EXCLUSIONS))
                .thenApply(subjectRuleSetsAssociations -> cacheAndSendOkResponse(tenantId, SubjectType.valueOf(subjectType), subjectRuleSetsAssociations, isEecacheEnabled))
                .exceptionally(e -> {
                    if (e.getCause() instanceof IllegalArgumentException) {
                        // Unlike the other mappings, this bad request carries a null response
                        // instead of a DummyResponse.
                        throw new ScBadRequestException(null, e.getCause());
                    }
                    throw new RuleSetGenericExceptions(e);
                });
    }

    /**
     * The same call serves add and update, since the service method is addOrUpdateMetadata.
     */
    @Override
    public CompletableFuture<ServiceMetadataMedia> registerService(ServiceMetadataMedia serviceMetadataMedia) {
        log.debug("Registering a new service metdata {}.", serviceMetadataMedia);
        return CompletableFuture
                .supplyAsync(() -> serviceMetadataMapper.fromServiceMetadataMedia(serviceMetadataMedia), executor)
                .thenComposeAsync(provided -> metadataService.addOrUpdateMetadata(provided), executor)
                .thenApplyAsync(metadata -> {
                    ServiceMetadataMedia media = serviceMetadataMapper.toServiceMetadataMedia(metadata);
                    // The self link is built from the stored id, e.g. an id of abc gives
                    // /acs/services/abc.
                    media.withSelfUri("/acs/services/" + media.getId());

                    return media;
                }, executor)
                .exceptionally(e -> {
                    // Metadata and rule-set duplicates and lock clashes become conflicts, invalid
                    // metadata or rule sets become bad requests, and missing metadata becomes not
                    // found.
                    if (e.getCause() instanceof ServiceMetadataAlreadyExistsException) {
                        throw new ScConflictException(new DummyResponse(), e.getCause());
                    } else if (e.getCause() instanceof ServiceMetadataInvalidException) {
                        throw new ScBadRequestException(new DummyResponse(), e.getCause());
                    } else if (e.getCause() instanceof RuleSetInvalidException) {
                        throw new ScBadRequestException(new DummyResponse(), e.getCause());
                    } else if (e.getCause() instanceof RuleSetAlreadyExistsException) {
                        throw new ScConflictException(new DummyResponse(), e.getCause());
                    }  else if (e.getCause() instanceof OptimisticLockingException) {
                        throw new ScConflictException(new DummyResponse(), e.getCause());
                    }  else if (e.getCause() instanceof ServiceMetadataNotFoundException) {
                        throw new ScNotFoundException(new DummyResponse(), e.getCause());
                    }
                    throw new RuleSetGenericExceptions(e);
                });
    }

    /**
     * Maps the transport subject type to the domain type on the executor, fetches the effective
     * rules with the refresh flag, then builds the response; only RulesUnsupportedSubjectType is
     * mapped, to not found.
     */
    private CompletableFuture<EffectiveRulesMedia> getEffectiveRulesForSubject(final String tenantId, final SubjectTypeTO subjectTypeTO,
                                                                               final UUID subjectId, boolean refresh, boolean isEecacheEnabled){
        return CompletableFuture
                .supplyAsync(() -> mapper.toSubjectType(subjectTypeTO), executor)
                .thenComposeAsync(subjectType -> effectiveRulesService.getEffectiveRules(tenantId, subjectType, subjectId, refresh), executor)
                .thenApplyAsync(effectiveRules -> createSuccessfulResponseAndEndContext(tenantId, effectiveRules, subjectId, subjectTypeTO, isEecacheEnabled), executor)
                .exceptionally(e -> {
                    if (e.getCause() instanceof RulesUnsupportedSubjectType) {
                        throw new ScNotFoundException(new DummyResponse(), e.getCause());
                    }
                    throw new RuleSetGenericExceptions(e);
                });
    }

    /**
     * Maps the effective rules to media and then branches on the subject type: every type other
     * than resource, null included, gets the rules-me link, and only resource responses are
     * offered to the cache.
     */
    private EffectiveRulesMedia createSuccessfulResponseAndEndContext(
            String tenantId, EffectiveRules effectiveRules, UUID subjectId, SubjectTypeTO subjectTypeTO, boolean isEecacheEnabled){
        EffectiveRulesMedia effectiveRulesMedia = mapper.toMedia(effectiveRules);

        if (subjectTypeTO != SubjectTypeTO.resource) {
            // Note: Not adding _rules_me link in case of resource path.
            addRulesMeLink(effectiveRulesMedia);
        } else {
            // The key comes from CacheUtils using the tenant, the subject type's string form and
            // the subject id, so each resource subject is cached separately.
            replenishCache(CacheUtils.buildEECacheKeyForEffectiveRules(tenantId,
                    subjectTypeTO.toString(), subjectId), effectiveRulesMedia, isEecacheEnabled);
        }
        // The guard avoids calling getAuthTokenRule and getExpiry for the arguments when debug
        // logging is off.
        if (log.isDebugEnabled()) {
           log.debug("Returning rules {} for subjectType:{}, subjectId:{}, expiresAt: {}",
                    effectiveRulesMedia.getAuthTokenRule(), subjectTypeTO, subjectId, effectiveRulesMedia.getAuthTokenRule().getExpiry());
        }
        return effectiveRulesMedia;
    }

    /**
     * Maps the associations, offers them to the cache under the service-built key and returns the
     * same media object.
     */
    private SubjectRuleSetAssociationsMedia cacheAndSendOkResponse(final String tenantId,
                                                                   final SubjectType subjectType,
                                                                   final SubjectRuleSetAssociations subjectRuleSetAssociations,
                                                                   final boolean isEecacheEnabled) {
        SubjectRuleSetAssociationsMedia response = subjectRuleSetAssociationMapper.toMedia(subjectRuleSetAssociations);
        replenishCache(buildKey(tenantId, subjectType),
                response, isEecacheEnabled);
        return response;
    }

    /**
     * Takes the internal rules-me URI from the helper and sets it on the auth token rule via
     * refetchLink.
     */
    private void addRulesMeLink(EffectiveRulesMedia effectiveRulesMedia) {
        String rulesMeLink = uriHelper.getRulesMeLinkInternal();
        effectiveRulesMedia.getAuthTokenRule().refetchLink(rulesMeLink);
    }

    /**
     * Turns a page into list media carrying total count, total pages, page number, page size and
     * links built on /acs/rulesets.
     */
    private AbstractListingMedia<RuleSetMedia> sendResponse(Page<RuleSet> ruleSetsPage, Integer pageSize) {
        // A null page size becomes 20, e.g. a request without a size reports a page size of 20
        // even if the service applied its own default.
        Integer size = pageSize == null ? Integer.valueOf(DEFAULT_PAGE_SIZE) : pageSize;
        // The total element count is narrowed to int for the media's total count.
        return new RuleSetListMedia()
                .withTotalCount((int) ruleSetsPage.getTotalElements())
                .withTotalPages(ruleSetsPage.getTotalPages()).withPageNumber(ruleSetsPage.getPageNumber())
                .withPageSize(size).buildUris("/acs/rulesets")
                .withItems(ruleSetMapper
                    .toMedia(ruleSetsPage.getElements()));
    }

    /**
     * Key creation is delegated to the association service, so this class does not build the
     * format itself.
     */
    private String buildKey(final String tenantId, final SubjectType subjectType) {
        return ruleSetAssociationService.buildKey(tenantId, subjectType);
    }

    /**
     * Carries any failure that has no specific HTTP mapping, keeping the caught throwable as its
     * cause.
     */
    private final class RuleSetGenericExceptions extends RuntimeException{

        public RuleSetGenericExceptions(Throwable e) {
            super(e);
        }
    }
}
