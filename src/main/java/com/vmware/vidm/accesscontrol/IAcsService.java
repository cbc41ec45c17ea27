/*
 * Declares tenant-scoped asynchronous operations for listing and updating rule sets, reading a
 * subject's effective rules and rule-set associations, and registering service metadata. Every
 * method returns a CompletableFuture, so callers compose or join results instead of blocking on
 * each call.
 */
package com.vmware.vidm.accesscontrol;

import com.vmware.vidm.common.media.AbstractListingMedia;

import java.util.UUID;
import java.util.concurrent.CompletableFuture;

public interface IAcsService {

    /**
     * Offset and limit are boxed Integers, so callers may pass null; how null is handled is up to
     * the implementation.
     */
    CompletableFuture<AbstractListingMedia<RuleSetMedia>> getAllRuleSets(
            String tenant, Integer offset, Integer limit, String tag);

    CompletableFuture<RuleSetMedia> updateRuleSet(
            final String tenant, final UUID ruleSetId, RuleSetMedia ruleSet);

    /**
     * Unlike getAllRuleSets, takes no offset or limit and adds an isEecacheEnabled flag.
     */
    CompletableFuture<AbstractListingMedia<RuleSetMedia>> getAllRuleSetsInternal(
            String tenant, String tag, final boolean isEecacheEnabled);

    CompletableFuture<EffectiveRulesMedia> getRulesForSubject(final String tenant,
            final SubjectTypeTO subjectType, final UUID subjectId,
            final boolean refresh, final boolean isEecacheEnabled);

    CompletableFuture<SubjectRuleSetAssociationsMedia> getSubjectRuleSetsAssociationsInternal(
            final String tenant,
            final String subjectType,
            final boolean isEecacheEnabled);

    CompletableFuture<ServiceMetadataMedia> registerService(ServiceMetadataMedia metaDataMedia);
}
