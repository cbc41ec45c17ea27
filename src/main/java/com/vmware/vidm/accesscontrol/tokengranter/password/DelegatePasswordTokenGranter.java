/*
 * Routes each password-grant token request to either the federation granter or the
 * authcontrol-integrated granter. When the Optional holds no authcontrol granter, every request
 * goes straight to federation without any tenant lookup. Otherwise the asynchronous per-tenant
 * user group service flag decides, so tenants with the service enabled use federation and all
 * others use authcontrol. The returned future completes with whichever granter's token was chosen.
 */
package com.vmware.vidm.accesscontrol.tokengranter.password;

import com.vmware.vidm.accesscontrol.TokenGranter;
import com.vmware.vidm.accesscontrol.gateway.UserGroupSourceProvider;
import com.vmware.vidm.accesscontrol.model.OAuth2Token;
import com.vmware.vidm.accesscontrol.model.TokenRequest;

import java.util.Optional;
import java.util.concurrent.CompletableFuture;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Component;

@Component
public class DelegatePasswordTokenGranter implements TokenGranter {
    private static final Logger log = LoggerFactory.getLogger(DelegatePasswordTokenGranter.class);

    private final Optional<AuthControlIntegratedPasswordTokenGranter> authControlIntegratedPasswordTokenGranterOpt;

    private final FederationPasswordTokenGranter federationPasswordTokenGranter;

    private final UserGroupSourceProvider userGroupSourceProvider;

    @Autowired
    public DelegatePasswordTokenGranter(
            Optional<AuthControlIntegratedPasswordTokenGranter> authControlIntegratedPasswordTokenGranterOpt,
            FederationPasswordTokenGranter federationPasswordTokenGranter,
            UserGroupSourceProvider userGroupSourceProvider
    ) {
        this.authControlIntegratedPasswordTokenGranterOpt = authControlIntegratedPasswordTokenGranterOpt;
        this.federationPasswordTokenGranter = federationPasswordTokenGranter;
        this.userGroupSourceProvider = userGroupSourceProvider;
    }

    @Override
    public CompletableFuture<OAuth2Token> grant(TokenRequest tokenRequest) {
        if (authControlIntegratedPasswordTokenGranterOpt.isEmpty()) {
            return federationPasswordTokenGranter.grant(tokenRequest);
        }
        final String tenantId = tokenRequest.getTenantId();
        return userGroupSourceProvider.isUserGroupServiceEnabled(tenantId)
                .thenCompose(userGroupServiceEnabled -> {
                    // Boolean.TRUE.equals treats false and null alike, so a tenant whose flag
                    // comes back null is sent to authcontrol.
                    if (Boolean.TRUE.equals(userGroupServiceEnabled)) {
                        log.debug("Using federation service to perform password grant");
                        return federationPasswordTokenGranter.grant(tokenRequest);
                    }
                    log.debug("Using authcontrol service to perform password grant");
                    // The empty case returned earlier, so the Optional always holds a granter
                    // here.
                    return authControlIntegratedPasswordTokenGranterOpt.get().grant(tokenRequest);
                });
    }
}
