/*
 * Wraps the session token returned after an external-access-token login; the public constructor
 * sets it once and no setter exists. Unlike the other media types in this package, its equality
 * adds the token to the AbstractMediaType comparison.
 */
package com.vmware.vidm.federation;

import com.fasterxml.jackson.annotation.JsonIgnoreProperties;
import com.vmware.vidm.common.media.AbstractMediaType;

import io.swagger.v3.oas.annotations.media.Schema;

import java.util.Objects;

@JsonIgnoreProperties(ignoreUnknown = true)
public class ExternalAccessTokenAuthResponseMedia extends AbstractMediaType {
    public static final String MEDIA_TYPE = "application/vnd.vmware.horizon.manager.external.access.token.auth.response+json";
    private String suiteToken;

    private ExternalAccessTokenAuthResponseMedia() {
    }

    public ExternalAccessTokenAuthResponseMedia(final String suiteToken) {
        this();
        this.suiteToken = suiteToken;
    }

    @Schema(description = "A session token issued by this service", requiredMode = Schema.RequiredMode.REQUIRED)
    public String getSuiteToken() {
        return suiteToken;
    }

    /**
     * Requires the exact same class, so a subclass instance never equals this one, then the
     * superclass check, then the token, where two null tokens count as equal.
     */
    @Override
    public boolean equals(final Object o) {
        if (this == o) return true;
        if (o == null || getClass() != o.getClass()) return false;
        if (!super.equals(o)) return false;
        final ExternalAccessTokenAuthResponseMedia that = (ExternalAccessTokenAuthResponseMedia) o;
        return Objects.equals(suiteToken, that.suiteToken);
    }

    @Override
    public int hashCode() {
        // Mixes the superclass hash with the token so objects equal under equals above produce the
        // same hash.
        return Objects.hash(super.hashCode(), suiteToken);
    }
}
