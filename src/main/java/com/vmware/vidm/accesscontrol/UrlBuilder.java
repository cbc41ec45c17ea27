/*
 * Builds the token issuer and audience values by passing the configured issuer and audience path
 * through a caller-supplied TenantUriNormalizer, which decides each final URI.
 */
package com.vmware.vidm.accesscontrol;

import org.springframework.beans.factory.annotation.Value;
import org.springframework.stereotype.Component;

@Component
public class UrlBuilder {

    @Value("${accesscontrol.token.issuer}")
    private String tokenIssuer;

    @Value("${accesscontrol.audience.path}")
    private String audiencePath;

    public String getAudience(TenantUriNormalizer opsUriNormalizer) {
        return opsUriNormalizer.normalize(audiencePath);
    }

    public String getTokenIssuer(TenantUriNormalizer opsUriNormalizer) {
        return opsUriNormalizer.normalize(tokenIssuer);
    }
}
