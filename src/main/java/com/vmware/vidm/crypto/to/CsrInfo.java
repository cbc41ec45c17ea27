package com.vmware.vidm.crypto.to;

/**
 * DTO for CSR info.
 */
public class CsrInfo {

   // PKCS#10 CSR
   private String csr;
   // Signature algorithm id
   private String algorithmId;
   // Name of used certificate
   private String certName;

   /**
    * Values are stored unchecked, so null or empty strings reach the getters unchanged. No setters
    * exist, so the fields never change after construction.
    */
   public CsrInfo(String csr, String algorithmId, String certName) {
      this.csr = csr;
      this.algorithmId = algorithmId;
      this.certName = certName;
   }

   /**
    * Returns CSR in PKCS#10 base64 encoded format.
    */
   public String getCsr() {
      return csr;
   }

   /**
    * Returns identifier of the signature algorithm.
    */
   public String getAlgorithmId() {
      return algorithmId;
   }

   /**
    * Returns name of used certificate in DataStore.
    */
   public String getCertName() {
      return certName;
   }
}
