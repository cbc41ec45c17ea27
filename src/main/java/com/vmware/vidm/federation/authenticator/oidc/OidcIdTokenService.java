/*
 * Resolves a user's JIT group memberships for an OIDC login. Groups are read first from the ID
 * token, and only when that yields none from userinfo claims fetched through OidcUserInfoService.
 * OidcIdTokenClaimsParser parses both sources.
 */
package com.vmware.vidm.federation.authenticator.oidc;

import com.vmware.vidm.federation.datastore.model.IdentityProvider;
import com.vmware.vidm.federation.oidc.OidcUserInfoService;
import com.vmware.vidm.federation.utils.JitGroupMembershipUtils;

import io.vertx.core.json.JsonObject;

import java.util.Collections;
import java.util.List;
import java.util.Map;
import java.util.Optional;

import org.springframework.stereotype.Component;
import org.springframework.util.CollectionUtils;

@Component
public  class OidcIdTokenService {

    private final OidcUserInfoService oidcUserInfoService;
    public OidcIdTokenService(final OidcUserInfoService oidcUserInfoService){
        this.oidcUserInfoService = oidcUserInfoService;
    }

    /**
     * Returns an empty list when group membership is disabled for the IdP; a groups claim that is
     * not an array throws before any fallback is tried.
     */
    List<String> getGroups(Optional<String> accessTokenOpt, JsonObject idToken, IdentityProvider identityProvider) {
        if (!JitGroupMembershipUtils.isGroupMembershipEnabled(identityProvider)) {
            return Collections.emptyList();
        }

        List<String> groupsClaims = OidcIdTokenClaimsParser
                .getJitGroupMembership(idToken, identityProvider);

        // The fallback needs an access token. join() blocks the calling thread until the userinfo
        // fetch completes and rethrows any failure as a CompletionException.
        if (CollectionUtils.isEmpty(groupsClaims) && accessTokenOpt.isPresent()) {
            String accessToken = accessTokenOpt.get();
            Map<String, Object> map = oidcUserInfoService
                    .fetchOidcUserInfoClaims(identityProvider, accessToken)
                    .join();
            return OidcIdTokenClaimsParser.getGroupsClaim(identityProvider.getIdpOidcProfile(), map);
        } else {
            return groupsClaims;
        }

    }
}
