/*
 * Root resource model that adds only its JSON media type string to AbstractMediaType and has no
 * fields.
 */
package com.vmware.vidm.accesscontrol;

import com.vmware.vidm.common.media.AbstractMediaType;

import io.swagger.v3.oas.annotations.media.Schema;

/**
 *
 * Model object for: application/vnd.vmware.horizon.manager.root
 *
 */
@Schema(name = "root")
public class AcsRoot extends AbstractMediaType {
    public static final String MEDIA_TYPE = "application/vnd.vmware.horizon.manager.root+json";

}
