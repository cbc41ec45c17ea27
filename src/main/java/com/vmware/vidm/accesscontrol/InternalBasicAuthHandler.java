/*
 * Exchanges a request's basic credentials for an access token through the internal token
 * operations using the client_credentials grant, and blocks until the token is available.
 */
package com.vmware.vidm.accesscontrol;

import com.vmware.vidm.accesscontrol.auth.token.OAuth2TokenMedia;
import com.vmware.vidm.common.http.client.BasicCredentials;
import com.vmware.vidm.common.vertx.auth.CustomVidbBasicAuthHandler;
import com.vmware.vidm.usergroup.service.operations.AccessTokenInternalOperations;
import com.vmware.vidm.usergroup.util.ExceptionLoggingUtils;

import io.vertx.ext.web.RoutingContext;

import java.util.concurrent.ExecutionException;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Component;

@Component
public class InternalBasicAuthHandler implements CustomVidbBasicAuthHandler
{
    public static final String CLIENT_CREDENTIALS = "client_credentials";
    private static final Logger logger = LoggerFactory.getLogger(InternalBasicAuthHandler.class);
    private final AccessTokenInternalOperations accessTokenInternalOperations;

    @Autowired
    public InternalBasicAuthHandler (AccessTokenInternalOperations accessTokenInternalOperations)
    {
        this.accessTokenInternalOperations = accessTokenInternalOperations;
    }

    @Override
    public String getAuthToken(final RoutingContext routingContext, final String tenant, final BasicCredentials basicCredentials)
            throws InterruptedException, ExecutionException {
        // Only the user name is logged; the password goes solely to the token call.
        logger.info("Get Auth Token, tenant: {}, username: {}", tenant, basicCredentials.getUserName());
        // Failures pass through the exception-logging helper under the "acs" label, whose result
        // is cast to a token. get() then blocks the calling thread and surfaces any remaining
        // failure as ExecutionException or InterruptedException.
        return accessTokenInternalOperations.getAccessInternalToken(routingContext, tenant, basicCredentials.getUserName(), basicCredentials.getPassword(), CLIENT_CREDENTIALS)
                .exceptionally(cause -> (OAuth2TokenMedia) ExceptionLoggingUtils.handleUnexpectedCommunicationException("acs", cause))
                .thenApply(OAuth2TokenMedia::getAccessToken)
                .get();
    }
}
