package com.vmware.vidm.accesscontrol;

import com.vmware.vidm.common.media.AbstractListingMedia;

import java.util.UUID;
import java.util.concurrent.CompletableFuture;

/**
 * Every call returns a CompletableFuture, so results arrive asynchronously and must be composed or
 * joined.
 */
public interface IAcsService {

    /**
     * Offset and limit are boxed Integers, so callers may pass null.
     */
    CompletableFuture<AbstractListingMedia<RuleSetMedia>> getAllRuleSets(
            String tenant, Integer offset, Integer limit, String searchstring);

    CompletableFuture<RuleSetMedia> updateRuleSet(
            final String tenant, final UUID ruleSetId, RuleSetMedia ruleSet);

    /**
     * Unlike getAllRuleSets, takes no offset or limit and adds an enabledOnly filter.
     */
    CompletableFuture<AbstractListingMedia<RuleSetMedia>> getAllRuleSetsInternal(
            String tenant, String searchstring, final boolean enabledOnly);

    CompletableFuture<EffectiveRulesMedia> getRulesForSubject(final String tenant,
            final SubjectTypeTO subjectType, final UUID subjectId,
            final boolean includeGroups, final boolean enabledOnly);

    CompletableFuture<SubjectRuleSetAssociationsMedia> getSubjectRuleSetsAssociationsInternal(
            final String tenant,
            final String searchstring,
            final boolean enabledOnly);

    CompletableFuture<ServiceMetadataMedia> registerService(ServiceMetadataMedia metaDataMedia);
}
