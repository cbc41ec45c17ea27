package com.vmware.vidm.accesscontrol;

import io.swagger.v3.oas.annotations.media.Schema;

/**
 * This class captures the SubjectType to which accessPolicyRuleSets are associated.
 */

@Schema(name = "SubjectType", description = "Type of subject to which ruleSets are associated")
public enum SubjectTypeTO {

    /**
     * Jackson writes enum names by default, so these lowercase names are the wire values.
     */
    user,
    group,
    client,
    resource
}
