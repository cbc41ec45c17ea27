package com.vmware.vidm.crypto.to;

import com.vmware.vidm.crypto.datastore.model.KeyStatus;

/**
 * DTO for key info.
 */
public class KeyInfo {

   // Public Key in PEM format
   private String publicKey;
   // Private key in PEM format
   private String privateKey;
   // Key status
   private KeyStatus keyStatus;
   // See Algorithm
   private String algorithmName;
   // Key type. See KeyType
   private String keyType;
   // Certificate name in DataStore
   private String certName;
   // Is this CSR certificate
   private boolean isCsrCertificate;

   /**
    * All seven values are stored unchecked and there are no setters, so an instance keeps exactly
    * what it was built with. Either key string may be null.
    */
   public KeyInfo(String publicKey, String privateKey, KeyStatus keyStatus, String algorithmName, String keyType,
         String certName, boolean isCsrCertificate) {
      this.publicKey = publicKey;
      // The private key is held as PEM text, and only Object.toString is inherited, so printing an
      // instance shows no key content.
      this.privateKey = privateKey;
      this.keyStatus = keyStatus;
      this.algorithmName = algorithmName;
      this.keyType = keyType;
      this.certName = certName;
      this.isCsrCertificate = isCsrCertificate;
   }

   /**
    * @return Public key in PEM format
    */
   public String getPublicKey() { return publicKey; }

   /**
    * @return Private key in PEM format
    */
   public String getPrivateKey() { return privateKey; }

   /**
    * @return Key status
    */
   public KeyStatus getKeyStatus() { return keyStatus; }

   /**
    * @return Algorithm name
    */
   public String getAlgorithmName() {
      return algorithmName;
   }

   /**
    * @return Key type
    */
   public String getKeyType() { return keyType; }

   /**
    * @return Certificate name
    */
   public String getCertName() {
      return certName;
   }

   /**
    * @return true if this is a CSR certificate
    */
   public boolean isCsrCertificate() { return isCsrCertificate; }
}
