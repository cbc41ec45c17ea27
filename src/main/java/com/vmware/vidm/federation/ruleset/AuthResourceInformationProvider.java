package com.vmware.vidm.federation.ruleset;

import com.vmware.vidm.common.accesscontrol.enforcement.model.ResourceRequest;
import com.vmware.vidm.common.accesscontrol.information.ResourceInformationProvider;
import com.vmware.vidm.common.accesscontrol.information.model.ResourceInformation;
import com.vmware.vidm.federation.ServiceConstants;

import java.util.Collections;
import java.util.List;
import java.util.Map;
import java.util.concurrent.CompletableFuture;

import javax.annotation.ParametersAreNonnullByDefault;

import org.springframework.stereotype.Component;

/**
 * Resource information of a ruleset resolution (registered as "authRuleProviderId"). The request's
 * resource is the federation resource "vrn:fed:&lt;resource id&gt;" under the login action "fed:login",
 * both inside the "vrn:fed:*" / "fed:*" template the federation registers on ACS. The condition values
 * are the attributes the ruleset conditions resolved, which the resolver passes as request headers;
 * several values of one attribute are joined with commas.
 */
@Component
@ParametersAreNonnullByDefault
public class AuthResourceInformationProvider implements ResourceInformationProvider {

    static final String LOGIN_ACTION = ServiceConstants.RULESET_SERVICE_PREFIX + ":login";
    static final String RESOURCE_NAME_PREFIX = "vrn:" + ServiceConstants.RULESET_SERVICE_PREFIX + ":";

    @Override
    public CompletableFuture<List<ResourceInformation>> getResourceInformation(final ResourceRequest protectedRequest,
                                                                               final List<ResourceInformation> resourceInformationList,
                                                                               final boolean includeConditionKeyValues) {
        final ResourceInformation resourceInformation = new ResourceInformation()
                .withResourceName(RESOURCE_NAME_PREFIX + protectedRequest.getResourceId())
                .withActionName(LOGIN_ACTION);

        // Condition values are only handed out when asked for, so a first pass without them
        // leaves conditional rules for the second pass.
        if (includeConditionKeyValues && protectedRequest.getHeaders() != null) {
            for (Map.Entry<String, List<String>> header : protectedRequest.getHeaders().entrySet()) {
                resourceInformation.withResourceAttribute(header.getKey(),
                        header.getValue() == null ? null : String.join(",", header.getValue()));
            }
        }
        return CompletableFuture.completedFuture(Collections.singletonList(resourceInformation));
    }
}
