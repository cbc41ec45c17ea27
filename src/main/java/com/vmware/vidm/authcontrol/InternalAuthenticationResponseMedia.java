/*
 * Wraps an internal authentication response as a media body whose MEDIA_TYPE is the shared prefix
 * plus an auth response suffix. The public constructor sets the wrapped response and the getter
 * returns it.
 */
package com.vmware.vidm.authcontrol;

import com.fasterxml.jackson.annotation.JsonUnwrapped;
import com.vmware.vidm.common.media.AbstractMediaType;
import com.vmware.vidm.federation.internal.InternalAuthenticationResponse;

public class InternalAuthenticationResponseMedia extends AbstractMediaType {
    public static final String MEDIA_TYPE = Constants.MICROSERVICE_MEDIA_TYPE_BASE_NAME +".auth.response+json";
    private InternalAuthenticationResponseMedia() {
    }

    /**
     * Jackson writes the response's own properties at this object's top level, not nested under a
     * field name.
     */
    @JsonUnwrapped
    private InternalAuthenticationResponse internalAuthenticationResponse;

    public InternalAuthenticationResponseMedia(InternalAuthenticationResponse internalAuthenticationResponse) {
        this.internalAuthenticationResponse = internalAuthenticationResponse;
    }

    public InternalAuthenticationResponse getInternalAuthenticationResponse() {
        return internalAuthenticationResponse;
    }
}
