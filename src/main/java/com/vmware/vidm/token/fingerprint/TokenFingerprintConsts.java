/*
 * Holds the string keys under which the details of a failed token fingerprint check are written
 * into an audit record.
 */
package com.vmware.vidm.token.fingerprint;

public class TokenFingerprintConsts {

   /**
    * The private constructor stops the class from being instantiated, so it is used only through
    * its static constants.
    */
   private TokenFingerprintConsts(){}

   /**
    * Audit keys used for auditing token fingerprint validation failures
    */
   public static final String AUDIT_ORIGINAL_REQUEST_IP = "ORIGINAL_REQUEST_IP";
   public static final String AUDIT_ORIGINAL_USER_AGENT = "ORIGINAL_USER_AGENT";
   public static final String AUDIT_ACTUAL_REQUEST_IP = "ACTUAL_REQUEST_IP";
   public static final String AUDIT_ACTUAL_USER_AGENT = "ACTUAL_USER_AGENT";
   public static final String AUDIT_ORG_NETWORK_NAME = "ORG_NETWORK_NAME";
   public static final String AUDIT_ORG_NETWORK_ID = "ORG_NETWORK_ID";
   public static final String AUDIT_MONITORING_ONLY = "MONITORING_ONLY";
   
}
