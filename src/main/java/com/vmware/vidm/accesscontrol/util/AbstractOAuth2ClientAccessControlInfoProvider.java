/*
 * Supplies the shared permission logic for providers that guard OAuth2 client style resources. It
 * reads an id from the request path and fetches the stored client in the request's tenant. It then
 * maps a space-separated scope string to the action and resource name a request must be allowed. A
 * scope set holding any privileged scope requires rule-set management rights; otherwise tenant
 * management rights are enough. Deletion is judged by the stored scopes, and modification by
 * stored and requested scopes together. A failed lookup is treated as privileged.
 */
package com.vmware.vidm.accesscontrol.util;

import com.vmware.vidm.accesscontrol.OAuth2ClientService;
import com.vmware.vidm.accesscontrol.model.OAuth2Client;
import com.vmware.vidm.accesscontrol.model.Scope;
import com.vmware.vidm.common.accesscontrol.enforcement.model.ResourceRequest;
import com.vmware.vidm.common.accesscontrol.information.ResourceInformationProvider;
import com.vmware.vidm.common.accesscontrol.information.model.ResourceInformation;

import java.util.Collections;
import java.util.HashSet;
import java.util.Set;
import java.util.concurrent.CompletableFuture;

import org.springframework.beans.factory.annotation.Autowired;

public abstract class AbstractOAuth2ClientAccessControlInfoProvider implements ResourceInformationProvider {

    @Autowired
    private OAuth2ClientService oAuth2ClientService;

    protected static final String SCOPES_DELIMITER = " ";
    /**
     * Holding any one of these scopes, from the request or the stored client, moves a request onto
     * the stricter acs rule-set check.
     */
    private static final Set<String> PRIVILEGED_SCOPES = Set.of(Scope.ADMIN.toString(),
            Scope.SYSTEM.toString(),
            Scope.OPERATOR.toString(),
            Scope.CROSS_TENANT.toString());

    /**
     * Returns null when the request path does not fit the template, e.g. a collection path with no
     * id segment.
     */
    protected String getResourceIdFromResourcePath(ResourceRequest resourceRequest, String oauth2clientPath) {
        return AccessControlResourceInfoUtil.getPathParamValue(resourceRequest, oauth2clientPath, "id");
    }

    /**
     * Sets the action and resource name on the given object and returns that same instance.
     * Duplicate scopes collapse in the set. One privileged name among ordinary ones is enough to
     * make the sets non-disjoint, which selects acs:manageRuleSets on vrn:acs:*.
     */
    protected ResourceInformation updateResourceInfo(ResourceInformation resourceInformation, String oauth2ClientScopes) {
        Set<String> scopeSet = new HashSet<>(OAuth2Util.parseSpaceSeparatedString(oauth2ClientScopes));
        if (!Collections.disjoint(scopeSet, PRIVILEGED_SCOPES)) {
            resourceInformation.withActionNames(Collections.singletonList("acs:manageRuleSets"))
                    .withResourceName("vrn:acs:*");
        } else {
            resourceInformation.withActionNames(Collections.singletonList("tnts:manage"))
                    .withResourceName("vrn:tnts:*");
        }
        return resourceInformation;
    }

    protected CompletableFuture<ResourceInformation> updateResourceInfoForOAuth2ClientDeletion(ResourceRequest resourceRequest,
                                                                            ResourceInformation resourceInformation,
                                                                            String oauth2ClientId) {
        // A delete is judged by the scopes the client already has. If the lookup future fails, the
        // ADMIN scope is used instead, so the request faces the stricter rule-set check.
        return getOAuth2Client(resourceRequest, oauth2ClientId)
                .thenCompose(oAuth2Client -> CompletableFuture.completedFuture(updateResourceInfo(resourceInformation,
                        oAuth2Client.getScopes())))
                .exceptionally(e -> updateResourceInfo(resourceInformation, Scope.ADMIN.toString()));
    }

    protected CompletableFuture<ResourceInformation> updateResourceInfoForOAuth2ClientModification(ResourceRequest resourceRequest,
                                                                            ResourceInformation resourceInformation,
                                                                            String oauth2ClientId,
                                                                            String scopesFromRequest) {
        // scopes from request and scopes stored in registry
        return getOAuth2Client(resourceRequest, oauth2ClientId)
                .thenCompose(oAuth2Client -> {
                    // Joining both strings judges a change by the union: adding a privileged
                    // scope, or editing a client that already has one, both select the acs
                    // rule-set action.
                    String allScopes = getAllScopes(scopesFromRequest, oAuth2Client.getScopes());
                    return CompletableFuture.completedFuture(updateResourceInfo(resourceInformation, allScopes));
                })
                .exceptionally(e -> updateResourceInfo(resourceInformation, Scope.ADMIN.toString()));
    }

    /**
     * Plain concatenation with one space, e.g. "a b" and "c" give "a b c". Duplicates are left for
     * the set in updateResourceInfo to drop.
     */
    protected String getAllScopes(String requestedScopes, String registeredScopes) {
        return requestedScopes + SCOPES_DELIMITER + registeredScopes;
    }

    protected CompletableFuture<OAuth2Client> getOAuth2Client(ResourceRequest resourceRequest, String oauth2ClientId) {
        return oAuth2ClientService.getOAuth2ClientByClientId(resourceRequest.getTenantId(), oauth2ClientId);
    }
}
