/*
 * Media for a single rule set association; it adds only a media type constant, so all of its state
 * and equality come from AbstractMediaType.
 */
package com.vmware.vidm.accesscontrol;

import com.vmware.vidm.common.media.AbstractMediaType;

import io.swagger.v3.oas.annotations.media.Schema;

@Schema(name = "RuleSetAssociation", description = "Media response for individual associations")
public class RuleSetAssociationMedia extends AbstractMediaType{
    public static final String MEDIA_TYPE = "application/vnd.vmware.vidm.accesscontrol.ruleset.association+json";
}
