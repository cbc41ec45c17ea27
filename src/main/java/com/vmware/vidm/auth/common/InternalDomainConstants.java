/*
 * Holds the names of internal domains, which the domain fetcher hides case-insensitively from
 * display.
 */
package com.vmware.vidm.auth.common;

import java.util.List;

public class InternalDomainConstants {
  public static final String VCS_DOMAIN = "VCS";
  public static final String WS1_SUPPORT_DOMAIN = "ws1-support";

  public static final List<String> INTERNAL_DOMAINS = List.of(VCS_DOMAIN, WS1_SUPPORT_DOMAIN);

  private InternalDomainConstants() {}
}
