/*
 * Lists the domains of a directory configuration as a future of DirectoryConfigurationDomains and
 * chooses how by configuration kind. OpenLDAP and global catalog directories yield a single domain
 * built from the configuration itself and return an already completed future. Other directories
 * read cross references from the local forest through the inherited getCrossRefsFromLocalForest,
 * turn them into domains, and map a failure into a FAILED result whose message key comes from the
 * inherited handleServiceExceptions. removeDuplicatesInCrossRefsByDnsRoot separately merges
 * trusted-forest cross references into a same-forest set by DNS root.
 */
package com.vmware.vidm.dirsynclib.sync;

import com.google.common.annotations.VisibleForTesting;
import com.vmware.vidm.common.exception.MultiFormattableRuntimeException;
import com.vmware.vidm.common.exception.util.ExceptionUtils;
import com.vmware.vidm.dirsynclib.datastore.exceptions.UnexpectedDataException;
import com.vmware.vidm.dirsynclib.datastore.model.ldap.LdapCrossRef;
import com.vmware.vidm.dirsynclib.datastore.utils.LdapUtils;
import com.vmware.vidm.dirsynclib.exception.DirectoryCommunicationFailureException;
import com.vmware.vidm.dirsynclib.model.OperationStatus;
import com.vmware.vidm.dirsynclib.model.directoryconfig.AbstractDirectoryConfiguration;
import com.vmware.vidm.dirsynclib.model.directoryconfig.GlobalCatalogDirectoryConfiguration;
import com.vmware.vidm.dirsynclib.model.directoryconfig.OpenLdapDirectoryConfiguration;
import com.vmware.vidm.dirsynclib.model.directoryconfig.domain.DirectoryConfiguration;
import com.vmware.vidm.dirsynclib.model.directoryconfig.domain.DirectoryConfigurationDomains;
import com.vmware.vidm.dirsynclib.model.directoryconfig.domain.Domain;

import jakarta.validation.Valid;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashSet;
import java.util.List;
import java.util.Set;
import java.util.concurrent.CompletableFuture;

import org.apache.directory.api.util.Strings;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.stereotype.Component;
import org.springframework.validation.annotation.Validated;

@Component
@Validated
public class DirectoryDomainsService extends AbstractDirectoryDomainsService {


    private static final Logger logger = LoggerFactory.getLogger(DirectoryDomainsService.class);

    public CompletableFuture<DirectoryConfigurationDomains> getDomains(@Valid DirectoryConfiguration directoryConfiguration) {
        if (directoryConfiguration.getDirectoryConfiguration() instanceof GlobalCatalogDirectoryConfiguration)
            return getDomainsForGlobalCatalogDirectory(directoryConfiguration.getDirectoryConfiguration());
        if (directoryConfiguration.getDirectoryConfiguration() instanceof OpenLdapDirectoryConfiguration)
            return getDomainsForOpenLdapDirectory(directoryConfiguration.getDirectoryConfiguration());
        // Any configuration that is neither global catalog nor OpenLDAP, including a null inner
        // configuration, takes the cross-reference path.
        return getDomainsForFixedHostPortDirectory(directoryConfiguration.getDirectoryConfiguration());
    }

    /*
     * For OpenLDAP directory, we will have only one domain that will be extracted from baseDN
     * */
    private CompletableFuture<DirectoryConfigurationDomains> getDomainsForOpenLdapDirectory(AbstractDirectoryConfiguration abstractDirectoryConfiguration) {
        // No exceptionally stage is attached on this path, so an exception while deriving the
        // domain from the base DN is thrown straight to the caller of getDomains rather than
        // becoming a FAILED result.
        String domainName = LdapUtils.getDomainFromDn(abstractDirectoryConfiguration.getBaseDn());
        Set<Domain> domains = new HashSet<>();
        domains.add(new Domain().withName(domainName));
        return CompletableFuture.completedFuture(successResult(OperationStatus.COMPLETED, domains));
    }

    @VisibleForTesting
    Set<LdapCrossRef> removeDuplicatesInCrossRefsByDnsRoot(
            Set<LdapCrossRef> crossRefFromTrustedForests, Set<LdapCrossRef> crossRefInSameForest) {
        // Only the same-forest DNS roots are collected, and the set is not updated in the second
        // loop, so two trusted entries that share a root are both added unless LdapCrossRef
        // equality makes them one. Example: same-forest roots {a.com} and trusted roots {a.com,
        // b.com} add only the b.com entry.
        Set<String> uniqueDomainNames = new HashSet<>();
        for (LdapCrossRef ldapCrossRef : crossRefInSameForest) {
            uniqueDomainNames.add(ldapCrossRef.getDnsRoot());
        }
        logger.debug("unique domain names {}", uniqueDomainNames);
        for (LdapCrossRef ldapCrossRef : crossRefFromTrustedForests) {
            if (!uniqueDomainNames.contains(ldapCrossRef.getDnsRoot())) {
                logger.debug("unique domain names from trusted forests {}", ldapCrossRef.getDnsRoot());
                // Trusted entries are added into crossRefInSameForest itself, so the caller's set
                // is changed and returned rather than copied.
                crossRefInSameForest.add(ldapCrossRef);
            }
        }
        return crossRefInSameForest;

    }

