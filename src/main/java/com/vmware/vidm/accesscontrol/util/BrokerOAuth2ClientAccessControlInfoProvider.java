/*
 * Decides which permission a broker OAuth2 client request needs, and registers itself under its
 * provider id at startup. A GET on the client paths keeps the annotation's action and is marked
 * SELF when the token's client id equals the id in the path. DELETE is judged by the stored
 * client's scopes. PATCH is judged by stored plus requested scopes, followed by the SELF check.
 * Any other method is judged by the scopes in the request body alone.
 */
package com.vmware.vidm.accesscontrol.util;

import com.fasterxml.jackson.databind.ObjectMapper;
import com.vmware.horizon.common.utils.MapperFactory;
import com.vmware.vidm.accesscontrol.auth.BrokerOAuth2ClientMedia;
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

import org.apache.commons.collections.CollectionUtils;
import org.apache.commons.lang3.StringUtils;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Component;

@Component
public class BrokerOAuth2ClientAccessControlInfoProvider extends AbstractOAuth2ClientAccessControlInfoProvider {

    private static final Logger log = LoggerFactory.getLogger(BrokerOAuth2ClientAccessControlInfoProvider.class);

    protected static final ObjectMapper objectMapper = MapperFactory.getMapper();

    public static final String PROVIDER_ID = "acs:BrokerOAuth2ClientResource";
    /**
     * Resource identifier set when the token's client id equals the client id in the path.
     */
    public static final String SELF_RESOURCE_IDENTIFIER = "SELF";

    @Autowired
    ResourceInformationProviderRegistry resourceInformationProviderRegistry;

    /**
     * Runs once injection is done. Registration can throw
     * RuleInformationProviderAlreadyExistsException, and an exception from a PostConstruct method
     * fails creation of this bean.
     */
    @PostConstruct
    public void registerProvider() throws RuleInformationProviderAlreadyExistsException {
        resourceInformationProviderRegistry.registerProvider(PROVIDER_ID, this);
    }

    @Override
    public CompletableFuture<List<ResourceInformation>> getResourceInformation(ResourceRequest protectedRequest,
                                                                               List<ResourceInformation> resourceInfo,
                                                                               boolean includeConditionKeyValues) {
        // Wraps the single result in a fixed-size one-element list.
        return getResourceInfo(resourceInfo, protectedRequest).thenApply(Arrays::asList);
    }

    public CompletableFuture<ResourceInformation> getResourceInfo(List<ResourceInformation> resourceInformationList,
                                                                  ResourceRequest resourceRequest) {
        if (CollectionUtils.isEmpty(resourceInformationList))
            throw new IllegalArgumentException("One Resource information is expected from ProtectedApi annotation");

        // Only the first entry is read and later entries are ignored. It is changed in place and
        // returned.
        ResourceInformation resourceInformation = resourceInformationList.get(0);
        // Null for paths without an id segment, such as the collection path.
        String clientIdFromPath = getResourceIdFromResourcePath(resourceRequest, "/acs/broker/oauth2-clients/{id}");
        String clientIdFromToken = resourceRequest.getAuthToken().getClientId();

        // GETs on these paths skip scope evaluation and body parsing entirely and keep the action
        // named by the annotation.
        if (HttpMethod.GET.name().equalsIgnoreCase(resourceRequest.getHttpMethod())
                && resourceRequest.getPath().contains("/acs/broker/oauth2-clients")) {
            if (StringUtils.equals(clientIdFromToken, clientIdFromPath)) {
                resourceInformation.withResourceIdentifier(SELF_RESOURCE_IDENTIFIER);
            }
            return CompletableFuture.completedFuture(resourceInformation);
        }

        // Only synchronous failures reach the catch, such as an unreadable body; they are logged
        // and turned into a 400. Failures of the async lookups are handled by the exceptionally
        // steps in the base class helpers.
        try {
            if (HttpMethod.DELETE.name().equalsIgnoreCase(resourceRequest.getHttpMethod())) {
                return updateResourceInfoForOAuth2ClientDeletion(resourceRequest, resourceInformation, clientIdFromPath);
            } else {
                BrokerOAuth2ClientMedia brokerOAuth2ClientMedia = getOAuth2ClientMedia(resourceRequest);
                // The scope array is joined with spaces, e.g. [a, b] gives "a b". A null or empty
                // array gives an empty string.
                String scopes = brokerOAuth2ClientMedia.getScope() != null && brokerOAuth2ClientMedia.getScope().length != 0 ?
                        String.join(SCOPES_DELIMITER, brokerOAuth2ClientMedia.getScope()) : "";
                // The stored client is looked up by the client id in the body, not the one in the
                // path.
                if (HttpMethod.PATCH.name().equalsIgnoreCase(resourceRequest.getHttpMethod())) {
                    // scopes from request and scopes stored in registry
                    return updateResourceInfoForOAuth2ClientModification(resourceRequest, resourceInformation, brokerOAuth2ClientMedia.getClientId(), scopes)
                            .thenApply(res -> {
                                // context aware enforcement
                                if (resourceRequest.getPath().contains("/acs/broker/oauth2-clients")
                                        && StringUtils.equals(clientIdFromToken, clientIdFromPath)) {
                                    // SELF is added on top of the scope-based action and resource
                                    // name, not in place of them.
                                    res.withResourceIdentifier(SELF_RESOURCE_IDENTIFIER);
                                }
                                return res;
                            });
                }
                // Any other method, such as POST, is judged only by the scopes in the body, with
                // no registry lookup.
                return CompletableFuture.completedFuture(updateResourceInfo(resourceInformation, scopes));
            }
        } catch (Exception e) {
            log.error("Invalid request received for oauth2client resources ", e);
            throw new WebApplicationException(e, Response.Status.BAD_REQUEST);
        }
    }

    /**
     * Parses the raw body with the shared mapper. A malformed body throws IOException, which the
     * caller turns into a 400.
     */
    private BrokerOAuth2ClientMedia getOAuth2ClientMedia(ResourceRequest resourceRequest) throws IOException {
        return objectMapper.readValue(resourceRequest.getBody(), BrokerOAuth2ClientMedia.class);
    }
}
