/*
 * Builds the OAuth2 authorization response path by joining the federation base and the auth
 * segment, giving "/federation/auth/response/oauth2".
 */
package com.vmware.vidm.usergroup;

public class FederationConstants {

   // API Path
   public static final String FEDERATION_BASE_API = "/federation";
   public static final String AUTHZ = "auth/response/oauth2";
   public final static String BROKER_AUTHZ = FEDERATION_BASE_API + "/" + AUTHZ;

   private FederationConstants() {

   }

}
