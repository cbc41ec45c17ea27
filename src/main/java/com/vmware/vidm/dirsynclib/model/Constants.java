/*
 * Shared file names for stored domain, LDAP and Kerberos configuration; the private constructor
 * blocks instantiation.
 */
package com.vmware.vidm.dirsynclib.model;

public class Constants {

   public static final String DOMAIN_STORE_FILENAME = "domain_krb.json";
   public static final String LDAP_STORE_FILENAME = "ldap.json";
   public static final String KRB5_FILE_NAME = "krb5.conf";

   private Constants() {
   }
}
