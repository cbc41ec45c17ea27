/*
 * Spring service that indexes every injected AdapterFactory by its reported AdapterType for
 * lookup.
 */
package com.vmware.vidm.usergroup.provisioning.factory;

import com.vmware.vidm.usergroup.model.business.AdapterType;

import java.util.List;
import java.util.Map;
import java.util.function.Function;
import java.util.stream.Collectors;

import org.springframework.stereotype.Service;

@Service
public class AdapterFactoryProvider {

    private final Map<AdapterType, AdapterFactory> adapterFactoriesByType;

    public AdapterFactoryProvider(List<AdapterFactory> adapterFactories) {
        // Collectors.toMap throws IllegalStateException on a duplicate key, so two factories of
        // one type stop startup.
        this.adapterFactoriesByType = adapterFactories.stream().collect(Collectors.toMap(AdapterFactory::getAdapterFactoryType, Function.identity()));
    }

    public AdapterFactory getFactoryByType(AdapterType adapterType) {
        // Returns null for a type with no registered factory.
        return adapterFactoriesByType.get(adapterType);
    }
}
