/*
 * Picks, per tenant, which of two implementations of one operations type callers should use: the
 * user-group one or the SaaS one. A configured query source can force the user-group choice for
 * every tenant. Otherwise the choice follows each tenant's integration flag, read asynchronously
 * from the config provider.
 */
package com.vmware.vidm.auth.common;

import com.vmware.vidm.auth.common.config.VidmConfigProvider;

import jakarta.annotation.Nonnull;

import java.util.concurrent.CompletableFuture;

import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.beans.factory.annotation.Value;

public class OperationsProvider<T> {
  public static final String USERGROUP_QUERY_SOURCE_USERGROUP = "remote_usergroup";

  private final T saasOperations;
  private final T userGroupOperations;
  private final VidmConfigProvider vidmConfigProvider;
  private final String userGroupQuerySource;

  @Autowired
  public OperationsProvider(
      T saasOperations,
      T userGroupOperations,
      VidmConfigProvider vidmConfigProvider,
      @Value("${usergroup.query.source}") String userGroupQuerySource) {
    this.saasOperations = saasOperations;
    this.userGroupOperations = userGroupOperations;
    this.vidmConfigProvider = vidmConfigProvider;
    this.userGroupQuerySource = userGroupQuerySource;
  }

  /**
   * The query source comparison ignores case, so REMOTE_USERGROUP also forces the user-group
   * choice. Any other value, including blank, falls through to the per-tenant flag lookup.
   */
  public CompletableFuture<T> forTenant(@Nonnull String tenantId) {
    // If USERGROUP is always the query source, the tenant config check is skipped.
    if (userGroupQuerySource.equalsIgnoreCase(USERGROUP_QUERY_SOURCE_USERGROUP)) {
      return CompletableFuture.completedFuture(userGroupOperations);
    }

    return vidmConfigProvider
        .isUsergroupIntegrationEnabled(tenantId)
        .thenApply(
            isEnabled -> {
              // Boolean.TRUE.equals makes a null flag pick the SaaS implementation instead of
              // throwing on unboxing.
              if (Boolean.TRUE.equals(isEnabled)) {
                return userGroupOperations;
              }
              return saasOperations;
            });
  }
}
