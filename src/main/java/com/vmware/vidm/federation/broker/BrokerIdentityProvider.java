/*
 * Pairs an identity provider model with its list of broker directories, both fixed at
 * construction.
 */
package com.vmware.vidm.federation.broker;

import com.vmware.vidm.federation.datastore.model.IdentityProvider;

import jakarta.annotation.Nonnull;
import jakarta.validation.Valid;

import java.util.List;

public class BrokerIdentityProvider {

  private final IdentityProvider identityProvider;
  private final List<BrokerIdentityProviderDirectory> directoryList;

  public BrokerIdentityProvider(IdentityProvider identityProvider,
      List<BrokerIdentityProviderDirectory> directoryList) {
    this.identityProvider = identityProvider;
    this.directoryList = directoryList;
  }

  @Valid
  @Nonnull
  public IdentityProvider getIdentityProvider() {
    return this.identityProvider;
  }

  public List<BrokerIdentityProviderDirectory> getDirectoryList() {
    return directoryList;
  }
}
