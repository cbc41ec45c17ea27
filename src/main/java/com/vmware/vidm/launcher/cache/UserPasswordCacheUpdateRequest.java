/*
 * Carries the payload that moves the cache expiry, in epoch seconds, for a token ID without
 * resending the password. Equality and hashing combine superclass state with both fields.
 */
package com.vmware.vidm.launcher.cache;

import com.vmware.vidm.common.media.AbstractMediaType;

import io.swagger.v3.oas.annotations.media.Schema;

import org.apache.commons.lang3.builder.EqualsBuilder;
import org.apache.commons.lang3.builder.HashCodeBuilder;

@Schema(name = "UserPasswordCacheUpdateRequest",
        description = "A User password cache request")
public class UserPasswordCacheUpdateRequest extends AbstractMediaType {

    public static final String MEDIA_TYPE_NAME = "application/vnd.vmware.vidm.launcherpassword.cache.update+json";

    private String tokenId;
    private long expiry;

    /**
     * Leaves tokenId null and expiry at 0.
     */
    public UserPasswordCacheUpdateRequest() {

    }

    public UserPasswordCacheUpdateRequest(String tokenId, long expiry) {
        this.tokenId = tokenId;
        this.expiry = expiry;
    }

    @Schema(description = "The token ID against which the password should be cached", required = true)
    public String getTokenId() {
        return tokenId;
    }

    @Schema(description = "The time in epoch seconds until which the password should be cached", required = true)
    public long getExpiry() {
        return expiry;
    }

    @Override
    public boolean equals(Object o) {
        if (this == o) {
            return true;
        }
        // Requires the exact same runtime class, so instances of subclasses never compare equal.
        if (o == null || getClass() != o.getClass()) {
            return false;
        }

        UserPasswordCacheUpdateRequest that = (UserPasswordCacheUpdateRequest) o;

        return new EqualsBuilder().appendSuper(super.equals(o))
                                  .append(expiry, that.expiry)
                                  .append(tokenId, that.tokenId)
                                  .isEquals();
    }

    @Override
    public int hashCode() {
        // The seeds 17 and 37 are the odd starting value and multiplier that HashCodeBuilder
        // requires. tokenId and expiry match the fields compared in equals, so both methods stay
        // aligned when a field changes.
        return
                new HashCodeBuilder(17, 37).appendSuper(super.hashCode()).append(tokenId).append(expiry).toHashCode();
    }
}
