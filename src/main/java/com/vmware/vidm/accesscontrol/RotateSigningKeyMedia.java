/*
 * Request body for rotating the signing key, carrying only whether the old key should be removed
 * once the new one exists. The flag is a Boolean, so an absent JSON value leaves it null, which
 * equals and hashCode handle through Objects.
 */
package com.vmware.vidm.accesscontrol;

import com.fasterxml.jackson.annotation.JsonProperty;
import com.vmware.vidm.common.media.AbstractMediaType;

import io.swagger.v3.oas.annotations.media.Schema;

import java.util.Objects;

@Schema(description = "Parameters for rotating signing key request.")
public class RotateSigningKeyMedia extends AbstractMediaType {

    public static final String MEDIA_TYPE_NAME = "application/vnd.vmware.horizon.manager.accesscontrol.broker.signing.key.rotate+json";
    private Boolean removeOldKey;

    @JsonProperty("remove_old_key")
    @Schema(description = "Remove old key after new key is generated",example = "true")
    public Boolean getRemoveOldKey() {
        return removeOldKey;
    }

    public void setRemoveOldKey(Boolean removeOldKey) {
        this.removeOldKey = removeOldKey;
    }

    @Override
    public boolean equals(Object o) {
        // Requires the exact same class and equal superclass state before the flag is compared.
        if (o == null || getClass() != o.getClass()) return false;
        if (!super.equals(o)) return false;
        RotateSigningKeyMedia that = (RotateSigningKeyMedia) o;
        return Objects.equals(getRemoveOldKey(), that.getRemoveOldKey());
    }

    @Override
    public int hashCode() {
        return Objects.hash(super.hashCode(), getRemoveOldKey());
    }
}
