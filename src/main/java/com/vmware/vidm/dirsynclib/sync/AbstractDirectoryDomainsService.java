/*
 * Looks up the domains of a directory forest over LDAP as asynchronous work on the injected
 * executor. It first reads the root DSE for the domain of a base DN. It then uses that root DSE's
 * configuration naming context to query cross-reference entries, which can be turned into Domain
 * objects holding the DNS root and NetBIOS name. Each step is a Supplier that wraps its checked
 * directory failures in CompletionException, so a caller of the returned future sees the original
 * error as the cause. handleQueryException maps any failure that is not already formatted to a
 * generic domain-search error.
 */
package com.vmware.vidm.dirsynclib.sync;

import com.google.common.annotations.VisibleForTesting;
import com.vmware.vidm.common.async.ContextPassingExecutor;
import com.vmware.vidm.common.exception.MultiFormattableRuntimeException;
import com.vmware.vidm.dirsynclib.AbstractDirectoryServiceExceptionHandler;
import com.vmware.vidm.dirsynclib.datastore.configuration.DirectoryConfiguration;
import com.vmware.vidm.dirsynclib.datastore.configuration.impl.AbstractLdapConfiguration;
import com.vmware.vidm.dirsynclib.datastore.exceptions.AuthenticationException;
import com.vmware.vidm.dirsynclib.datastore.exceptions.DirectoryConnectionException;
import com.vmware.vidm.dirsynclib.datastore.exceptions.QueryException;
import com.vmware.vidm.dirsynclib.datastore.model.ldap.LdapCrossRef;
import com.vmware.vidm.dirsynclib.datastore.model.ldap.LdapRootDse;
import com.vmware.vidm.dirsynclib.datastore.service.ldap.LdapCrossRefService;
import com.vmware.vidm.dirsynclib.datastore.service.ldap.LdapRootDseService;
import com.vmware.vidm.dirsynclib.datastore.utils.LdapUtils;
import com.vmware.vidm.dirsynclib.exception.DomainSearchException;
import com.vmware.vidm.dirsynclib.model.directoryconfig.AbstractDirectoryConfiguration;
import com.vmware.vidm.dirsynclib.model.directoryconfig.domain.Domain;
import com.vmware.vidm.dirsynclib.sync.directory.transformers.DirectoryConfigurationTransformerUtil;

import java.util.HashSet;
import java.util.Set;
import java.util.concurrent.CompletableFuture;
import java.util.concurrent.CompletionException;
import java.util.function.Supplier;
import java.util.stream.Collectors;

import javax.naming.InvalidNameException;
import javax.naming.ldap.LdapName;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.beans.factory.annotation.Qualifier;

public abstract class AbstractDirectoryDomainsService implements AbstractDirectoryServiceExceptionHandler {
    protected static final Logger logger = LoggerFactory.getLogger(AbstractDirectoryDomainsService.class);

    /**
     * Both asynchronous stages built in this class run on this executor rather than on the common
     * fork-join pool.
     */
    @Autowired
    @Qualifier("edsAdminOperationsExecutor")
    protected ContextPassingExecutor executor;

    @Autowired
    protected LdapCrossRefService ldapCrossRefService;
    
    @Autowired
    protected LdapRootDseService ldapRootDseService;  
    @Autowired
    protected DirectoryConfigurationTransformerUtil directoryConfigurationTransformerUtil;                                                                                                                                                                            

    /**
     * The cross-ref query needs the configuration naming context from the root DSE, so it is
     * composed to start only after the root DSE stage completes. If the first stage fails, the
     * second never runs and the returned future completes exceptionally with the first stage's
     * error.
     */
    protected CompletableFuture<Set<LdapCrossRef>> getCrossRefsFromLocalForest(final String baseDn, DirectoryConfiguration directoryConfiguration) {
        logger.debug("Get cross ref from Local forest for baseDn {}", baseDn);

        return    CompletableFuture.supplyAsync(getRootDse(baseDn, directoryConfiguration), executor)
                .thenCompose(ldapRootDse -> CompletableFuture.supplyAsync(getCrossRefs(directoryConfiguration, ldapRootDse), executor));
    }
    
