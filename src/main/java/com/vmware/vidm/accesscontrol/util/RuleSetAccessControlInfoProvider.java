/*
 * Resolves the acs:resources condition value for rule set API requests and registers itself under
 * PROVIDER_ID after construction. Values are computed only when the caller asks for them and the
 * request has a body. The body is decoded as UTF-8 JSON into RuleSetMedia, and the resources of
 * all its rules are merged into one distinct set. That set is reduced to a single attribute value
 * on the one expected entry. The list passed in is the list returned, with its entry changed in
 * place.
 */
package com.vmware.vidm.accesscontrol.util;

import com.vmware.vidm.accesscontrol.RuleSetMedia;
import com.vmware.vidm.accesscontrol.RuleTO;
import com.vmware.vidm.common.accesscontrol.enforcement.model.ResourceRequest;
import com.vmware.vidm.common.accesscontrol.information.ResourceInformationProvider;
import com.vmware.vidm.common.accesscontrol.information.ResourceInformationProviderRegistry;
import com.vmware.vidm.common.accesscontrol.information.exception.RuleInformationProviderAlreadyExistsException;
import com.vmware.vidm.common.accesscontrol.information.model.ResourceInformation;

import io.vertx.core.json.DecodeException;
import io.vertx.core.json.Json;

import jakarta.annotation.PostConstruct;
import jakarta.ws.rs.WebApplicationException;
import jakarta.ws.rs.core.Response;

import java.nio.charset.StandardCharsets;
import java.util.Collection;
import java.util.List;
import java.util.Set;
import java.util.concurrent.CompletableFuture;
import java.util.stream.Collectors;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Component;

/**
 * Resource information provider which resolves the resource condition value for the rule set API.
 */
@Component
public class RuleSetAccessControlInfoProvider implements ResourceInformationProvider
{
    public static final String PROVIDER_ID = "vrn:acs:RuleSet";
    private static final Logger log = LoggerFactory.getLogger(RuleSetAccessControlInfoProvider.class);

    @Autowired
    private ResourceInformationProviderRegistry resourceInformationProviderRegistry;

    @PostConstruct
    public void registerProvider() throws RuleInformationProviderAlreadyExistsException
    {
        resourceInformationProviderRegistry.registerProvider(PROVIDER_ID, this);
    }

    @Override
    public CompletableFuture<List<ResourceInformation>> getResourceInformation(final ResourceRequest resourceRequest,
                                                                               final List<ResourceInformation> resourceInformationList,
                                                                               boolean includeConditionValues)
    {
        // Exactly one entry is required; the check runs before the includeConditionValues flag, so
        // it applies even when no values are resolved.
        if (resourceInformationList.size() != 1) {
            throw new IllegalArgumentException("Resource information is expected from annotation");
        }
        // When values are not needed, the body is never decoded and the list is returned
        // untouched.
        if (!includeConditionValues)
        {
            return CompletableFuture.completedFuture(resourceInformationList);
        }

        // Without a body no attribute is set, and the entry goes back exactly as the annotation
        // supplied it.
        if (resourceRequest.getBody() != null) {
            RuleSetMedia ruleSetMedia = getRuleSetMediaRequestFromBody(resourceRequest);
            String resource = determineResourceValue(ruleSetMedia);
            ResourceInformation resourceInformation = resourceInformationList.get(0);
            log.debug("Setting resource condition value {}", resource);
            // This mutates the caller's entry directly; no copy of the list or the entry is made.
            resourceInformation.withResourceAttribute("acs:resources", resource);

        }
        return CompletableFuture.completedFuture(resourceInformationList);
    }

    private RuleSetMedia getRuleSetMediaRequestFromBody(final ResourceRequest resourceRequest) {
        try {
            // The raw bytes are read as UTF-8 text before JSON binding; malformed JSON raises
            // DecodeException, which becomes a 400.
            return Json.decodeValue(new String(resourceRequest.getBody(), StandardCharsets.UTF_8 ), RuleSetMedia.class);
        }
        catch (DecodeException e) {
            log.error("Invalid ruleset media received.", e);
            throw new WebApplicationException(e, Response.Status.BAD_REQUEST);
        }
    }

    private String determineResourceValue(final RuleSetMedia ruleSetMedia) {
        // Example: rules with resources [a] and [a, b] give the set {a, b}, so the value is "*".
        // Rules [a] and [a] give {a}, so the value is "a". A rule set with no rules gives an empty
        // set, which also yields "*".
        Set<String> resource = ruleSetMedia.getRules().stream().map(RuleTO::getResources).collect(Collectors.toList()).stream()
                                           .flatMap(Collection::stream).collect(Collectors.toSet());
        // a single distinct resource is used as is, anything else matches all resources
        return resource.size() == 1 ? resource.iterator().next() : "*";
    }
}
