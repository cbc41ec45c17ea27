/*
 * Holds the pieces of the token API path and joins them with a slash into "/acs/token".
 */
package com.vmware.vidm.usergroup;

public class AcsConstants {

   // API Path
   public static final String ACS_BASE_API = "/acs";
   public static final String TOKEN = "token";

   public static final String BROKER_TOKEN = ACS_BASE_API + "/" + TOKEN;

   private AcsConstants() {

   }
}
