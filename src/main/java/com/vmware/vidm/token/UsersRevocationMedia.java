/*
 * Names a set of users whose tokens are all to be revoked, as the JSON body of the media type in
 * MEDIA_TYPE.
 */
package com.vmware.vidm.token;

import com.fasterxml.jackson.annotation.JsonIgnoreProperties;
import com.vmware.vidm.common.media.AbstractMediaType;

import io.swagger.v3.oas.annotations.media.Schema;

import java.util.Set;
import java.util.UUID;

/**
 * Input media type for revoking all tokens for multiple users
 */
@Schema(name = "UsersRevocation",
        description = "Media type for token operations for users")
@JsonIgnoreProperties(ignoreUnknown = true)
public class UsersRevocationMedia extends AbstractMediaType {

    /**
     * Matches the limit of 500 stated in the schema description of getUserIds.
     */
    public static final int MAX_SIZE_USER_IDS_LIST = 500;

    public static final String MEDIA_TYPE = "application/vnd.vmware.vidm.token.users.revocation+json";

    /**
     * A Set, so repeated ids collapse: a JSON array listing the same UUID twice yields one entry.
     * The constructor keeps the caller's set itself.
     */
    private Set<UUID> userIds;

    private UsersRevocationMedia() {

    }

    public UsersRevocationMedia(Set<UUID> userIds) {
        this.userIds = userIds;
    }

    @Schema(description = "A Set of user's uuids of tokens. Max size of set is 500",
            requiredMode = Schema.RequiredMode.REQUIRED,
            example = "[\"d24afa39-05a1-433f-8aa9-ad41c9a3d394\", \"a1b2c3d4-05a1-433f-8aa9-ad41c9a3d394\"]")
    public Set<UUID> getUserIds() {
        return userIds;
    }
}
