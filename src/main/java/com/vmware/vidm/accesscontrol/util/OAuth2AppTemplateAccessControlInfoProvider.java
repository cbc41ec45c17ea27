/*
 * Decides the permission needed for OAuth2 app template requests, registering itself under its
 * provider id at startup. It applies the base class scope rule in three ways. DELETE looks up the
 * stored template by the path id. PUT merges the body's scopes with those of the stored template
 * named in the body. Other methods use only the body's scopes. A failed template lookup falls back
 * to the ADMIN scope, while an unreadable body becomes a 400.
 */
package com.vmware.vidm.accesscontrol.util;

import com.fasterxml.jackson.databind.ObjectMapper;
import com.vmware.horizon.common.utils.MapperFactory;
import com.vmware.vidm.accesscontrol.OAuth2AppTemplateService;
import com.vmware.vidm.accesscontrol.auth.template.OAuth2AppTemplateMedia;
import com.vmware.vidm.accesscontrol.model.OAuth2AppTemplate;
import com.vmware.vidm.accesscontrol.model.Scope;
import com.vmware.vidm.common.accesscontrol.enforcement.model.ResourceRequest;
import com.vmware.vidm.common.accesscontrol.information.ResourceInformationProviderRegistry;
import com.vmware.vidm.common.accesscontrol.information.exception.RuleInformationProviderAlreadyExistsException;
import com.vmware.vidm.common.accesscontrol.information.model.ResourceInformation;
import com.vmware.vidm.common.http.client.HttpMethod;

import jakarta.annotation.PostConstruct;
import jakarta.ws.rs.WebApplicationException;
import jakarta.ws.rs.core.Response;

import java.io.IOException;
import java.util.Arrays;
import java.util.List;
import java.util.concurrent.CompletableFuture;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Component;

@Component
public class OAuth2AppTemplateAccessControlInfoProvider extends AbstractOAuth2ClientAccessControlInfoProvider {

    private static final Logger log = LoggerFactory.getLogger(OAuth2AppTemplateAccessControlInfoProvider.class);

    protected static final ObjectMapper objectMapper = MapperFactory.getMapper();

    public static final String PROVIDER_ID = "acs:OAuth2AppTemplateResource";

    @Autowired
    ResourceInformationProviderRegistry resourceInformationProviderRegistry;

    @Autowired
    private OAuth2AppTemplateService oauth2AppTemplateService;

    /**
     * Called after injection. Registration under PROVIDER_ID can throw
     * RuleInformationProviderAlreadyExistsException, which aborts creation of this bean.
     */
    @PostConstruct
    public void registerProvider() throws RuleInformationProviderAlreadyExistsException {
        resourceInformationProviderRegistry.registerProvider(PROVIDER_ID, this);
    }

    @Override
    public CompletableFuture<List<ResourceInformation>> getResourceInformation(ResourceRequest protectedRequest,
                                                                               List<ResourceInformation> resourceInfo,
                                                                               boolean includeConditionKeyValues) {
        // The single computed entry is returned as a fixed-size one-element list.
        return getResourceInfo(resourceInfo, protectedRequest).thenApply(Arrays::asList);
    }

    public CompletableFuture<ResourceInformation> getResourceInfo(List<ResourceInformation> resourceInformationList,
                                                                  ResourceRequest resourceRequest) {
        // Exactly one entry is required, so an empty list and a list of two are both rejected.
        if (resourceInformationList == null || resourceInformationList.size() != 1)
            throw new IllegalArgumentException("One Resource information is expected from ProtectedApi annotation");

        ResourceInformation resourceInformation = resourceInformationList.get(0);

        try {
            if (HttpMethod.DELETE.name().equalsIgnoreCase(resourceRequest.getHttpMethod())) {
                // Null if the path does not match the template.
                String oauth2AppTemplateId = getResourceIdFromResourcePath(resourceRequest, "/acs/oauth2templates/{id}");
                // A failing lookup, e.g. for an unknown id, resolves to the ADMIN scope, so the
                // request faces the acs rule-set check instead of an error.
                return getOAuth2AppTemplate(resourceRequest, oauth2AppTemplateId)
                        .thenCompose(appTemplate -> CompletableFuture.completedFuture(updateResourceInfo(resourceInformation,
                                appTemplate.getScopes())))
                        .exceptionally(e -> updateResourceInfo(resourceInformation, Scope.ADMIN.toString()));
            } else {
                // The body is parsed for every non-DELETE method, and parse errors are caught
                // below and reported as 400.
                OAuth2AppTemplateMedia oAuth2AppTemplate = getOAuth2AppTemplate(resourceRequest);
                if (HttpMethod.PUT.name().equalsIgnoreCase(resourceRequest.getHttpMethod())) {
                    return getOAuth2AppTemplate(resourceRequest, oAuth2AppTemplate.getTemplateId())
                            .thenCompose(appTemplate -> {
                                // Union of requested and stored scopes: a privileged scope on
                                // either side selects the acs rule-set action.
                                String allScopes = getAllScopes(oAuth2AppTemplate.getScope(), appTemplate.getScopes());
                                return CompletableFuture.completedFuture(updateResourceInfo(resourceInformation, allScopes));
                            })
                            .exceptionally(e -> updateResourceInfo(resourceInformation, Scope.ADMIN.toString()));
                }
                // Other methods, such as POST, are judged only by the body's scopes, with no
                // lookup.
                return CompletableFuture.completedFuture(updateResourceInfo(resourceInformation, oAuth2AppTemplate.getScope()));
            }
        } catch (Exception e) {
            // Only synchronous failures land here; failures of the returned futures are covered by
            // their exceptionally handlers.
            log.error("Invalid request received for OAuth2AppTemplate resources ", e);
            throw new WebApplicationException(e, Response.Status.BAD_REQUEST);
        }
    }

    private OAuth2AppTemplateMedia getOAuth2AppTemplate(ResourceRequest resourceRequest) throws IOException {
        return objectMapper.readValue(resourceRequest.getBody(), OAuth2AppTemplateMedia.class);
    }

    /**
     * Looks up the template in the request's tenant.
     */
    private CompletableFuture<OAuth2AppTemplate> getOAuth2AppTemplate(ResourceRequest resourceRequest,
                                                                              String oauth2AppTemplateId) {
        return oauth2AppTemplateService.getOAuth2AppTemplate(resourceRequest.getTenantId(), oauth2AppTemplateId, true);
    }
}
