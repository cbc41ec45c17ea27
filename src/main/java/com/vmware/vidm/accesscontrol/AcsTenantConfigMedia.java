/*
 * Carries one tenant-level ACS setting as an attribute name, a value and a tenant id. All three
 * are set through the three-argument constructor and exposed only through getters. Unknown JSON
 * properties are ignored on input, and equality and hashing combine the superclass result with all
 * three fields.
 */
package com.vmware.vidm.accesscontrol;

import com.fasterxml.jackson.annotation.JsonIgnoreProperties;
import com.vmware.vidm.common.media.AbstractMediaType;

import io.swagger.v3.oas.annotations.media.Schema;

import org.apache.commons.lang3.builder.EqualsBuilder;
import org.apache.commons.lang3.builder.HashCodeBuilder;

@Schema(name = "ACSTenantConfig", description = "Media Type to set tenant level configuration for ACS")
@JsonIgnoreProperties(ignoreUnknown = true)
public class AcsTenantConfigMedia extends AbstractMediaType {

    public static final String MEDIA_TYPE_NAME = "application/vnd.vmware.horizon.manager.acs.tenant.config+json";
    private String attributeName;
    private String value;
    private String tenantId;

    /**
     * Leaves all three fields null, and the class has no setters to fill them afterwards.
     */
    public AcsTenantConfigMedia() {
        super();
    }

    public AcsTenantConfigMedia(String attributeName, String value, String tenantId) {
        this.attributeName = attributeName;
        this.value = value;
        this.tenantId = tenantId;
    }

    public String getAttributeName() {
        return attributeName;
    }

    public String getValue() {
        return value;
    }

    public String getTenantId() {
        return tenantId;
    }

    @Override
    public boolean equals (Object o) {
        if (this == o) {
            return true;
        }
        // The exact getClass comparison means a subclass instance never equals an
        // AcsTenantConfigMedia, which keeps equals symmetric.
        if (o == null || o.getClass() != getClass()) {
            return false;
        }
        AcsTenantConfigMedia that = (AcsTenantConfigMedia) o;
        return new EqualsBuilder()
                .appendSuper(super.equals(o))
                .append(attributeName, that.attributeName)
                .append(value, that.value)
                .append(tenantId, that.tenantId)
                .isEquals();
    }

    @Override
    public int hashCode() {
        // Uses the same three fields plus the superclass hash as equals, so equal objects hash
        // alike; 17 and 37 are the builder's seed and multiplier.
        return new HashCodeBuilder(17, 37)
                .appendSuper(super.hashCode())
                .append(attributeName)
                .append(value)
                .append(tenantId)
                .toHashCode();
    }
}
