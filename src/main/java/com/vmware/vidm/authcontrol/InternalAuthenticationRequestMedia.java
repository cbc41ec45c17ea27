/*
 * Wraps an internal authentication request as a media body whose MEDIA_TYPE is the shared prefix
 * plus an auth request suffix. The public constructor sets the wrapped request and the getter
 * returns it.
 */
package com.vmware.vidm.authcontrol;

import com.fasterxml.jackson.annotation.JsonUnwrapped;
import com.vmware.vidm.common.media.AbstractMediaType;
import com.vmware.vidm.federation.internal.InternalAuthenticationRequest;

public class InternalAuthenticationRequestMedia extends AbstractMediaType {
    public static final String MEDIA_TYPE = Constants.MICROSERVICE_MEDIA_TYPE_BASE_NAME +".auth.request+json";

    private InternalAuthenticationRequestMedia() {
    }

    /**
     * Jackson writes the request's own properties at this object's top level, not nested under a
     * field name.
     */
    @JsonUnwrapped
    private InternalAuthenticationRequest internalAuthenticationRequest;

    public InternalAuthenticationRequestMedia(InternalAuthenticationRequest internalAuthenticationRequest) {
        this.internalAuthenticationRequest = internalAuthenticationRequest;
    }

    public InternalAuthenticationRequest getInternalAuthenticationRequest() {
        return this.internalAuthenticationRequest;
    }

}
