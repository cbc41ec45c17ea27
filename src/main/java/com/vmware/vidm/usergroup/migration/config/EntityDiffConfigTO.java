/*
 * Abstract base for the diff configuration of one kind of entity: a set of attributes to ignore, a
 * set of critical attributes and one required threshold. Subclasses bind T to their own type, so
 * the fluent with-methods return the subclass and calls can be chained. Validation rules sit on
 * the getters: each set element carries SimpleAttributeName, and the threshold must be non-null
 * and is validated in turn.
 */
package com.vmware.vidm.usergroup.migration.config;

import com.vmware.vidm.usergroup.validation.SimpleAttributeName;

import io.swagger.v3.oas.annotations.media.Schema;

import jakarta.validation.Valid;
import jakarta.validation.constraints.NotNull;

import java.util.Set;

public abstract class EntityDiffConfigTO<T extends EntityDiffConfigTO> {

   private Set<String> defaultAttributesToIgnore;

   private Set<String> criticalAttributes;

   private EntityDiffThresholdTO threshold;

   @Schema(description = "List of default attributes to ignore", example = "[\"domain\"]")
   public Set<@SimpleAttributeName String> getDefaultAttributesToIgnore() {
      return defaultAttributesToIgnore;
   }

   /**
    * Stores the given set itself, not a copy, so later changes by the caller show through this
    * object.
    */
   public void setDefaultAttributesToIgnore(Set<String> defaultAttributesToIgnore) {
      this.defaultAttributesToIgnore = defaultAttributesToIgnore;
   }

   @Schema(description = "List of critical attributes - critical attributes have separate thresholds", example = "[\"externalId\"]")
   public Set<@SimpleAttributeName String> getCriticalAttributes() {
      return criticalAttributes;
   }

   public void setCriticalAttributes(Set<String> criticalAttributes) {
      this.criticalAttributes = criticalAttributes;
   }

   /**
    * Valid makes validation descend into the threshold's own constraints, and NotNull rejects a
    * config that has no threshold at all.
    */
   @Schema(description = "Thresholds for attribute differences and missing users")
   @Valid
   @NotNull(message = "migration.threshold.config.required")
   public EntityDiffThresholdTO getThreshold() {
      return threshold;
   }

   public void setThreshold(EntityDiffThresholdTO threshold) {
      this.threshold = threshold;
   }

   /**
    * The cast to T is unchecked; it yields the subclass only because each subclass here declares
    * itself as T.
    */
   public T withDefaultAttributesToIgnore(Set<String> defaultAttributesToIgnore) {
      this.defaultAttributesToIgnore = defaultAttributesToIgnore;
      return (T)this;
   }

   public T withCriticalAttributes(Set<String> criticalAttributes) {
      this.criticalAttributes = criticalAttributes;
      return (T)this;
   }

   public T withThreshold(EntityDiffThresholdTO threshold) {
      this.threshold = threshold;
      return (T)this;
   }
}
