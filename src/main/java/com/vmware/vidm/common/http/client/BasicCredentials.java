package com.vmware.vidm.common.http.client;

/**
 * User name and password for HTTP basic authentication (for services: client id and secret).
 */
public class BasicCredentials {

   private final String userName;
   private final String password;

   public BasicCredentials(String userName, String password) {
      this.userName = userName;
      this.password = password;
   }

   public String getUserName() {
      return userName;
   }

   public String getPassword() {
      return password;
   }

   @Override
   public String toString() {
      return getClass().getSimpleName() + "{userName='" + userName + "'}";
   }
}
