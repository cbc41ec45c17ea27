/*
 * Lists the OAuth 2.0 grant types, each paired with the exact grant_type value sent on the wire,
 * which toString returns in place of the constant name.
 */
package com.vmware.vidm.accesscontrol.auth;

public enum GrantType {
   PASSWORD ("password"),
   CLIENT_CREDENTIALS ("client_credentials"),
   REFRESH_TOKEN ("refresh_token"),
   AUTHORIZATION_CODE ("authorization_code"),
   JWT_BEARER ("urn:ietf:params:oauth:grant-type:jwt-bearer"),
   TOKEN ("token"),
   ID_TOKEN ("id_token"),
   TOKEN_EXCHANGE("urn:ietf:params:oauth:grant-type:token-exchange"),
   API_TOKEN("urn:custom:vcf:params:oauth:grant-type:api-token"),
   ;

   private String param;

   private GrantType(final String _param) {
      this.param = _param;
   }

   /**
    * valueOf still expects the constant name such as CLIENT_CREDENTIALS, not this returned value.
    */
   public String toString() {
      return this.param;
   }
}
