/*
 * Returns one boolean telling whether a token passed validation, as a JSON body of the media type
 * in MEDIA_TYPE.
 */
package com.vmware.vidm.token;

import com.fasterxml.jackson.annotation.JsonIgnoreProperties;
import com.vmware.vidm.common.media.AbstractMediaType;

import io.swagger.v3.oas.annotations.media.Schema;

@Schema(name = "TokenValidation",
        description = "Represents if token is valid or not. Returns true if token is valid.")
@JsonIgnoreProperties(ignoreUnknown = true)
public class TokenValidationMedia extends AbstractMediaType {

    public static final String MEDIA_TYPE = "application/vnd.vmware.vidm.token.validator+json";

    /**
     * Set only through the constructor, as there is no setter; an instance made by the private
     * no-arg constructor holds false.
     */
    private boolean valid;

    private TokenValidationMedia() {

    }

    public TokenValidationMedia(boolean valid) {
        this.valid = valid;
    }

    @Schema(description = "State of token",
            requiredMode = Schema.RequiredMode.REQUIRED,
            example = "true")
    public boolean isValid() {
        return valid;
    }
}
