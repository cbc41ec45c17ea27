/*
 * Mutable record of the data kept for a one-time token: a salted secret hash, a resource id, a
 * signature algorithm and a set of claim entries. Jackson maps the algorithm to the JSON property
 * "alg" and ignores unknown properties when reading. Setters and chaining with-methods write the
 * same fields.
 */
package com.vmware.vidm.token.model;

import com.fasterxml.jackson.annotation.JsonIgnoreProperties;
import com.fasterxml.jackson.annotation.JsonProperty;

import jakarta.annotation.Nonnull;

import java.util.AbstractMap;
import java.util.HashSet;
import java.util.Map;
import java.util.Set;
import java.util.stream.Collectors;

@JsonIgnoreProperties(ignoreUnknown = true)
public class OneTimeTokenContext
{

   private String secretSaltedHash;

   private String resourceId;

   @JsonProperty("alg")
   private String signatureAlgorithm;

   /**
    * Starts as an empty HashSet so that withClaim works on a new object. Entries are equal only
    * when both key and value match, so the same key with two different values gives two entries.
    */
   private Set<Map.Entry<String, Object>> claims = new HashSet<>();

   public String getSecretSaltedHash() {
      return secretSaltedHash;
   }

   public void setSecretSaltedHash(String secretSaltedHash) {
      this.secretSaltedHash = secretSaltedHash;
   }

   public String getResourceId() {
      return resourceId;
   }

   public void setResourceId(String resourceId) {
      this.resourceId = resourceId;
   }

   public Set<Map.Entry<String, Object>> getClaims() {
      return claims;
   }

   public void setClaims(Set<Map.Entry<String, Object>> claims) {
      this.claims = claims;
   }

   public String getSignatureAlgorithm() {
      return signatureAlgorithm;
   }

   public void setSignatureAlgorithm(String signatureAlgorithm) {
      this.signatureAlgorithm = signatureAlgorithm;
   }

   public OneTimeTokenContext withSecretSaltedHash(String secretSaltedHash) {
      this.secretSaltedHash = secretSaltedHash;
      return this;
   }

   public OneTimeTokenContext withResourceId(String resourceId) {
      this.resourceId = resourceId;
      return this;
   }

   public OneTimeTokenContext withClaims(@Nonnull Set<Map.Entry<String, Object>> claims) {
      // Claims with a null value are left out
      this.claims = claims.stream()
                          .filter(entry -> entry.getValue() != null)
                          .collect(Collectors.toSet());
      return this;
   }

   public OneTimeTokenContext withClaim(String key, Object value) {
      // Unlike withClaims, a null value is added as is. For example, withClaim("a", null) stores
      // an entry with a null value. The entry goes into whatever set is currently held, including
      // a set passed to setClaims.
      this.claims.add(new AbstractMap.SimpleEntry<>(key, value));
      return this;
   }

   public OneTimeTokenContext withSignatureAlgorithm(String signatureAlgorithm) {
      this.signatureAlgorithm = signatureAlgorithm;
      return this;
   }
}
