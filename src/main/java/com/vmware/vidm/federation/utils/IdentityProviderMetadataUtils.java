/*
 * Converts key/value metadata lists between the transfer type IdpMetadataTO and the stored
 * IdentityProviderMetadata, building IdentityProviderMetadataBo instances in one direction and
 * IdpMetadataTO instances in the other.
 */
package com.vmware.vidm.federation.utils;

import com.vmware.vidm.federation.IdpMetadataTO;
import com.vmware.vidm.federation.datastore.model.IdentityProviderMetadata;
import com.vmware.vidm.federation.datastore.model.IdentityProviderMetadataBo;

import java.util.List;
import java.util.stream.Collectors;

import org.apache.commons.collections.CollectionUtils;

public final class IdentityProviderMetadataUtils {
    private IdentityProviderMetadataUtils() {
    }

    /**
     * Null or empty input returns null, not an empty list, so callers must null-check; element
     * order is kept and only key and value are copied.
     */
    public static List<IdentityProviderMetadata> transformIdpMetadataTo(final List<IdpMetadataTO> metadata) {
        if (CollectionUtils.isEmpty(metadata)) {
            return null;
        } else {
            return metadata
                    .stream()
                    .map(idpMetadataTO -> new IdentityProviderMetadataBo(idpMetadataTO.getKey(), idpMetadataTO.getValue()))
                    .collect(Collectors.toList());
        }
    }

    /**
     * Mirrors transformIdpMetadataTo, and null or empty input likewise gives null.
     */
    public static List<IdpMetadataTO> transformIdpMetadataBo(final List<IdentityProviderMetadata> metadata) {
        if (CollectionUtils.isEmpty(metadata)) {
            return null;
        } else {
            return metadata
                    .stream()
                    .map(metadataBo -> new IdpMetadataTO(metadataBo.getKey(), metadataBo.getValue()))
                    .collect(Collectors.toList());
        }

    }
}
