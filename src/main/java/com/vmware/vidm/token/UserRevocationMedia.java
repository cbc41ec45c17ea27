/*
 * Names the single user whose tokens are to be revoked, carried as the JSON body of the media type
 * in MEDIA_TYPE.
 */
package com.vmware.vidm.token;

import com.fasterxml.jackson.annotation.JsonIgnoreProperties;
import com.vmware.vidm.common.media.AbstractMediaType;

import io.swagger.v3.oas.annotations.media.Schema;

import java.util.UUID;

/**
 * Input media type for revoking all tokens for a user.
 */
@Schema(name = "UserRevocation",
        description = "Media type for token operations for a user")
@JsonIgnoreProperties(ignoreUnknown = true)
public class UserRevocationMedia extends AbstractMediaType {

    public static final String MEDIA_TYPE = "application/vnd.vmware.vidm.token.user.revocation+json";

    /**
     * Held as a UUID, so Jackson reads it from the standard hyphenated string form shown in the
     * schema example; it stays null when the JSON omits it.
     */
    private UUID userId;

    private UserRevocationMedia() {

    }

    public UserRevocationMedia(UUID userId) {
        this.userId = userId;
    }

    @Schema(description = "User uuid of token",
            requiredMode = Schema.RequiredMode.REQUIRED,
            example = "d24afa39-05a1-433f-8aa9-ad41c9a3d394")
    public UUID getUserId() {
        return userId;
    }
}
