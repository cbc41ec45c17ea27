/*
 * Holds a shared media type base name; the private constructor blocks instantiation.
 */
package com.vmware.vidm.launcher;

public class Constants {
   public static final String MICROSERVICE_MEDIA_TYPE_BASE_NAME = "application/vnd.vmware.vidm.launcher";

   private Constants() {}
}
