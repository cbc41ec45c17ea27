/*
 * Picks the LDAP group service bean for a directory configuration: OpenLdap configurations get
 * openLdapGroupService, and every other configuration gets adGroupService, including null, since
 * instanceof is then false.
 */
package com.vmware.vidm.dirsynclib.datastore.service.impl;

import com.vmware.vidm.dirsynclib.datastore.configuration.DirectoryConfiguration;
import com.vmware.vidm.dirsynclib.datastore.configuration.impl.OpenLdapDirectoryConfiguration;
import com.vmware.vidm.dirsynclib.datastore.service.ldap.LdapGroupService;

import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.beans.factory.annotation.Qualifier;
import org.springframework.stereotype.Component;

@Component
public class LdapGroupServiceFactory {

  /**
   * Both fields are resolved by bean name through the qualifiers, so each named bean must exist
   * when the context starts.
   */
  @Autowired
  @Qualifier("adGroupService")
  private LdapGroupService ldapGroupService;

  @Autowired
  @Qualifier("openLdapGroupService")
  private LdapGroupService openLdapGroupService;

  /**
   * This method yields appropriate LDAP Group Service impl
   * @param directoryConfiguration
   * @return LDAP Group Service Impl
   */
  public LdapGroupService getLdapGroupService(DirectoryConfiguration directoryConfiguration) {
    if (directoryConfiguration instanceof OpenLdapDirectoryConfiguration) {
      return openLdapGroupService;
    }
    return ldapGroupService;
  }
}
