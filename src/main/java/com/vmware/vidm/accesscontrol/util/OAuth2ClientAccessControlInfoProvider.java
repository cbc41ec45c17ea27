/*
 * Resolves access-control resource information for OAuth2 client API requests, registering itself
 * with the provider registry under PROVIDER_ID once the bean is built. Each request must carry
 * exactly one ResourceInformation entry, which is then filled in by HTTP method. DELETE takes the
 * client id from the request path. PUT reads the client id and scopes from the JSON body and hands
 * them to the inherited modification helper. Any other method applies only the body's scopes,
 * synchronously. Exceptions thrown while filling the entry are logged and turned into a 400
 * response.
 */
package com.vmware.vidm.accesscontrol.util;

import com.fasterxml.jackson.databind.ObjectMapper;
import com.fasterxml.jackson.datatype.jsr310.JavaTimeModule;
import com.vmware.horizon.common.utils.MapperFactory;
import com.vmware.vidm.accesscontrol.auth.OAuth2ClientMedia;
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
public class OAuth2ClientAccessControlInfoProvider extends AbstractOAuth2ClientAccessControlInfoProvider {
    private static final Logger log = LoggerFactory.getLogger(OAuth2ClientAccessControlInfoProvider.class);
    /**
     * JavaTimeModule lets the mapper bind java.time values when reading request bodies; the static
     * field is shared by every instance of this provider.
     */
    protected static final ObjectMapper objectMapper = MapperFactory.getMapper().registerModule(new JavaTimeModule());
    public static final String PROVIDER_ID = "acs:OAuth2ClientResource";
    @Autowired
    ResourceInformationProviderRegistry resourceInformationProviderRegistry;

    /**
     * Runs once after injection; if the registry rejects the id as already registered, the
     * exception propagates out of bean initialisation.
     */
    @PostConstruct
    public void registerProvider() throws RuleInformationProviderAlreadyExistsException {
        resourceInformationProviderRegistry.registerProvider(PROVIDER_ID, this);
    }

    @Override
    public CompletableFuture<List<ResourceInformation>> getResourceInformation(final ResourceRequest protectedRequest,
                                                                               final List<ResourceInformation> resourceInfo,
                                                                               final boolean includeConditionKeyValues) {

        // The single entry produced by getResourceInfo becomes a fixed-size one-element list.
        return getResourceInfo(resourceInfo, protectedRequest).thenApply(
                Arrays::asList);

    }

    public CompletableFuture<ResourceInformation> getResourceInfo(final List<ResourceInformation> resourceInformationList,
                                                                  ResourceRequest resourceRequest) {
        // This check sits outside the try block, so a missing or multi-entry list surfaces as
        // IllegalArgumentException rather than a 400.
        if (resourceInformationList == null || resourceInformationList.size() != 1) {
            throw new IllegalArgumentException("One Resource information is expected from ProtectedApi annotation");
        }
        ResourceInformation resourceInformation = resourceInformationList.get(0);
        try {
            // The method name is compared case-insensitively, so "delete" also matches. DELETE is
            // handled before the body is parsed, so its body is never read.
            if (HttpMethod.DELETE.name().equalsIgnoreCase(resourceRequest.getHttpMethod())) {
                // The client id is the {id} segment of the path, as resolved by the inherited
                // helper.
                String oauth2ClientId = getResourceIdFromResourcePath(resourceRequest, "/oauth2clients/{id}");
                return updateResourceInfoForOAuth2ClientDeletion(resourceRequest, resourceInformation, oauth2ClientId);
            }
            // A body that cannot be bound throws IOException here; the catch below turns it into a
            // 400.
            OAuth2ClientMedia oAuth2ClientMedia = getOAuth2ClientMedia(resourceRequest);
            if (HttpMethod.PUT.name().equalsIgnoreCase(resourceRequest.getHttpMethod())) {
                // Handle Modify API
                // incoming scopes and id could be different from what's there in the system.

                return updateResourceInfoForOAuth2ClientModification(resourceRequest, resourceInformation, oAuth2ClientMedia.getClientId(), oAuth2ClientMedia.getScope());
            } else {
                // Methods other than DELETE and PUT, such as POST, only need the scopes, so the
                // result is returned as an already completed future.
                return CompletableFuture.completedFuture(updateResourceInfo(resourceInformation, oAuth2ClientMedia.getScope()));
            }
        } catch (Exception e) {
            log.error("Invalid request received for oauth2client resources ", e);
            throw new WebApplicationException(e, Response.Status.BAD_REQUEST);
        }
    }

    private OAuth2ClientMedia getOAuth2ClientMedia(final ResourceRequest resourceRequest) throws IOException {
        return objectMapper.readValue(resourceRequest.getBody(), OAuth2ClientMedia.class);
    }

}
