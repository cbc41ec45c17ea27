/*
 * Checks and compares the domains of broker directories. It matches request target domains against
 * known domains and asks DirectoryDomainsService for a directory's LDAP domains. It checks through
 * BaseDnValidatorService that the base DN exists, and narrows a multi-domain result to the domain
 * named by the base DN. Static helpers compare domain sets or look for duplicates without calling
 * either service. Some methods return futures while others block on them with join, so callers
 * should know which thread they run on.
 */
package com.vmware.vidm.usergroup.service.broker;

import com.vmware.vidm.dirsynclib.datastore.utils.LdapUtils;
import com.vmware.vidm.dirsynclib.model.directoryconfig.domain.DirectoryConfiguration;
import com.vmware.vidm.dirsynclib.model.directoryconfig.domain.DirectoryConfigurationDomains;
import com.vmware.vidm.dirsynclib.sync.BaseDnValidatorService;
import com.vmware.vidm.dirsynclib.sync.DirectoryDomainsService;
import com.vmware.vidm.usergroup.exceptions.connector.LdapDomainsRetrievalException;
import com.vmware.vidm.usergroup.model.broker.connector.LdapDirectoryConfig;
import com.vmware.vidm.usergroup.model.broker.provisioning.BrokerDirectorySwitchProvisioningRequest;
import com.vmware.vidm.usergroup.model.business.Domain;
import com.vmware.vidm.usergroup.model.exceptions.directory.DomainNotFoundOnDirectoryException;
import com.vmware.vidm.usergroup.util.LdapDirectoryConfigurationConverterUtils;

import java.util.Collections;
import java.util.List;
import java.util.Objects;
import java.util.Optional;
import java.util.Set;
import java.util.concurrent.CompletableFuture;
import java.util.stream.Collectors;

import org.apache.commons.collections.CollectionUtils;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Component;

@Component
public class DirectoryDomainsValidator {
   private static final Logger log = LoggerFactory.getLogger(DirectoryDomainsValidator.class);
   private final DirectoryDomainsService directoryDomainsService;
   private final BaseDnValidatorService baseDnValidatorService;

   @Autowired
   public DirectoryDomainsValidator(final DirectoryDomainsService directoryDomainsService, final BaseDnValidatorService baseDnValidatorService) {
      this.directoryDomainsService = directoryDomainsService;
      this.baseDnValidatorService = baseDnValidatorService;
   }

   /**
    * Validate that every target domain defined in the request matches to one of available domains
    *
    * @param request request to be validated
    * @param domains all available domains
    * @return true if a match found for each of the target domain included in request
    */
   public boolean validateRequestDomains(final BrokerDirectorySwitchProvisioningRequest request,
                                         final Set<Domain> domains) {
      // Lower-casing both sides makes the match case-insensitive. Example: an available domain
      // "Corp.com" accepts a target "CORP.COM". A null domain name would throw here.
      Set<String> validDomains = domains.stream()
                  .map(domain -> domain.getName().toLowerCase())
                  .collect(Collectors.toSet());

      // allMatch returns true for a request with no directory configurations, so an empty request
      // passes.
      return request.getDirectoriesConfiguration()
            .stream()
            .map(brokerDirectoriesConfigurationTO -> brokerDirectoriesConfigurationTO.getDirectory().getTargetDomain())
            .allMatch(targetDomain -> validDomains.contains(targetDomain.toLowerCase()));
   }

   /**
    * When a global catalog directory is used the target domain parameter should be ignored.
    * Instead, the name of the first domain from the domain list should be used.
    */
   public String resolveDomainByDirectoryType(final DirectoryConfiguration directoryConfiguration,
                                              final String targetDomain, final boolean isGlobalCatalog) {
      // Only global catalog directories call LDAP, and that call blocks the current thread on
      // join. For other directories the given target is returned without any lookup.
      if (isGlobalCatalog) {
         DirectoryConfigurationDomains directoryConfigurationDomains = directoryDomainsService.getDomains(directoryConfiguration).join();
         // If the global catalog returns no domains, the method falls back to the caller's target
         // domain instead of failing.
         if (CollectionUtils.isNotEmpty(directoryConfigurationDomains.getDomains())) {
            return directoryConfigurationDomains.getDomains().get(0).getName();
         }
      }
      return targetDomain;
   }

