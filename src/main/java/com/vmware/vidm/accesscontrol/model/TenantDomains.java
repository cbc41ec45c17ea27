/*
 * Holds a tenant id together with its list of domain strings.
 */
package com.vmware.vidm.accesscontrol.model;

import java.util.List;

public interface TenantDomains {

  String getTenantId();
  void setTenantId(String tenantId);
  List<String> getDomains();
  void setDomains(List<String> domains);
}
