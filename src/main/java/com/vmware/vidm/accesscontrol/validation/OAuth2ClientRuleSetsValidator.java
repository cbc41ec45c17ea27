/*
 * Validates an OAuth2 client's rule set ids by loading them from RuleSetService. Requested ids
 * that do not exist, or failing that, ids of internal rule sets, are recorded on the exception
 * held by AbstractValidator. Nothing is thrown here, and the future always completes with the same
 * client entity, so any use of the recorded ids happens outside this class.
 */
package com.vmware.vidm.accesscontrol.validation;

import com.vmware.vidm.accesscontrol.RuleSetService;
import com.vmware.vidm.accesscontrol.exceptions.RuleSetInvalidException;
import com.vmware.vidm.accesscontrol.model.OAuth2Client;
import com.vmware.vidm.accesscontrol.model.RuleSet;
import com.vmware.vidm.common.async.ContextPassingExecutor;
import com.vmware.vidm.common.validation.AbstractValidator;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Set;
import java.util.UUID;
import java.util.concurrent.CompletableFuture;
import java.util.stream.Collectors;

import org.apache.commons.collections.CollectionUtils;

public class OAuth2ClientRuleSetsValidator extends AbstractValidator<OAuth2Client, RuleSetInvalidException> {

   private RuleSetService ruleSetService;
   private String tenantId;

   public OAuth2ClientRuleSetsValidator(ContextPassingExecutor executor,
                                        OAuth2Client entity, String tenantId, RuleSetService ruleSetService) {
      super(executor, new RuleSetInvalidException(), entity);
      this.ruleSetService = ruleSetService;
      this.tenantId = tenantId;
   }

   /**
    *  1. Verify if ruleset exists in system.
    *  2. If it is an internal ruleset, then disallow.
    */
   @Override
   public CompletableFuture<OAuth2Client> validate() {
      // A client with no rule set ids needs no lookup and completes at once.
      if (CollectionUtils.isNotEmpty(entity.getRuleSetIds())) {
         // Copying into a set collapses duplicate ids and keeps the removeAll below from changing
         // the entity's own list.
         Set<UUID> clientRequestedRulesetIds = new HashSet<>(entity.getRuleSetIds());

         return ruleSetService.getRuleSets(tenantId, clientRequestedRulesetIds)
                 .thenApply(fetchedRuleSets -> {
                    disAllowIfAllRuleSetsAreNotPresentOrInternal(fetchedRuleSets, clientRequestedRulesetIds);
                    return entity;
                 });
      }
      return CompletableFuture.completedFuture(entity);
   }

   private void disAllowIfAllRuleSetsAreNotPresentOrInternal(List<RuleSet> fetchedRuleSets, Set<UUID> ruleSetIds) {

      // Missing ids are found by comparing counts. When fewer rule sets come back than were
      // requested, the missing ids are recorded and the internal check is skipped. For example, a
      // request {a,b,c} that fetches a and c records [b].
      if (fetchedRuleSets.size() < ruleSetIds.size()) {
         ruleSetIds.removeAll(fetchedRuleSets.stream().map(RuleSet::getId).collect(Collectors.toSet()));
         exception.withInvalidIds(new ArrayList<>(ruleSetIds));
         return;
      }

      // Reached only when every requested rule set was found. Each one marked internal is then
      // recorded as invalid.
      List<UUID> internalRuleSetIds = fetchedRuleSets.stream()
                                                     .filter(RuleSet::isInternal)
                                                     .map(RuleSet::getId)
                                                     .collect(Collectors.toList());
      if (CollectionUtils.isNotEmpty(internalRuleSetIds)) {
         exception.withInvalidIds(internalRuleSetIds);
      }

   }

}