   /**
    * Check if:
    * 1. for "contains" use cases - get the exact domain from LDAP based on the baseDN
    * 2. for "equals" use cases - there should be only one domains in AD and that should be the target - return true
    *
    * @param targetDomain domain to check for match
    * @param directoryConfiguration directory config based on which the match will be checked
    * @param isGlobalCatalog specifies whether the provided directoryConfiguration is global catalog or not
    * @param existingDomains existing domains
    * @return whether the target domain matches
    */
   public CompletableFuture<Boolean> isDomainMatch(final String targetDomain,
                                                   final DirectoryConfiguration directoryConfiguration,
                                                   final boolean isGlobalCatalog,
                                                   final Set<Domain> existingDomains) {
      // The base DN is read up front so that every failure path below can report it.
      String baseDnDomain = directoryConfiguration.getDirectoryConfiguration().getBaseDn();

      return directoryDomainsService.getDomains(directoryConfiguration)
                                    .thenCompose(directoryConfigurationDomains -> {
                                       // An empty domain list is treated as a retrieval failure,
                                       // not as "no match".
                                       if (CollectionUtils.isEmpty(directoryConfigurationDomains.getDomains())) {
                                          throw LdapDomainsRetrievalException.withLdapDirectoryBaseDn(baseDnDomain);
                                       }
                                       log.info("The domains was successfully fetched: {}",
                                                directoryConfigurationDomains.getDomains());

                                       return CompletableFuture.completedFuture(directoryConfigurationDomains);
                                    })
                                    .exceptionally(ex -> {
                                       throw LdapDomainsRetrievalException.withLdapDirectoryBaseDn(baseDnDomain);
                                    })
                                    .thenApply(directoryConfigurationDomains -> {
                                       // A null result from the base DN check is not FALSE, so it
                                       // passes; only an explicit FALSE fails. Exceptions thrown
                                       // from this stage on are not remapped by the handler above.
                                       if (Boolean.FALSE.equals(baseDnValidatorService.baseDnExists(directoryConfiguration))) {
                                          throw LdapDomainsRetrievalException.withLdapDirectoryBaseDn(baseDnDomain);
                                       }
                                       List<com.vmware.vidm.dirsynclib.model.directoryconfig.domain.Domain> domains = directoryConfigurationDomains.getDomains();

                                       // For a global catalog the target domain is ignored. The
                                       // check is whether the first LDAP domain is already among
                                       // existingDomains, ignoring case.
                                       if (isGlobalCatalog) {
                                          return existingDomains.stream().anyMatch(
                                                domain -> domain.getName().equalsIgnoreCase(domains.get(0).getName())
                                          );
                                       }

                                       // With several LDAP domains, only the domain named by the
                                       // base DN counts. Example: LDAP returns a.com and b.com,
                                       // and the base DN yields a.com. A target of b.com then
                                       // gives false even though b.com is listed.
                                       if (domains.size() > 1) {
                                          //The base DN domain is decided to be used as a domain name
                                          com.vmware.vidm.dirsynclib.model.directoryconfig.domain.Domain domain =
                                                getDomainFromBaseDnOrThrow(baseDnDomain, domains);
                                          log.info("Found more than one domains. The target domain {} should match the "
                                                         + "domain "
                                                         + "from base dn {}", targetDomain, domain);
                                          return targetDomain.equalsIgnoreCase(domain.getName());
                                       }

                                       // With exactly one LDAP domain, the target must equal it,
                                       // ignoring case.
                                       return directoryConfigurationDomains.getDomains().stream().anyMatch(
                                             domain -> targetDomain.equalsIgnoreCase(domain.getName())
                                       );
                                    });
   }

