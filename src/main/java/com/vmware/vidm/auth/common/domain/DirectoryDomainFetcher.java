/*
 * Builds, per tenant, the set of domain names of each directory and the map of domain names to
 * show at login. Directory associations come from whichever implementation OperationsProvider
 * picks for the tenant. fetchDomainsToDisplay flattens them and drops internal domains. It then
 * optionally removes the local domain and optionally sorts, consulting VidmConfigProvider settings
 * one after another. Later stages run on the shared auth-common executor.
 */
package com.vmware.vidm.auth.common.domain;

import com.vmware.vidm.auth.common.AuthCommonAutoConfiguration;
import com.vmware.vidm.auth.common.InternalDomainConstants;
import com.vmware.vidm.auth.common.OperationsProvider;
import com.vmware.vidm.auth.common.config.VidmConfigProvider;
import com.vmware.vidm.auth.common.user.DirectoryDomainOperations;
import com.vmware.vidm.common.async.ContextPassingExecutor;

import java.util.Collection;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.Set;
import java.util.UUID;
import java.util.concurrent.CompletableFuture;
import java.util.stream.Collectors;

import javax.annotation.ParametersAreNonnullByDefault;

import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.beans.factory.annotation.Qualifier;
import org.springframework.stereotype.Component;

@Component
@ParametersAreNonnullByDefault
public class DirectoryDomainFetcher {

  private final OperationsProvider<DirectoryDomainOperations> directoryDomainOperationsProvider;
  private final ContextPassingExecutor executor;
  private final VidmConfigProvider vidmConfigProvider;

  @Autowired
  public DirectoryDomainFetcher(
      @Qualifier("directoryDomainOperationsProvider")
          OperationsProvider<DirectoryDomainOperations> directoryDomainOperationsProvider,
      VidmConfigProvider vidmConfigProvider,
      @Qualifier(AuthCommonAutoConfiguration.AUTH_COMMON_OPERATIONS_EXECUTOR)
          ContextPassingExecutor executor) {
    this.directoryDomainOperationsProvider = directoryDomainOperationsProvider;
    this.vidmConfigProvider = vidmConfigProvider;
    this.executor = executor;
  }

  /**
   * Maps each directory id to its domain names. When the global catalog map has an entry for that
   * id, only that single domain is kept. Otherwise the values of the directory's own association
   * map are collected into a set. For example, an id with associations {a, b} and catalog domain c
   * yields {c}.
   */
  public CompletableFuture<Map<UUID, Set<String>>> fetchDirectoryDomainMap(String tenantId) {
    return directoryDomainOperationsProvider
        .forTenant(tenantId)
        .thenCompose(
            directoryDomainOperations ->
                directoryDomainOperations
                    .getDirectoryDomainAssociationsForTenant(tenantId)
                    .thenApply(
                        directoryDomainAssociations ->
                            directoryDomainAssociations.getAssociations().entrySet().stream()
                                .collect(
                                    Collectors.toMap(
                                        Map.Entry::getKey,
                                        entry ->
                                            directoryDomainAssociations
                                                    .getGlobalCatalogDomains()
                                                    .containsKey(entry.getKey())
                                                ? Collections.singleton(
                                                    directoryDomainAssociations
                                                        .getGlobalCatalogDomains()
                                                        .get(entry.getKey()))
                                                : new HashSet<>(entry.getValue().values())))));
  }

  /**
   * The returned map uses each domain name as both key and value. Any failure in fetching
   * associations or in a later stage propagates as an exceptional future.
   */
  public CompletableFuture<Map<String, String>> fetchDomainsToDisplay(String tenantId) {
    return fetchDirectoryDomainMap(tenantId)
        .thenComposeAsync(
            directoryDomains -> {
              Map<String, String> domains =
                  directoryDomains.values().stream()
                      .flatMap(Collection::stream)
                      .filter(DirectoryDomainFetcher::isNotInternalDomain)
                      .collect(Collectors.toMap(key -> key, val -> val));
              // With exactly one visible domain, the hide-system-domain and sorting settings are
              // skipped. So a tenant whose only non-internal domain is System Domain still sees
              // it.
              if (domains.size() == 1) {
                return CompletableFuture.completedFuture(domains);
              }
              return vidmConfigProvider
                  .isShowSystemDomain(tenantId)
                  .thenComposeAsync(
                      showSystemDomain -> {
                        // When the system domain is shown, nothing is removed. Otherwise the
                        // tenant's local domain name, by default System Domain, is removed from
                        // the map before sorting is decided.
                        if (showSystemDomain) {
                          return CompletableFuture.completedFuture(domains);
                        }
                        return vidmConfigProvider
                            .getLocalDomainName(tenantId)
                            .thenApply(
                                localDomainName -> {
                                  domains.remove(localDomainName);
                                  return domains;
                                });
                      },
                      executor)
                  .thenComposeAsync(
                      domainsToDisplay ->
                          vidmConfigProvider
                              .isDomainDisplaySorted(tenantId)
                              .thenApply(
                                  domainDisplaySorted ->
                                      getDomainsMap(domainsToDisplay, domainDisplaySorted)),
                      executor);
            },
            executor);
  }

  /**
   * Matching ignores case, so vcs or WS1-SUPPORT are filtered out as well.
   */
  private static boolean isNotInternalDomain(String domain) {
    return InternalDomainConstants.INTERNAL_DOMAINS.stream()
        .noneMatch(internalDomain -> internalDomain.equalsIgnoreCase(domain));
  }

  private Map<String, String> getDomainsMap(
      Map<String, String> domains, Boolean domainDisplaySorted) {
    return domainDisplaySorted ? sortMap(domains) : domains;
  }

  /**
   * Sorts keys case-insensitively, with null keys last, and collects into a LinkedHashMap so
   * iteration keeps that order. For example, beta, Alpha, gamma become Alpha, beta, gamma. The
   * merge function keeps the first entry if keys collide.
   */
  private Map<String, String> sortMap(Map<String, String> inputMap) {
    return inputMap.entrySet().stream()
        .sorted(
            Map.Entry.comparingByKey(Comparator.nullsLast(String.CASE_INSENSITIVE_ORDER)))
        .collect(
            Collectors.toMap(
                Map.Entry::getKey,
                Map.Entry::getValue,
                (e1, e2) -> e1,
                LinkedHashMap::new));
  }
}
