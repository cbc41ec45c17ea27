/*
 * Wraps an admin user change message as a raw string carried under the JSON key body, tagged with
 * the messaging message media type. The string is stored as given and never parsed here, while
 * AdminUserChangeRequestTO holds the structured form. Unknown JSON properties are ignored, and
 * equality and hashing use the superclass result plus the body.
 */
package com.vmware.vidm.accesscontrol;

import com.fasterxml.jackson.annotation.JsonIgnoreProperties;
import com.fasterxml.jackson.annotation.JsonProperty;
import com.vmware.vidm.common.media.AbstractMediaType;

import io.swagger.v3.oas.annotations.media.Schema;

import org.apache.commons.lang3.builder.EqualsBuilder;
import org.apache.commons.lang3.builder.HashCodeBuilder;

/**
 * Media representation of AdminUserChangeRequestTO to
 * application/vnd.vmware.horizon.manager.messaging.message
 */
@Schema(name = "AdminUserChangeRequest", description = "admin user change message")
@JsonIgnoreProperties(ignoreUnknown = true)
public class AdminUserChangeRequestMedia extends AbstractMediaType {

    public static final String MEDIA_TYPE_NAME_BASE =
            "application/vnd.vmware.horizon.manager.";

    /**
     * Concatenates to application/vnd.vmware.horizon.manager.messaging.message+json.
     */
    public static final String MEDIA_TYPE =
            MEDIA_TYPE_NAME_BASE + "messaging.message+json";

    String rawAdminUserChangeRequestTO;

    @Schema(description = "List of Admin Users UUID's with changes")
    @JsonProperty("body")
    public String getRawAdminUserChangeRequestTO() {
        return rawAdminUserChangeRequestTO;
    }

    public void setRawAdminUserChangeRequestTO(final String rawAdminUserChangeRequestTO) {
        this.rawAdminUserChangeRequestTO = rawAdminUserChangeRequestTO;
    }

    /**
     * Fluent form of the setter that returns this, so a message can be built in one expression,
     * e.g. new AdminUserChangeRequestMedia().withBody(json).
     */
    public AdminUserChangeRequestMedia withBody(String body) {
        rawAdminUserChangeRequestTO = body;
        return this;
    }

    @Override
    public boolean equals(Object o) {
        if (this == o) {
            return true;
        }
        if (o == null || o.getClass() != getClass()) {
            return false;
        }
        AdminUserChangeRequestMedia that = (AdminUserChangeRequestMedia) o;
        return new EqualsBuilder()
                .appendSuper(super.equals(o))
                .append(rawAdminUserChangeRequestTO, that.rawAdminUserChangeRequestTO)
                .isEquals();
    }

    @Override
    public int hashCode() {
        return new HashCodeBuilder(17, 37)
                .appendSuper(super.hashCode())
                .append(rawAdminUserChangeRequestTO)
                .toHashCode();
    }
}
