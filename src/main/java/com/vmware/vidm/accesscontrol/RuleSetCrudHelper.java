/*
 * Compares stored rule sets with requested ones by case-insensitive name and splits them into sets
 * to add, update and delete. Before comparing, a requested rule set that matches a stored one
 * takes on its id, version and created date, so RuleSetComparer.same can treat the two alike. Rule
 * sets that match and compare the same are left out of the result.
 */
package com.vmware.vidm.accesscontrol;

import com.vmware.vidm.accesscontrol.model.RuleSet;
import com.vmware.vidm.accesscontrol.utils.RuleSetComparer;

import jakarta.annotation.Nullable;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Optional;
import java.util.stream.Collectors;

import org.apache.commons.lang3.StringUtils;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.util.CollectionUtils;

public class RuleSetCrudHelper {

    private static final Logger log = LoggerFactory.getLogger(RuleSetCrudHelper.class);

    private RuleSetCrudHelper() {
        throw new IllegalStateException("Utility class");
    }

    /**
     * For example, existing [A, B] and new [a, C] give delete [B] and add [C], and "a" goes to
     * update only if it differs from A; if existing is null or empty, newRuleSets is returned as
     * the add list as-is, even when null.
     */
    public static RuleSetDiff getRuleSetDiff(@Nullable List<RuleSet> existingRuleSets, @Nullable List<RuleSet> newRuleSets) {
        //Early break if one list is empty
        if (CollectionUtils.isEmpty(existingRuleSets)) {
            return new RuleSetDiff(newRuleSets, Collections.emptyList(), Collections.emptyList());
        }
        if (CollectionUtils.isEmpty(newRuleSets)) {
            return new RuleSetDiff(Collections.emptyList(), Collections.emptyList(), existingRuleSets);
        }

        // Get list of ruleset to delete
        List<RuleSet> rulesetsToDelete = existingRuleSets.stream()
            .filter(ruleSet -> newRuleSets.stream().noneMatch(
                newRuleSet -> StringUtils.equalsIgnoreCase(newRuleSet
            .getName(), ruleSet.getName())))
            .collect(Collectors.toList());

        List<RuleSet> ruleSetsToAdd = new ArrayList<>();
        List<RuleSet> ruleSetsToUpdate = new ArrayList<>();
        List<RuleSet> unchangedRuleSets = new ArrayList<>();
        newRuleSets.forEach(ruleSet -> {
            // If several stored rule sets share a name apart from case, findAny may pick any of
            // them.
            Optional<RuleSet> ruleSetExistingOpt = existingRuleSets.stream().filter(existing -> StringUtils.equalsIgnoreCase(ruleSet.getName(), existing.getName())).findAny();
            if (!ruleSetExistingOpt.isPresent()) {
                // No existing ruleset with this name, so it should be added
                ruleSetsToAdd.add(ruleSet);
            } else {
                RuleSet ruleSetExisting = ruleSetExistingOpt.get();

                // make sure the new ruleSet has the same Id as the existing ruleSet
                // in order to facilitate method RuleSetComparer.same()
                updateRuleSetFromExisting(ruleSet, ruleSetExisting);

                log.debug("Built-in ruleSet already exists {}", ruleSet.getName());
                // check whether ruleSet is changed
                // if changed then add to update list, else add to unchanged list
                if( RuleSetComparer.same(ruleSet, ruleSetExisting) ) {
                    unchangedRuleSets.add(ruleSetExisting);
                } else {
                    ruleSetsToUpdate.add(ruleSet);
                }
            }
        }); 
    
        return new RuleSetDiff(ruleSetsToAdd, ruleSetsToUpdate, rulesetsToDelete);
    }
    
    /**
     * Copies only the persistence identity fields and returns the same instance so the call can be
     * chained.
     */
    public static RuleSet updateRuleSetFromExisting(RuleSet ruleSetToUpdate, RuleSet existingRuleSet) {
        ruleSetToUpdate.setId(existingRuleSet.getId());
        ruleSetToUpdate.setVersion(existingRuleSet.getVersion());
        ruleSetToUpdate.setCreatedDate(existingRuleSet.getCreatedDate());
        return ruleSetToUpdate;
    }

    /**
     * Holds the caller's lists by reference without copying them; it can only be built by
     * getRuleSetDiff.
     */
    public static class RuleSetDiff {
        private List<RuleSet> newRuleSets;
        private List<RuleSet> updatedRuleSets;
        private List<RuleSet> removedRuleSets;

        private RuleSetDiff(List<RuleSet> newRuleSets, List<RuleSet> updatedRuleSets, List<RuleSet> removedRuleSets) {
            this.newRuleSets = newRuleSets;
            this.updatedRuleSets = updatedRuleSets;
            this.removedRuleSets = removedRuleSets;
        }

        public List<RuleSet> getNewRuleSets() {
            return newRuleSets;
        }

        public List<RuleSet> getUpdatedRuleSets() {
            return updatedRuleSets;
        }

        public List<RuleSet> getRemovedRuleSets() {
            return removedRuleSets;
        }
    }
}