   /**
    * Finds the LDAP domain whose name matches the base DN's domain, ignoring case. It throws
    * DomainNotFoundOnDirectoryException if none matches, which fails the caller's future.
    */
   private com.vmware.vidm.dirsynclib.model.directoryconfig.domain.Domain getDomainFromBaseDnOrThrow(
         final String baseDnDomain, final List<com.vmware.vidm.dirsynclib.model.directoryconfig.domain.Domain> domains) {

      String domainFromDn = LdapUtils.getDomainFromDn(baseDnDomain);

      Optional<com.vmware.vidm.dirsynclib.model.directoryconfig.domain.Domain> baseDnDomainOptional =
            domains.stream()
                   .filter(domain -> domain.getName().equalsIgnoreCase(domainFromDn))
                   .findFirst();

      if (baseDnDomainOptional.isEmpty()) {
         throw DomainNotFoundOnDirectoryException.withMissingDomain(domainFromDn);
      }

      return baseDnDomainOptional.get();
   }

   /**
    * Does exactly the same as isDomainMatch, but this method handles all exceptions
    */
   public boolean isDomainMatchSafe(final String targetDomain,
                                    final DirectoryConfiguration directoryConfiguration,
                                    final boolean isGlobalCatalog,
                                    final Set<Domain> existingDomains) {
      try {
         // join blocks until the lookup finishes. A failed future is rethrown here as an unchecked
         // exception and caught below.
         return isDomainMatch(targetDomain, directoryConfiguration, isGlobalCatalog, existingDomains).join();
      } catch (Exception ex) {
         // Any failure, whether retrieval, a missing base DN or a missing base DN domain, is
         // logged and reported as no match.
         log.warn("Could you not retrieve the domain from AD with baseDn {}",
                  directoryConfiguration.getDirectoryConfiguration().getBaseDn());
         return false;
      }
   }

   /**
    * Runs a blocking base DN check first, then reduces the given domains to the base DN's domain
    * when there are several. It changes the passed object in place and returns that same object.
    */
   public DirectoryConfigurationDomains resolveAndValidateDomains(LdapDirectoryConfig directoryConfig,
                                                                   DirectoryConfigurationDomains dirConfigDomains) {
      // The LDAP config is first converted to the directory configuration type the base DN
      // validator expects. As above, a null result does not fail the check.
      if (Boolean.FALSE.equals(baseDnValidatorService.baseDnExists(
            LdapDirectoryConfigurationConverterUtils.mapToConfigurationBasedOnType(directoryConfig)))) {

         log.error("The baseDn retrieval for LDAP directory with id {} failed.", directoryConfig.getUuid());
         throw LdapDomainsRetrievalException.withLdapDirectoryBaseDn(directoryConfig.getBaseDN());
      }

      // Lists with zero or one domain are returned unchanged; only multi-domain results are
      // narrowed.
      if (dirConfigDomains.getDomains().size() > 1) {
         log.info("Multiple domains found in the LDAP directory {}, leaving only the one set as baseDN: {}.",
                  directoryConfig.getUuid(), directoryConfig.getBaseDN());
         //The base DN domain is decided to be used as a domain name
         String baseDnDomain = LdapUtils.getDomainFromDn(directoryConfig.getBaseDN());

         Optional<com.vmware.vidm.dirsynclib.model.directoryconfig.domain.Domain> baseDnDomainOptional =
               dirConfigDomains.getDomains().stream()
                               .filter(domain -> domain.getName().equalsIgnoreCase(baseDnDomain))
                               .findFirst();

         if (baseDnDomainOptional.isEmpty()) {
            throw DomainNotFoundOnDirectoryException.withMissingDomain(baseDnDomain);
         }

         // Replaces the caller's list with a single-element list. List.of gives an unmodifiable
         // list, so later in-place edits to it would throw.
         dirConfigDomains.setDomains(List.of(baseDnDomainOptional.get()));
      }

      return dirConfigDomains;
   }

