/*
 * Groups the signing and encryption certificate details of a service provider into one JSON
 * object. Both properties are marked read-only in the OpenAPI schema, while the public setters let
 * server-side code fill them, and unknown JSON fields are ignored on input.
 */
package com.vmware.vidm.federation.broker;

import com.fasterxml.jackson.annotation.JsonIgnoreProperties;

import io.swagger.v3.oas.annotations.media.Schema;
import io.swagger.v3.oas.annotations.media.Schema.AccessMode;

@JsonIgnoreProperties(ignoreUnknown = true)
@Schema(description = "The certificates of a service provider")
public class SamlCertificates {

   private SamlSpCertificateTO signing;
   private SamlSpCertificateTO encryption;

   @Schema(description = "The signing details of a certificate", accessMode = AccessMode.READ_ONLY)
   public SamlSpCertificateTO getSigning() {
      return signing;
   }

   public void setSigning(SamlSpCertificateTO signing) {
      this.signing = signing;
   }

   @Schema(description = "The encryption details of a certificate", accessMode = AccessMode.READ_ONLY)
   public SamlSpCertificateTO getEncryption() {
      return encryption;
   }

   public void setEncryption(SamlSpCertificateTO encryption) {
      this.encryption = encryption;
   }

}
