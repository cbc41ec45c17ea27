/*
 * Group diff settings; adds nothing to the inherited fields.
 */
package com.vmware.vidm.usergroup.model.migration.config;

public class GroupDiffConfig extends EntityDiffConfig<GroupDiffConfig> {
}
