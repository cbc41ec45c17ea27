/*
 * Carries one OTA value that a client posts as a JSON body for redemption. Validation limits it to
 * at most 64 characters from a-zA-Z0-9. Equality and hashing combine the superclass state with
 * that value. withOTA sets the field and returns this so calls can be chained.
 */
package com.vmware.vidm.accesscontrol;

import com.vmware.vidm.common.media.AbstractMediaType;
import com.vmware.vidm.common.validations.AllowedCharConstraint;

import io.swagger.v3.oas.annotations.media.Schema;

import org.apache.commons.lang3.builder.EqualsBuilder;
import org.apache.commons.lang3.builder.HashCodeBuilder;

/**
 *   Exposes data for OTA  Token.
 */
@Schema(name = "BootstrapOta",
        description = "Media for posting OTA for Boot-strapping of Service token for ACS.")
public class BootstrapOtaMedia extends AbstractMediaType {

    public static final String MEDIA_TYPE = "application/vnd.vmware.horizon.manager.bootstrap.ota+json";
    public static final String OTA_INVALID_MSG = "bootstrap.ota.invalid.data";

    /**
     * If the value is longer than 64 characters or holds a character outside the pattern,
     * validation fails and reports the message key OTA_INVALID_MSG.
     */
    @AllowedCharConstraint(max = 64, allowedCharPattern = "a-zA-Z0-9",
            message = OTA_INVALID_MSG)
    private String ota;

    @Schema(description = "OTA to redeem")
    public String getOta() {
        return ota;
    }

    public void setOta(String ota) {
        this.ota = ota;
    }

    public BootstrapOtaMedia withOTA(String ota) {
        this.ota = ota;
        return this;
    }

    @Override
    public boolean equals(Object o) {
        if (this == o) {
            return true;
        }
        // The exact class comparison means an instance of a subclass never equals this one, in
        // either direction.
        if (o == null || o.getClass() != this.getClass()) {
            return false;
        }
        BootstrapOtaMedia that = (BootstrapOtaMedia) o;
        return new EqualsBuilder().appendSuper(super.equals(o)).append(this.ota, that.ota).isEquals();
    }

    @Override
    public int hashCode() {
        // This hashes the same two inputs that equals compares, so equal objects get equal hashes.
        return new HashCodeBuilder(17, 37).appendSuper(super.hashCode()).append(this.ota).toHashCode();
    }
}
