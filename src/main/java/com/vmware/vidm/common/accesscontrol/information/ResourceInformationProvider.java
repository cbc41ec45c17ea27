package com.vmware.vidm.common.accesscontrol.information;

import com.vmware.vidm.common.accesscontrol.enforcement.model.ResourceRequest;
import com.vmware.vidm.common.accesscontrol.information.model.ResourceInformation;

import java.util.List;
import java.util.concurrent.CompletableFuture;

import javax.annotation.ParametersAreNonnullByDefault;

/**
 * Interface for determining the resource and action being targeted in an incoming request
 */
@ParametersAreNonnullByDefault
@FunctionalInterface
public interface ResourceInformationProvider {
    /**
     * @param protectedRequest  the protected request instance
     * @param resourceInformationList      list of resource information to consider for providing resource information details
     * @return  returns resource information extracted from this provider.
     */
    CompletableFuture<List<ResourceInformation>> getResourceInformation(final ResourceRequest protectedRequest,
                                                                        final List<ResourceInformation> resourceInformationList,
                                                                        boolean includeConditionKeyValues);
}
