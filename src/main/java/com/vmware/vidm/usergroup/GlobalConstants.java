/*
 * Holds the service name used for seed data and tenant config keys; cannot be instantiated.
 */
package com.vmware.vidm.usergroup;

public class GlobalConstants {

   public static final String SERVICE_NAME = "usergroup";

   private GlobalConstants() {
   }
}
