/*
 * Group diff configuration that adds nothing to the base class; binding T to itself lets the
 * inherited with-methods return this type.
 */
package com.vmware.vidm.usergroup.migration.config;

import com.fasterxml.jackson.annotation.JsonIgnoreProperties;
import com.fasterxml.jackson.annotation.JsonInclude;

import io.swagger.v3.oas.annotations.media.Schema;

@JsonIgnoreProperties(ignoreUnknown = true)
@JsonInclude(JsonInclude.Include.NON_NULL)
@Schema(name = "GroupDiffConfig", description = "Configuration details of migration reporting for Groups")
public class GroupDiffConfigTO extends EntityDiffConfigTO<GroupDiffConfigTO> {}
