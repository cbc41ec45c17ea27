/*
 * Reports what SAML metadata validation found: a map of NameID format attribute mappings, the set
 * of available bindings, and an optional preferred binding. The response is published under its
 * own vendor JSON media type. Code outside the class builds instances through the three-argument
 * constructor, and afterwards only the two binding fields have setters. equals compares the three
 * values field by field, treats two nulls as equal, and requires the exact same runtime class.
 */
package com.vmware.vidm.federation.broker;

import com.fasterxml.jackson.annotation.JsonIgnoreProperties;
import com.vmware.vidm.common.media.AbstractMediaType;

import io.swagger.v3.oas.annotations.media.Schema;

import java.util.Map;
import java.util.Objects;
import java.util.Set;

import javax.annotation.Nonnull;
import javax.annotation.Nullable;

@Schema(description = "Represents the response information for SAML metadata validation details.")
@JsonIgnoreProperties(ignoreUnknown = true)
public class SamlMetadataValidationResponse extends AbstractMediaType {

   /**
    * Vendor media type name for this response; the +json suffix marks the body as JSON.
    */
   public static final String MEDIA_TYPE_NAME
      = "application/vnd.vmware.vidm.federation.broker.samlMetadataValidationResponse+json";

   private Map<String, String> nameIdFormatAttributeMappings;
   private String preferredBinding;
   private Set<String> availableBindings;

   /**
    * Private, so code outside the class must supply the values through the public constructor.
    */
   private SamlMetadataValidationResponse() {
   }

   /**
    * availableBindings must be non-null because equals dereferences it without a null check, while
    * preferredBinding may be null. The map and set are stored as passed, without copying.
    */
   public SamlMetadataValidationResponse(
      Map<String, String> nameIdFormatAttributeMappings, @Nullable final String preferredBinding,
      @Nonnull final Set<String> availableBindings) {
      this.nameIdFormatAttributeMappings = nameIdFormatAttributeMappings;
      this.preferredBinding = preferredBinding;
      this.availableBindings = availableBindings;
   }

   public Map<String, String> getNameIdFormatAttributeMappings() {
      return this.nameIdFormatAttributeMappings;
   }

   @Nullable
   public String getPreferredBinding() {
      return this.preferredBinding;
   }

   public void setPreferredBinding(@Nullable final String preferredBinding) {
      this.preferredBinding = preferredBinding;
   }

   @Nonnull
   public Set<String> getAvailableBindings() {
      return this.availableBindings;
   }

   public void setAvailableBindings(@Nonnull final Set<String> availableBindings) {
      this.availableBindings = availableBindings;
   }

   @Override
   public boolean equals(final Object another) {
      // Requires an exact class match, so an instance never equals an instance of a subclass, even
      // when every field is identical.
      if (Objects.isNull(another) || !this.getClass().equals(another.getClass())) {
         return false;
      }
      // This check and the next together behave like Objects.equals: null vs "x" fails here, null
      // vs null falls through, and "a" vs "b" fails at the next check.
      if (Objects.isNull(this.getPreferredBinding())
         != Objects.isNull(((SamlMetadataValidationResponse) another).getPreferredBinding())) {
         return false;
      }
      if (!Objects.isNull(this.getPreferredBinding()) && !this.getPreferredBinding()
         .equals(((SamlMetadataValidationResponse) another).getPreferredBinding())) {
         return false;
      }
      // Set equality ignores order, so {A, B} equals {B, A}.
      if (!this.getAvailableBindings()
         .equals(((SamlMetadataValidationResponse) another).getAvailableBindings())) {
         return false;
      }
      // Same null-then-value pattern as for preferredBinding: two null maps count as equal, and
      // otherwise the maps must hold the same entries.
      if (Objects.isNull(this.getNameIdFormatAttributeMappings()) != Objects.isNull(
         ((SamlMetadataValidationResponse) another).getNameIdFormatAttributeMappings())) {
         return false;
      }
      return Objects.isNull(this.getNameIdFormatAttributeMappings()) || this
         .getNameIdFormatAttributeMappings().equals(
            ((SamlMetadataValidationResponse) another).getNameIdFormatAttributeMappings());
   }

   @Override
   public int hashCode() {
      return super.hashCode();
   }
}
