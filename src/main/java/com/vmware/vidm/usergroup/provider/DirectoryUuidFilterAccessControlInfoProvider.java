/*
 * Supplies resource information for access-control checks by putting the last segment of the
 * request path in place of the {{id}} placeholder in a resource name. Spring builds the provider
 * with the registry, and registerProvider then adds it under PROVIDER_ID. getResourceInformation
 * must receive exactly one resource entry. It returns the same list at once in a completed future.
 */
package com.vmware.vidm.usergroup.provider;

import com.vmware.vidm.common.accesscontrol.enforcement.model.ResourceRequest;
import com.vmware.vidm.common.accesscontrol.information.ResourceInformationProvider;
import com.vmware.vidm.common.accesscontrol.information.ResourceInformationProviderRegistry;
import com.vmware.vidm.common.accesscontrol.information.exception.RuleInformationProviderAlreadyExistsException;
import com.vmware.vidm.common.accesscontrol.information.model.ResourceInformation;

import jakarta.annotation.PostConstruct;

import java.util.List;
import java.util.concurrent.CompletableFuture;

import org.apache.commons.lang3.StringUtils;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Component;

@Component
public class DirectoryUuidFilterAccessControlInfoProvider implements ResourceInformationProvider {

  public static final String PROVIDER_ID = "directoryUuidProvider";
  private final ResourceInformationProviderRegistry resourceInformationProviderRegistry;

  @Autowired
  public DirectoryUuidFilterAccessControlInfoProvider(ResourceInformationProviderRegistry resourceInformationProviderRegistry) {
    this.resourceInformationProviderRegistry = resourceInformationProviderRegistry;
  }

  @PostConstruct
  public void registerProvider() throws RuleInformationProviderAlreadyExistsException {
    // Runs after construction, so the provider is in the registry before any request uses it; if
    // this throws the declared exception, bean initialisation fails.
    this.resourceInformationProviderRegistry.registerProvider(PROVIDER_ID, this);
  }

  @Override
  public CompletableFuture<List<ResourceInformation>> getResourceInformation(ResourceRequest request,
                                                                             List<ResourceInformation> rawActionResourcesInfo,
                                                                             boolean isReturnAttributeKeysRequested) {
    // An empty list or a list of several entries is rejected before anything is read.
    if (rawActionResourcesInfo.size() != 1) {
      throw new IllegalArgumentException("One Resource information is expected from ProtectApi annotation");
    }

    ResourceInformation resourceInformation = rawActionResourcesInfo.get(0);
    // Example: " /directories/abc-123/ " trims to "/directories/abc-123/", stripEnd drops every
    // trailing slash, lastIndexOf finds the slash before "abc-123", and value is "abc-123". With
    // no slash at all, lastIndex is -1 and the whole path becomes the value.
    String requestPath = StringUtils.stripEnd(request.getPath().trim(), "/");
    int lastIndex = requestPath.lastIndexOf('/');
    String value = requestPath.substring(lastIndex + 1);
    // String.replace swaps every {{id}} occurrence; a name without the placeholder is left
    // unchanged.
    resourceInformation.withResourceName(resourceInformation.getResourceName().replace("{{id}}", value));
    return CompletableFuture.completedFuture(rawActionResourcesInfo);
  }
}
