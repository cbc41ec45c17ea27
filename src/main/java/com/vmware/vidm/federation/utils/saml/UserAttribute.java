/*
 * Holds one user attribute as a name, a format and a list of string values, all set by the
 * constructor and read through getters.
 */
package com.vmware.vidm.federation.utils.saml;

import java.util.List;

public class UserAttribute {
   private String name;
   private String format;
   private List<String> value;

   public UserAttribute(String name, String format, List<String> value) {
      this.name = name;
      this.format = format;
      this.value = value;
   }

   public String getName() {
      return name;
   }

   public String getFormat() {
      return format;
   }

   public List<String> getValue() {
      return value;
   }
}
