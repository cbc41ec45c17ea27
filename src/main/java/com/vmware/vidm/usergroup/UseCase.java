package com.vmware.vidm.usergroup;

/**
 * {@link UseCase} contains constants identifying use cases.
 */
public class UseCase {

   public static final String BULK_SYNC = "bulksync";
   public static final String USERS = "users";
   public static final String GROUPS = "groups";

   /**
    * Holder for constants only; the private constructor blocks instantiation.
    */
   private UseCase() {
   }
}
