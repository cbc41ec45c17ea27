/*
 * Paginated list of version 2 rule sets; it parallels RuleSetListMedia but holds RuleSetV2Media
 * items and uses a media type name with a v2 segment.
 */
package com.vmware.vidm.accesscontrol;

import com.vmware.vidm.common.media.AbstractPaginatedMedia;

import io.swagger.v3.oas.annotations.media.Schema;

@Schema(name = "RuleSetListV2",
        description = "The list of RuleSets version 2, which supports ordered rule conditions")
public class RuleSetListV2Media extends AbstractPaginatedMedia<RuleSetV2Media> {
    public static final String MEDIA_TYPE_LIST = "application/vnd.vmware.vidm.accesscontrol.v2.ruleset.list+json";
}
