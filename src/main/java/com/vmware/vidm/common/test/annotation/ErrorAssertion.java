/*
 * Value object holding an error's key, message and parameter map, built through
 * ErrorAssertionBuilder so that expected errors from annotations and actual errors can be compared
 * as sorted sets. Ordering uses only the key, while equality and hashing compare every field by
 * reflection.
 */
package com.vmware.vidm.common.test.annotation;

import java.util.HashMap;
import java.util.Map;

import org.apache.commons.lang3.builder.Builder;
import org.apache.commons.lang3.builder.EqualsBuilder;
import org.apache.commons.lang3.builder.HashCodeBuilder;
import org.apache.commons.lang3.builder.ToStringBuilder;

/**
 * Internal Class for {@link Error} Assertion
 */
public class ErrorAssertion implements Comparable<ErrorAssertion> {

   private String key;
   private String message;
   /**
    * Stays null when the builder was never given parameters.
    */
   private Map<String, String> parameters;

   private ErrorAssertion(String key, String message, Map<String, String> parameters) {
      this.key = key;
      this.message = message;
      this.parameters = parameters;
   }

   public static ErrorAssertionBuilder anErrorAssertion(String key) {
      return new ErrorAssertionBuilder(key);
   }

   public String getKey() {
      return key;
   }

   public String getMessage() {
      return message;
   }

   public Map<String, String> getParameters() {
      return parameters;
   }

   @Override
   public int compareTo(ErrorAssertion o) {
      // Orders by key alone, so in a TreeSet two assertions with the same key but different
      // messages or parameters count as duplicates and only the first one added is kept.
      return key.compareTo(o.getKey());
   }

   @Override
   public String toString() {
      return ToStringBuilder.reflectionToString(this);
   }

   /**
    * Builder for {@link ErrorAssertion}
    */
   public static class ErrorAssertionBuilder implements Builder<ErrorAssertion> {
      private String key = null;
      private String message = null;
      private Map<String, String> parameters = null;

      private ErrorAssertionBuilder(String key) {
         this.key = key;
      }

      public ErrorAssertionBuilder withMessage(String message) {
         this.message = message;
         return this;
      }

      /**
       * Replaces any map built so far; later withParameter calls add into this caller-supplied
       * map, so it must accept put.
       */
      public ErrorAssertionBuilder withParameters(Map<String, String> parameters) {
         this.parameters = parameters;
         return this;
      }

      public ErrorAssertionBuilder withParameter(String key, String value) {
         // The map is created lazily, so an assertion built without parameter calls keeps a null
         // map rather than an empty one.
         initParametersMap();
         parameters.put(key, value);
         return this;
      }

      public ErrorAssertionBuilder withParameterName(String key) {
         initParametersMap();
         // Records the name with a null value, which marks a parameter that is expected to be
         // present without fixing its value.
         parameters.put(key, null);
         return this;
      }

      private void initParametersMap() {
         if (parameters == null) {
            parameters = new HashMap<>();
         }
      }

      @Override
      public ErrorAssertion build() {
         // The builder's map reference is passed on as is, so further calls on this builder after
         // build change the built assertion too.
         return new ErrorAssertion(key, message, parameters);
      }
   }

   @Override
   public boolean equals(Object other) {
      // Reflection equality covers key, message and parameters, so it is stricter than compareTo.
      return EqualsBuilder.reflectionEquals(this, other);
   }

   @Override
   public int hashCode() {
      return HashCodeBuilder.reflectionHashCode(this);
   }

}