    /**
     * Precondition: directoryConfiguration must be an AbstractLdapConfiguration, because the cast
     * used to read its base DN throws ClassCastException for any other type. The baseDn read here
     * is used only for logging.
     */
    protected Supplier<Set<LdapCrossRef>> getCrossRefs(DirectoryConfiguration directoryConfiguration, LdapRootDse ldapRootDse)  {
        return () -> {
            String baseDn = ((AbstractLdapConfiguration) directoryConfiguration).getBaseDN();
            logger.info("Getting crossrefs for base Dn {}", baseDn);
            try { 
                // The service's result is copied into a new HashSet, so entries that are equal by
                // LdapCrossRef's equals collapse into one.
                return new HashSet<>(ldapCrossRefService.getCrossRefs(ldapRootDse.getConfigurationNamingContext(), directoryConfiguration));
        }
        catch  (QueryException qe) {
            logger.error("Ldap query to directory server failed for GetCrossRef operation for base dn {}", baseDn, qe);
            // The QueryException is only logged; callers get a DomainSearchException carrying the
            // generic query-failure detail. Authentication and connection errors below pass
            // through unchanged, each wrapped in a CompletionException.
            throw new CompletionException(new DomainSearchException().withGenericLdapQueryFailureDuringDomainSearch());
        } catch (AuthenticationException e) {
            logger.error("GetCrossRef operation failed with authentication error for base dn {}", baseDn, e);
            throw new CompletionException(e);
        }
        catch (DirectoryConnectionException e) {
            logger.error("GetCrossRef operation failed with connection error for base dn {}", baseDn, e);
                throw new CompletionException(e);
        }
       
        };
    }
        
    protected Supplier<LdapRootDse> getRootDse(final String baseDn, DirectoryConfiguration directoryConfiguration) {   

        return () -> {        
            logger.info("Getting RootDSE for base Dn {}", baseDn);
            try {
                // The root DSE is requested for the domain that LdapUtils derives from baseDn, not
                // for baseDn itself.
                LdapRootDse ldapRootDse = ldapRootDseService.getRootDse(LdapUtils.getDomainFromDn(baseDn), directoryConfiguration);
                 // Validates the root domain naming context; an invalid DN throws InvalidNameException
                 new LdapName(ldapRootDse.getRootDomainNamingContext());
                 logger.debug("rootDse object obtained {}", ldapRootDse);
                 return ldapRootDse;
            }
            catch (InvalidNameException ine) {
                logger.error("Root domain naming context attribute not configured in directory for base dn {}", baseDn);
                throw  new CompletionException(new DomainSearchException().withDseRootConfigurationFailure());
            }
            catch  (QueryException qe) {
                logger.error("Ldap query to directory server failed for GetRootDse operation for base dn {}", baseDn, qe);
                throw  new CompletionException(new DomainSearchException().withGenericLdapQueryFailureDuringDomainSearch());
            } 
            catch (AuthenticationException e) {
                throw  new CompletionException(e);
            } 
            catch (DirectoryConnectionException e) {
                logger.error("GetRootDse operation failed with directory connection error for base dn {}", baseDn, e);
                throw  new CompletionException(e);
            } 
        };
    }

    /**
     * A MultiFormattableRuntimeException is rethrown as is, so its specific detail survives. Any
     * other throwable, including a CompletionException that wraps one, becomes the generic
     * query-failure DomainSearchException, because the check is a plain instanceof on the
     * throwable itself.
     */
    @Override
    public void handleQueryException(Throwable throwable, AbstractDirectoryConfiguration abstractDirectoryConfiguration) {
        if (throwable instanceof MultiFormattableRuntimeException) {
            throw (MultiFormattableRuntimeException) throwable;
        }
        throw new DomainSearchException().withGenericLdapQueryFailureDuringDomainSearch();
    }

    @VisibleForTesting
    protected Set<Domain> transformCrossRefsToDomainsSet(Set<LdapCrossRef> ldapCrossRefList) {
        // Each cross-ref maps to one Domain. Because the results are collected into a set, two
        // cross-refs producing Domains that are equal by Domain's equals yield a single entry.
        return ldapCrossRefList .stream() .map(ldapCrossRef -> new Domain() .withName(ldapCrossRef.getDnsRoot()) .withNetbiosName(ldapCrossRef.getNetBiosName())) .collect(Collectors.toSet());
    }

}