   /**
    * Compares the sets of names exactly, so case counts. Example: broker {"Corp.com"} against LDAP
    * {"corp.com"} reports a change, while isDirectoryDomainsChanged would not. A null broker set
    * is treated as empty.
    */
   public boolean isDomainChanged(Set<Domain> currentBrokerDomains, DirectoryConfigurationDomains dirConfigDomains) {
      Set<String> current = Optional.ofNullable(currentBrokerDomains).orElse(Collections.emptySet()).stream()
                                    .map(Domain::getName)
                                    .collect(Collectors.toSet());
      Set<String> target = dirConfigDomains.getDomains().stream()
                                           .map(com.vmware.vidm.dirsynclib.model.directoryconfig.domain.Domain::getName)
                                           .collect(Collectors.toSet());

      return !Objects.equals(current, target);
   }

   /**
    * Builds broker domains that carry only a name. Everything else from the LDAP domain is
    * dropped.
    */
   public static Set<Domain> mapToBrokerDomains(DirectoryConfigurationDomains dirConfigDomains) {
      return dirConfigDomains.getDomains().stream()
                             .map(DirectoryDomainsValidator::mapToBrokerDomain)
                             .collect(Collectors.toSet());
   }

   private static Domain mapToBrokerDomain(com.vmware.vidm.dirsynclib.model.directoryconfig.domain.Domain domain) {
      return new Domain().withName(domain.getName());
   }


   /**
    * Case-insensitive comparison of two broker domain sets. Null and empty sets count the same,
    * and null entries or null names are ignored.
    */
   public static boolean isDirectoryDomainsChanged(Set<Domain> currentDomains, Set<Domain> updatedDomains) {
      // Both sides empty or null means no change.
      if (CollectionUtils.isEmpty(currentDomains) && CollectionUtils.isEmpty(updatedDomains)) {
         return false;
      }

      // Exactly one side empty means a change, whatever the other side holds.
      if (CollectionUtils.isEmpty(currentDomains) || CollectionUtils.isEmpty(updatedDomains)) {
         return true;
      }

      Set<String> currentDomainNames = currentDomains.stream()
                                                     .filter(Objects::nonNull)
                                                     .map(Domain::getName)
                                                     .filter(Objects::nonNull)
                                                     .map(String::toLowerCase)
                                                     .collect(Collectors.toSet());

      Set<String> updatedDomainNames = updatedDomains.stream()
                                                     .filter(Objects::nonNull)
                                                     .map(Domain::getName)
                                                     .filter(Objects::nonNull)
                                                     .map(String::toLowerCase)
                                                     .collect(Collectors.toSet());

      // Example: {"Corp.com"} against {"corp.com"} gives false, and {"a.com"} against
      // {"a.com","b.com"} gives true.
      return !currentDomainNames.equals(updatedDomainNames);
   }

   /**
    * Reports whether two names in the set differ only by case. Null entries and null names are
    * left out of both counts.
    */
   public static boolean hasCaseInsensitiveDuplicatesInDomains(final Set<Domain> domains) {
      if (CollectionUtils.isEmpty(domains)) {
         return false;
      }

      long uniqueDomainNames = domains.stream()
                                      .filter(Objects::nonNull)
                                      .map(Domain::getName)
                                      .filter(Objects::nonNull)
                                      .map(String::toLowerCase)
                                      .distinct()
                                      .count();

      // Compares the number of distinct lower-cased names with the number of all names. Example:
      // {"A.com","a.com"} gives 1 against 2, so true; {"a.com","b.com"} gives 2 against 2, so
      // false.
      return uniqueDomainNames != domains.stream()
                                         .filter(Objects::nonNull)
                                         .map(Domain::getName)
                                         .filter(Objects::nonNull)
                                         .count();
   }



}
