/*
 * Reports a denial as a fixed message key together with the denied resource identifiers. Those
 * identifiers are also attached as a JSON array parameter named resourceIds.
 */
package com.vmware.vidm.common.accesscontrol.decision.exception;

import com.vmware.vidm.common.exception.FormattableRuntimeException;

import io.vertx.core.json.Json;

import java.util.ArrayList;
import java.util.List;

import javax.annotation.ParametersAreNonnullByDefault;

import org.apache.commons.collections.CollectionUtils;

@ParametersAreNonnullByDefault
public class RequestAccessDeniedException extends FormattableRuntimeException {

    public static final String KEY_RESOURCE_ACCESS_DENIED = "accesscontrol.resource.denied";
    public static final String PARAM_IDS = "resourceIds";

    /**
     * Starts as an empty list so the getter never returns null. It is replaced only when the input
     * list is non-empty.
     */
    private List<String> resourceIdentifiers = new ArrayList<>();

    private RequestAccessDeniedException(List<String> resourceIdentifiers) {
        super(KEY_RESOURCE_ACCESS_DENIED);
        // Null or empty input keeps the empty default and adds no parameter. Input ["a","b"] is
        // stored as given and encoded as ["a","b"].
        if(!CollectionUtils.isEmpty(resourceIdentifiers)) {
            this.resourceIdentifiers = resourceIdentifiers;
            addParameter(PARAM_IDS, Json.encode(resourceIdentifiers));
        }
    }

    public static RequestAccessDeniedException forResources(List<String> resourceIdentifiers) {
        return new RequestAccessDeniedException(resourceIdentifiers);
    }

    public List<String> getResourceIdentifiers() {
        return resourceIdentifiers;
    }

}
