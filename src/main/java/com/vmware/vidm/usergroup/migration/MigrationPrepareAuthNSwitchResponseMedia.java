/*
 * Response reporting progress as a single float percentage under its own vendor media type. The
 * schema marks the value read-only. The class adds no equals or hashCode, so comparison falls to
 * AbstractMediaType.
 */
package com.vmware.vidm.usergroup.migration;

import com.fasterxml.jackson.annotation.JsonIgnoreProperties;
import com.vmware.vidm.common.media.AbstractMediaType;

import io.swagger.v3.oas.annotations.media.Schema;

@Schema(name = "MigrationPrepareAuthNSwitchResponseMedia", description = "The Migration state of the system, used to identify where in the process of migration the system currently is")
@JsonIgnoreProperties(ignoreUnknown = true)
public class MigrationPrepareAuthNSwitchResponseMedia extends AbstractMediaType {

    public static final String MEDIA_TYPE = "application/vnd.vmware.vidm.usergroup.migration.prepare.authn.switch.response+json";

    /**
     * Percent value, for example 65.00 for sixty-five percent rather than 0.65; no check bounds it
     * to 0 through 100.
     */
    private float percentDone;

    @Schema(description = "Percentage of total processing that has been completed, calculated based on the number of entities in the target system",
            example = "65.00", accessMode = Schema.AccessMode.READ_ONLY)
    public float getPercentDone() {
        return percentDone;
    }

    public void setPercentDone(final float percentDone) {
        this.percentDone = percentDone;
    }

    /**
     * Goes through the setter rather than the field, so any override of setPercentDone also
     * applies here.
     */
    public MigrationPrepareAuthNSwitchResponseMedia withPercentDone(final float percentDone) {
        this.setPercentDone(percentDone);
        return this;
    }

}
