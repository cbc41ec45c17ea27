/*
 * Holds shared use-case name constants, and the private constructor blocks instantiation.
 */
package com.vmware.vidm.auth.common.utils;

public class UseCase {
  public static final String LOGIN = "login";
  private UseCase() {
  }
}
