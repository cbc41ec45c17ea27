/*
 * Wraps the list of algorithms offered for asymmetric operations in a media type, so the list is
 * serialized as JSON under the algorithm-list content type.
 */
package com.vmware.vidm.crypto;

import com.vmware.vidm.common.media.AbstractMediaType;

import io.swagger.v3.oas.annotations.media.Schema;

import java.util.List;

@Schema(description = "Encryption Algorithm info for asymmetric operation.")
public class AlgorithmMedia extends AbstractMediaType {
    /**
     * Resolves to application/vnd.vmware.vidm.crypto.encryption.algorithm.list+json by appending a
     * suffix to the shared base name.
     */
    public static final String MEDIA_TYPE = Constants.MICROSERVICE_MEDIA_TYPE_BASE_NAME + ".encryption.algorithm.list+json";

    private List<AlgorithmTO> algorithms;

    public AlgorithmMedia() {
    }

    public AlgorithmMedia(List<AlgorithmTO> algorithms) {
        super();
        this.algorithms = algorithms;
    }

    @Schema(description = "List of all supported algorithms for asymmetric operations.")
    public List<AlgorithmTO> getAlgorithms() {
        return algorithms;
    }

}
