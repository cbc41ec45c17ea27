/*
 * Immutable-by-convention holder pairing raw signature bytes with the signing key's UUID and
 * algorithm name, with equality and hashing based on the array's contents rather than its
 * identity.
 */
package com.vmware.vidm.crypto.to;

import java.util.Arrays;
import java.util.UUID;

import org.apache.commons.lang3.builder.EqualsBuilder;
import org.apache.commons.lang3.builder.HashCodeBuilder;

/**
 * Signature DTO.
 */
public class SignatureData {

   // Signature plain bytes
   private byte[] signature;
   // UUID of signing key
   private UUID keyUuid;
   // Signature Algorithm name
   private String signatureAlgorithm;

   public SignatureData(byte[] signature, UUID keyUuid, String signatureAlgorithm) {
      // The caller's array is kept as is, without copying, so later changes to it show in this
      // object.
      this.signature = signature;
      this.keyUuid = keyUuid;
      this.signatureAlgorithm = signatureAlgorithm;
   }

   /**
    * @return Plain signature value
    */
   public byte[] getSignature() {
      // Returns the internal array itself, so callers can change this object's state.
      return signature;
   }

   /**
    * @return UUID of key used for signature production.
    */
   public UUID getKeyUuid() {
      return keyUuid;
   }

   /**
    * @return Algorithm identifier used for signing
    */
   public String getSignatureAlgorithm() {
      return signatureAlgorithm;
   }

   @Override
   public boolean equals(Object o) {
      if (this == o) return true;
      // Comparing getClass rather than instanceof makes a subclass instance never equal to a plain
      // SignatureData.
      if (o == null || getClass() != o.getClass()) return false;

      SignatureData that = (SignatureData) o;

      // EqualsBuilder compares byte arrays element by element, so two distinct arrays with the
      // same bytes are equal.
      return new EqualsBuilder()
            .append(signature, that.signature)
            .append(keyUuid, that.keyUuid)
            .append(signatureAlgorithm, that.signatureAlgorithm)
            .isEquals();
   }

   @Override
   public int hashCode() {
      // Byte arrays are hashed by content here too, keeping hashCode consistent with equals.
      return new HashCodeBuilder(17, 37)
            .append(signature)
            .append(keyUuid)
            .append(signatureAlgorithm)
            .toHashCode();
   }

   @Override
   public String toString() {
      return "SignatureData{" +
            "signature=" + Arrays.toString(signature) +
            ", keyUuid=" + keyUuid +
            ", signatureAlgorithm='" + signatureAlgorithm + '\'' +
            '}';
   }
}
