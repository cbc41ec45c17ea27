/*
 * Counts directory users under a search DN asynchronously. getUserCount runs getCount on the
 * injected executor; getCount picks the OpenLDAP or generic LDAP counting service by configuration
 * type and returns a number, which is wrapped in a success result. Failures go to failureResult,
 * which uses the inherited exception handler to turn them into a failed result carrying a message
 * key. A DirectoryCommunicationFailureException is rethrown there, so the returned future
 * completes exceptionally instead.
 */
package com.vmware.vidm.dirsynclib.sync;

import com.google.common.annotations.VisibleForTesting;
import com.vmware.vidm.common.async.ContextPassingExecutor;
import com.vmware.vidm.common.exception.MultiFormattableRuntimeException;
import com.vmware.vidm.common.exception.util.ExceptionUtils;
import com.vmware.vidm.dirsynclib.AbstractDirectoryServiceExceptionHandler;
import com.vmware.vidm.dirsynclib.datastore.configuration.DirectoryConfiguration;
import com.vmware.vidm.dirsynclib.datastore.exceptions.AuthenticationException;
import com.vmware.vidm.dirsynclib.datastore.exceptions.DirectoryConnectionException;
import com.vmware.vidm.dirsynclib.datastore.exceptions.QueryException;
import com.vmware.vidm.dirsynclib.datastore.service.impl.LdapUserCountServiceImpl;
import com.vmware.vidm.dirsynclib.datastore.service.impl.openldap.OpenLdapUserCountServiceImpl;
import com.vmware.vidm.dirsynclib.exception.DirectoryCommunicationFailureException;
import com.vmware.vidm.dirsynclib.exception.usercount.UserCountSearchException;
import com.vmware.vidm.dirsynclib.model.directoryconfig.AbstractDirectoryConfiguration;
import com.vmware.vidm.dirsynclib.model.directoryconfig.OpenLdapDirectoryConfiguration;
import com.vmware.vidm.dirsynclib.model.sync.UserCountRequest;
import com.vmware.vidm.dirsynclib.model.sync.UserCountResult;
import com.vmware.vidm.dirsynclib.sync.directory.transformers.DirectoryConfigurationTransformerUtil;

import java.util.concurrent.CompletableFuture;
import java.util.concurrent.CompletionException;

import javax.naming.NameNotFoundException;
import javax.validation.Valid;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.beans.factory.annotation.Qualifier;
import org.springframework.stereotype.Component;
import org.springframework.validation.annotation.Validated;

@Component
@Validated
public class UserCountService implements AbstractDirectoryServiceExceptionHandler {

    private static final Logger logger = LoggerFactory.getLogger(UserCountService.class);

    @Autowired
    @Qualifier("edsAdminOperationsExecutor")
    private ContextPassingExecutor executor;

    @Autowired
    private LdapUserCountServiceImpl ldapUserCountService;

    @Autowired
    private OpenLdapUserCountServiceImpl openLdapUserCountService;

    @Autowired
    private DirectoryConfigurationTransformerUtil directoryConfigurationTransformerUtil;

    public CompletableFuture<UserCountResult> getUserCount(final String tenantId, @Valid UserCountRequest userCountRequest) {

        return CompletableFuture.supplyAsync(() -> getCount(userCountRequest), executor)
                .thenApply(userCount -> successResult(userCount, userCountRequest))
                .exceptionally(throwable -> failureResult(throwable, userCountRequest));
    }

    private UserCountResult successResult(int userCount, UserCountRequest userCountRequest) {
        UserCountResult userCountResult = new UserCountResult();
        userCountResult.setCount(userCount);
        userCountResult.setFetchStatus(true);
        userCountResult.setSearchDn(userCountRequest.getSearchDn());
        userCountResult.setDirectoryId(userCountRequest.getDirectoryConfiguration().getDirectoryConfigId());
        return userCountResult;
    }

    private int getCount(UserCountRequest userCountRequest) {
        int userCount = 0;
        logger.info("Searching for user count for DN {} ", userCountRequest.getSearchDn());
        DirectoryConfiguration datastoreDirectoryConfiguration =
                directoryConfigurationTransformerUtil.getDirectoryConfig(userCountRequest.getDirectoryConfiguration());
        try {
            // The branch tests the request's configuration type, not the converted datastore one;
            // every type other than OpenLDAP goes to the generic LDAP service.
            if (userCountRequest.getDirectoryConfiguration() instanceof OpenLdapDirectoryConfiguration) {
                userCount = openLdapUserCountService.getUsersCount(userCountRequest.getSearchDn(), datastoreDirectoryConfiguration);
            } else {
                userCount = ldapUserCountService.getUsersCount(userCountRequest.getSearchDn(), datastoreDirectoryConfiguration);
            }
        } catch (DirectoryConnectionException | QueryException | AuthenticationException | NameNotFoundException e) {
            logger.error("Error occurred while fetching user counts.", e);
            // A Supplier cannot throw checked exceptions, so they are wrapped here. supplyAsync
            // passes an existing CompletionException through without wrapping it again.
            throw new CompletionException(e);
        }
        logger.info("Found {} users for DN {}", userCount, userCountRequest.getSearchDn());
        return userCount;
    }


    @VisibleForTesting
    UserCountResult failureResult(Throwable failure, UserCountRequest userCountRequest) {
        logger.error("User Count fetch failed due to exception. ", failure);
        String exceptionMessageKey = null;
        try {
            // If this call returns without throwing, exceptionMessageKey stays null and the result
            // carries no key.
            handleServiceExceptions(ExceptionUtils.cleanseTop(failure), userCountRequest.getDirectoryConfiguration());
        } catch (DirectoryCommunicationFailureException e) {
            throw e;
        } catch (MultiFormattableRuntimeException mfe) {
            exceptionMessageKey = mfe.getFormattables().get(0).getKey();
        } catch (Exception e) {
            exceptionMessageKey = "dirsynclib.user.count.unknown.error";
        }

        return new UserCountResult().withDirectoryId(userCountRequest.getDirectoryConfiguration().getDirectoryConfigId())
                .withSearchDn(userCountRequest.getSearchDn())
                .withFetchStatus(false)
                .withMessageKey(exceptionMessageKey);
    }

    @Override
    public void handleQueryException(Throwable throwable, AbstractDirectoryConfiguration abstractDirectoryConfiguration) {
        if (throwable instanceof NameNotFoundException) {
            throw new UserCountSearchException().withNamingExceptionDuringUserCountSearch();
        } else if (throwable instanceof MultiFormattableRuntimeException) {
            throw (MultiFormattableRuntimeException) throwable;
        } else {
            throw new UserCountSearchException().withUnexpectedExceptionDuringUserCountSearch();
        }
    }
}
