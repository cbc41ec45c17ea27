package com.vmware.horizon.restapi.manager.media.branding;

import com.fasterxml.jackson.annotation.JsonIgnoreProperties;
import com.vmware.vidm.common.media.AbstractMediaType;

/**
 * A tenant's branding settings ("application/vnd.vmware.horizon.manager.branding+json"). Only the links are
 * read here; the other properties are ignored.
 */
@JsonIgnoreProperties(ignoreUnknown = true)
public class Branding extends AbstractMediaType {

    public static final String MEDIA_TYPE = MEDIA_TYPE_NAME_BASE + "branding" + SERIALIZATION_FORMAT_JSON;
}