    /**
     * Domains of a fixed host/port directory are read from the cross references of the local forest.
     */
    @VisibleForTesting
    CompletableFuture<DirectoryConfigurationDomains> getDomainsForFixedHostPortDirectory(AbstractDirectoryConfiguration abstractDirectoryConfiguration) {
        // The model configuration is converted to the datastore form that
        // getCrossRefsFromLocalForest needs.
        com.vmware.vidm.dirsynclib.datastore.configuration.DirectoryConfiguration directoryConfiguration = directoryConfigurationTransformerUtil.getDirectoryConfig(abstractDirectoryConfiguration);

        // The exceptionally stage covers failures from the lookup and from both mapping steps.
        // failureResult can itself rethrow DirectoryCommunicationFailureException, and in that
        // case the returned future still completes exceptionally.
        return getCrossRefsFromLocalForest(abstractDirectoryConfiguration.getBaseDn(), directoryConfiguration)
                .thenApply(this::transformCrossRefsToDomainsSet)
                .thenApply(domainSet -> successResult(OperationStatus.COMPLETED, domainSet))
                .exceptionally(throwable -> failureResult(abstractDirectoryConfiguration, throwable));
    }

    /***
     * Domain name will be extracted from user specified baseDn or bindAccount
     */
    @VisibleForTesting
    CompletableFuture<DirectoryConfigurationDomains>
    getDomainsForGlobalCatalogDirectory(AbstractDirectoryConfiguration abstractDirectoryConfiguration) {
        // extractDomain runs synchronously here, so its exceptions reach the caller of getDomains
        // and not the future. The list is built directly, so unlike successResult nothing is
        // logged.
        Domain gcDomain = new Domain().withName(extractDomain(abstractDirectoryConfiguration));
        List<Domain> gcDomainList = new ArrayList<>();
        gcDomainList.add(gcDomain);
        return CompletableFuture.completedFuture(new DirectoryConfigurationDomains().withOperationStatus(OperationStatus.COMPLETED).withDomains(gcDomainList));
    }

    private static String extractDomain(AbstractDirectoryConfiguration abstractDirectoryConfiguration) {
        // Strings.isEmpty treats both null and "" as empty, so a missing base DN moves on to the
        // bind account.
        if (!Strings.isEmpty(abstractDirectoryConfiguration.getBaseDn())) {
            return LdapUtils.getDomainFromDn(abstractDirectoryConfiguration.getBaseDn());
        }
        try {
            return LdapUtils.getDomainFromDn(abstractDirectoryConfiguration.getBindAccount());
        } catch (UnexpectedDataException exception) {
            String domain = LdapUtils.getDomainNameFromUpn(abstractDirectoryConfiguration.getBindAccount());
            if (!Strings.isEmpty(domain)) {
                return domain;
            }
            throw exception;
        }
    }

    private DirectoryConfigurationDomains successResult(OperationStatus domainQueryStatus, Set<Domain> domainsSet) {
        domainsSet.forEach(domain -> logger.debug(domain.toString()));
        // The set is copied into a list, so the order of the domains follows HashSet iteration and
        // is not stable between runs.
        return new DirectoryConfigurationDomains().withOperationStatus(domainQueryStatus).withDomains(new ArrayList<>(domainsSet));
    }

    /**
     * Builds the failed result for an exceptionally completed domain lookup.
     *
     * @param abstractDirectoryConfiguration configuration used to get domains
     * @param failure                        exception thrown in the future.
     * @return failed result w/ message key.
     */
    @VisibleForTesting
    DirectoryConfigurationDomains failureResult(AbstractDirectoryConfiguration abstractDirectoryConfiguration, Throwable failure) {
        logger.error("Getting directory domains failed with exception", failure);
        String exceptionMessageKey = getExceptionMessageKey(abstractDirectoryConfiguration, failure);
        return new DirectoryConfigurationDomains().withOperationStatus(OperationStatus.FAILED)
                .withDomains(Collections.emptyList())
                .withMessageKey(exceptionMessageKey);
    }

    private String getExceptionMessageKey(AbstractDirectoryConfiguration abstractDirectoryConfiguration, Throwable failure) {
        String exceptionMessageKey = null;
        // handleServiceExceptions turns the cleansed failure into a thrown exception. If it
        // returns without throwing, the key stays null.
        try {
            handleServiceExceptions(ExceptionUtils.cleanseTop(failure), abstractDirectoryConfiguration);
        } catch (DirectoryCommunicationFailureException e) {
            // This exception leaves the method, so failureResult builds no FAILED result for it
            // and it propagates out of the exceptionally stage. Exceptions of other types
            // propagate the same way.
            throw e;
        } catch (MultiFormattableRuntimeException e) {
            // Only the key of the first formattable is kept. An empty formattables list would
            // throw IndexOutOfBoundsException here.
            exceptionMessageKey = e.getFormattables().get(0).getKey();
        }
        return exceptionMessageKey;
    }


}
