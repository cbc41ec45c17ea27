/*
 * Paginated list of rule sets, with paging inherited from AbstractPaginatedMedia and only the list
 * media type name added here.
 */
package com.vmware.vidm.accesscontrol;

import com.vmware.vidm.common.media.AbstractPaginatedMedia;

import io.swagger.v3.oas.annotations.media.Schema;

@Schema(name = "RuleSetList",
        description = "The list of RuleSets")
public class RuleSetListMedia extends AbstractPaginatedMedia<RuleSetMedia> {
    public static final String MEDIA_TYPE_LIST = "application/vnd.vmware.vidm.accesscontrol.ruleset.list+json";
}
