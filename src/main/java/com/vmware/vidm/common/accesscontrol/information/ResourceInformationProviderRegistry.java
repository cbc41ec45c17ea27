package com.vmware.vidm.common.accesscontrol.information;

import com.vmware.vidm.common.accesscontrol.information.exception.RuleInformationProviderAlreadyExistsException;
import com.vmware.vidm.common.accesscontrol.information.exception.RuleInformationProviderIdInvalidException;

import java.util.Collections;
import java.util.HashMap;
import java.util.Map;

import javax.annotation.ParametersAreNonnullByDefault;

/**
 * Registry to find the appropriate resourceInformationProvider for a resource and set a default value for non registered providers
 */
@ParametersAreNonnullByDefault
public class ResourceInformationProviderRegistry {
    /**
     * After the first registration, this map is replaced rather than mutated. Each registration
     * installs a new unmodifiable copy.
     */
    volatile Map<String, ResourceInformationProvider> resourceProviderRegistry = new HashMap<>();
    private ResourceInformationProvider defaultResourceInformationProvider;

    /**
     * constructor which sets the default resource information provider
     * to {@link AnnotationResourceInformationProvider}
     */
    public ResourceInformationProviderRegistry() {
        // Falls back to providers that read @ProtectedApi from the request's method and its
        // declaring class.
        this(new AnnotationResourceInformationProvider());
    }

    /**
     * constructor which sets the default resource information provider to the input resource information provider
     *
     * @param defaultResourceInformationProvider an instance of {@link ResourceInformationProvider}
     */
    public ResourceInformationProviderRegistry(ResourceInformationProvider
                                                       defaultResourceInformationProvider) {
        this.defaultResourceInformationProvider = defaultResourceInformationProvider;
    }

    /**
     * @return returns the default resource information Provider instance
     */
    public ResourceInformationProvider getDefaultProvider() {
        // The default is held apart from the id map, and getProviderById never returns it.
        return defaultResourceInformationProvider;
    }

    /** Get provider from registry by provider Id
     *
     * @param providerId the provider id
     * @return {@link ResourceInformationProvider}
     * @throws RuleInformationProviderIdInvalidException
     */
    public ResourceInformationProvider getProviderById(String providerId)
            throws RuleInformationProviderIdInvalidException {
        // An unknown id throws rather than falling back to the default provider. Choosing the
        // default is left to the caller.
        if (resourceProviderRegistry.containsKey(providerId)) {
            return resourceProviderRegistry.get(providerId);
        } else {
            throw new RuleInformationProviderIdInvalidException(providerId);
        }
    }

    /** Register provider to registry
     *
     * @param providerId the provider id
     * @param resourceInformationProvider {@link ResourceInformationProvider}
     * @throws RuleInformationProviderAlreadyExistsException
     */
    public synchronized void registerProvider(String providerId,
                                                         ResourceInformationProvider resourceInformationProvider)
            throws RuleInformationProviderAlreadyExistsException {
        // Registering a provider equal to the current one just replaces it. A different provider
        // under an existing id throws, so the first registration stands.
        if (resourceProviderRegistry.containsKey(providerId) &&
                !resourceProviderRegistry.get(providerId).equals(resourceInformationProvider)) {
            throw new RuleInformationProviderAlreadyExistsException(providerId);
        } else {
            // Copy-on-write: getProviderById is not synchronized, and a map it has already read is
            // never modified.
            Map<String, ResourceInformationProvider> registryCopy = new HashMap<>(resourceProviderRegistry);
            registryCopy.put(providerId, resourceInformationProvider);
            resourceProviderRegistry = Collections.unmodifiableMap(registryCopy);
        }
    }
}
