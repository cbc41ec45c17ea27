package com.vmware.vidm.token;

public class Constants {
   /**
    * Base name of the token service media types.
    */
   public static final String TOKENSERVICE_MEDIA_TYPE_BASE_NAME = "application/vnd.vmware.vidm.token.";

   /**
    * Private so this holder of constants can never be instantiated.
    */
   private Constants() {
   }
}
