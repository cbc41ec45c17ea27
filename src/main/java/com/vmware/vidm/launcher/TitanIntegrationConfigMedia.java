/*
 * Describes the request body that links a set of org IDs to a tenant, keeping the JSON attribute
 * name and the validation error codes as constants so other code can match them. Unknown JSON
 * properties are ignored rather than rejected.
 */
package com.vmware.vidm.launcher;

import com.fasterxml.jackson.annotation.JsonIgnoreProperties;
import com.fasterxml.jackson.annotation.JsonProperty;
import com.fasterxml.jackson.databind.annotation.JsonDeserialize;
import com.vmware.vidm.common.media.AbstractMediaType;

import io.swagger.v3.oas.annotations.media.Schema;

import java.util.LinkedHashSet;
import java.util.Set;
import java.util.UUID;

import javax.validation.constraints.NotNull;

@Schema(name = "TitanIntegrationConfigMedia",
        description = "This is the request body to configure Titan integration with WS1 Access tenant.")
@JsonIgnoreProperties(ignoreUnknown = true)
public class TitanIntegrationConfigMedia extends AbstractMediaType {

    public static final String MEDIA_TYPE_NAME =
            "application/vnd.vmware.horizon.manager.launcher.config.titan.integration+json";

    public static final String TITAN_CFG_REQUEST_ORG_IDS_ATTR_NAME = "orgIds";
    public static final String TITAN_INTEG_CFG_MISSING_ATTR_ORG_IDS_ERR_CODE =
            "titan.integration.cfg.missing.attribute.org.ids";
    public static final String TITAN_INTEG_CFG_INVALID_ORG_ID_ERR_CODE = "titan.integration.cfg.invalid.org.id";

    /**
     * Read from the orgIds attribute. When Bean Validation checks the object, a missing or null
     * set yields the missing-attribute code and each null element yields the invalid-org-id code.
     * A LinkedHashSet keeps the order in which IDs arrive and drops repeats, so entries A, B, A
     * become A, B.
     */
    @JsonProperty(value = TITAN_CFG_REQUEST_ORG_IDS_ATTR_NAME)
    @NotNull(message = TITAN_INTEG_CFG_MISSING_ATTR_ORG_IDS_ERR_CODE)
    @JsonDeserialize(as = LinkedHashSet.class)
    private Set<@NotNull(message = TITAN_INTEG_CFG_INVALID_ORG_ID_ERR_CODE) UUID> titanOrgIds;

    public TitanIntegrationConfigMedia() {
    }

    public TitanIntegrationConfigMedia(Set<UUID> titanOrgIds) {
        this.titanOrgIds = titanOrgIds;
    }

    @Schema(description = "Titan Org Ids to be associated with WS1 Access tenant.", required = true)
    public Set<UUID> getTitanOrgIds() {
        return titanOrgIds;
    }
}
