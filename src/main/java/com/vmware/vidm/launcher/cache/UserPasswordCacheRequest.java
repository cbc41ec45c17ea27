/*
 * Carries the payload that asks for an encrypted password to be cached under a token ID until an
 * expiry given in epoch seconds. Equality and hashing combine superclass state with all three
 * fields, so two requests holding the same values act alike as map keys or set members.
 */
package com.vmware.vidm.launcher.cache;

import com.vmware.vidm.common.media.AbstractMediaType;

import io.swagger.v3.oas.annotations.media.Schema;

import org.apache.commons.lang3.builder.EqualsBuilder;
import org.apache.commons.lang3.builder.HashCodeBuilder;

@Schema(name = "UserPasswordCacheRequest",
        description = "A User password cache request")
public class UserPasswordCacheRequest extends AbstractMediaType {

    public static final String MEDIA_TYPE_NAME = "application/vnd.vmware.vidm.launcherpassword.cache.save+json";

    private String encryptedPassword;
    private String tokenId;
    private long expiry;

    public UserPasswordCacheRequest() {

    }

    /**
     * Takes the token ID first even though the password field is declared first, so callers must
     * follow this signature, not the field order.
     */
    public UserPasswordCacheRequest(String tokenId,
                                    String encryptedPassword,
                                    long expiry) {
        this.encryptedPassword = encryptedPassword;
        this.tokenId = tokenId;
        this.expiry = expiry;
    }

    @Schema(description = "The token ID against which the password should be cached", required = true)
    public String getTokenId() {
        return tokenId;
    }

    @Schema(description = "The user's password, encrypted using a tenant level symmetric key", required = true)
    public String getEncryptedPassword() {
        return encryptedPassword;
    }

    @Schema(description = "The time in epoch seconds that the password should be cached until", required = true)
    public long getExpiry() {
        return expiry;
    }

    @Override
    public boolean equals(Object o) {
        if (this == o) {
            return true;
        }
        // Comparing runtime classes rather than using instanceof means an instance of a subclass
        // never equals this class.
        if (o == null || getClass() != o.getClass()) {
            return false;
        }

        UserPasswordCacheRequest that = (UserPasswordCacheRequest) o;

        return new EqualsBuilder().appendSuper(super.equals(o))
                                  .append(expiry, that.expiry)
                                  .append(encryptedPassword, that.encryptedPassword)
                                  .append(tokenId, that.tokenId)
                                  .isEquals();
    }

    @Override
    public int hashCode() {
        // Uses the same fields as equals, so any field added to equals must be added here too. The
        // field order differs from equals, which changes the hash value but not equality.
        return new HashCodeBuilder(17, 37).appendSuper(super.hashCode())
                                          .append(encryptedPassword)
                                          .append(tokenId)
                                          .append(expiry)
                                          .toHashCode();
    }
}
