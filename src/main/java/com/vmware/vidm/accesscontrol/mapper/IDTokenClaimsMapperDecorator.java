/*
 * Completes the delegate's claim copy with claims the interface leaves out: emailVerified when an
 * email is present, preferredUsername from the account or else the authorized party, and every
 * entry of the token's custom-claim map. The steps run in that order on the media object, and the
 * last one returned is the result.
 */
package com.vmware.vidm.accesscontrol.mapper;

import com.vmware.vidm.accesscontrol.auth.token.IdTokenClaimsMedia;
import com.vmware.vidm.accesscontrol.token.IDTokenClaims;

import java.util.Map;
import java.util.Optional;

import org.apache.commons.lang3.StringUtils;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.beans.factory.annotation.Qualifier;

public abstract class IDTokenClaimsMapperDecorator implements IDTokenClaimsMapper {

    @Autowired
    @Qualifier("delegate")
    private IDTokenClaimsMapper delegate;

    @Override
    public IdTokenClaimsMedia toMedia(final IDTokenClaims idTokenClaims) {
        IdTokenClaimsMedia tokenClaims = delegate.toMedia(idTokenClaims);

        // only include email_verified in response if email claim exists in the ID token.
        if (StringUtils.isNotBlank(tokenClaims.getEmail())) {
            tokenClaims.setEmailVerified(idTokenClaims.getEmailVerified());
        }
        // set `preferred_username` from the account, falling back to the authorized party.
        String preferredUsername = calculatePreferredUsername(idTokenClaims);
        // Null or blank names are not written, so the field stays unset, as the delegate ignores
        // it.
        if (StringUtils.isNotBlank(preferredUsername)) {
            tokenClaims.setPreferredUsername(preferredUsername);
        }

        final Map<String, Object> customClaims = idTokenClaims.getCustomClaims();
        if (customClaims != null) {
            for (Map.Entry<String, Object> customClaim : customClaims.entrySet()) {
                // Keeps the object returned by withCustomClaim for the next entry; claims are
                // added in the map's iteration order.
                tokenClaims = tokenClaims.withCustomClaim(customClaim.getKey(), customClaim.getValue());
            }
        }
        return tokenClaims;
    }

    /**
     * A non-blank account wins, else a non-blank authorized party, else null; for example account
     * "  " with authorized party "app1" gives "app1".
     */
    private String calculatePreferredUsername(final IDTokenClaims idTokenClaims) {
        return Optional.ofNullable(idTokenClaims.getAccount())
                .filter(StringUtils::isNotBlank)
                .or(() -> Optional.ofNullable(idTokenClaims.getAuthorizedParty())
                        .filter(StringUtils::isNotBlank))
                .orElse(null);
    }
}
