/*
 * Binds the directory domain operations provider bean by supplying the SaaS directory
 * implementation and the user-group directory domain implementation to OperationsProvider. The
 * fetcher injects this bean by its component name, so renaming it requires changing that qualifier
 * too.
 */
package com.vmware.vidm.auth.common.domain;

import com.vmware.vidm.auth.common.OperationsProvider;
import com.vmware.vidm.auth.common.config.VidmConfigProvider;
import com.vmware.vidm.auth.common.user.SaasDirectoryOperations;
import com.vmware.vidm.auth.common.user.UserGroupDirectoryDomainOperations;

import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.beans.factory.annotation.Value;
import org.springframework.stereotype.Component;

@Component("directoryDomainOperationsProvider")
public class DirectoryDomainOperationsProvider
    extends OperationsProvider {

  @Autowired
  public DirectoryDomainOperationsProvider(
      SaasDirectoryOperations saasDirectoryOperations,
      UserGroupDirectoryDomainOperations userGroupDirectoryDomainOperations,
      VidmConfigProvider vidmConfigProvider,
      @Value("${usergroup.query.source}") String userGroupQuerySource) {
    // The SaaS implementation is passed first, matching the saasOperations parameter.
    super(
        saasDirectoryOperations,
        userGroupDirectoryDomainOperations,
        vidmConfigProvider,
        userGroupQuerySource);
  }
}
