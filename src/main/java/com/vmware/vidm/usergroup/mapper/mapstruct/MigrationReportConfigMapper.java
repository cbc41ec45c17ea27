/*
 * Declares two-way conversions between the migration report config model types and their media and
 * TO types. There is one method for each direction of each pair: the report config map, the
 * overall diff config, the user, group and membership diff configs, and the entity and membership
 * thresholds. When a converted type holds another of these types, the declared method for that
 * pair is used to convert it. Under the WARN policy, a target property that has no matching source
 * is reported as a warning rather than being silently dropped or failing the build.
 */
package com.vmware.vidm.usergroup.mapper.mapstruct;

import com.vmware.vidm.usergroup.migration.config.EntityDiffThresholdTO;
import com.vmware.vidm.usergroup.migration.config.GroupDiffConfigTO;
import com.vmware.vidm.usergroup.migration.config.MembershipDiffConfigTO;
import com.vmware.vidm.usergroup.migration.config.MembershipDiffThresholdTO;
import com.vmware.vidm.usergroup.migration.config.MigrationReportConfigMapMedia;
import com.vmware.vidm.usergroup.migration.config.ReportConfigTO;
import com.vmware.vidm.usergroup.migration.config.UserDiffConfigTO;
import com.vmware.vidm.usergroup.model.migration.config.EntityDiffThreshold;
import com.vmware.vidm.usergroup.model.migration.config.GroupDiffConfig;
import com.vmware.vidm.usergroup.model.migration.config.MembershipDiffConfig;
import com.vmware.vidm.usergroup.model.migration.config.MembershipDiffThreshold;
import com.vmware.vidm.usergroup.model.migration.config.MigrationDiffConfig;
import com.vmware.vidm.usergroup.model.migration.config.MigrationReportConfigMap;
import com.vmware.vidm.usergroup.model.migration.config.UserDiffConfig;

import org.mapstruct.Mapper;
import org.mapstruct.Mapping;
import org.mapstruct.ReportingPolicy;

@Mapper(unmappedTargetPolicy = ReportingPolicy.WARN)
public interface MigrationReportConfigMapper {
	/**
	 * The links property exists only on the media side, so it is excluded here to leave it unset
	 * without a warning. The reverse method needs no such rule.
	 */
	@Mapping(target = "links", ignore = true)
	MigrationReportConfigMapMedia toMigrationReportConfigMapMedia(MigrationReportConfigMap model);

	MigrationReportConfigMap fromMigrationReportConfigMapMedia(MigrationReportConfigMapMedia media);

	/**
	 * MigrationDiffConfig pairs with ReportConfigTO even though the names differ. Their properties
	 * must still match by name, or they are left unmapped and warned about.
	 */
	ReportConfigTO toReportConfigTO(MigrationDiffConfig reportConfig);

	MigrationDiffConfig fromReportConfigTO(ReportConfigTO reportConfig);

	UserDiffConfig fromUserDiffConfigTO(UserDiffConfigTO userDiffConfigTO);

	UserDiffConfigTO toUserDiffConfigTO(UserDiffConfig userDiffConfig);

	GroupDiffConfig fromGroupDiffConfigTO(GroupDiffConfigTO groupDiffConfigTO);

	GroupDiffConfigTO toGroupDiffConfigTO(GroupDiffConfig groupDiffConfig);

	MembershipDiffConfig fromMembershipDiffConfigTO(MembershipDiffConfigTO membershipDiffConfigTO);

	MembershipDiffConfigTO toMembershipDiffConfigTO(MembershipDiffConfig membershipDiffConfig);

	/**
	 * The entity and membership thresholds each get their own pair of methods, so they are
	 * converted wherever the diff configs contain them.
	 */
	EntityDiffThresholdTO toEntityDiffThresholdTO(EntityDiffThreshold entityDiffThreshold);

	EntityDiffThreshold fromEntityDiffThresholdTO(EntityDiffThresholdTO entityDiffThresholdTO);

	MembershipDiffThresholdTO toMembershipDiffThresholdTO(MembershipDiffThreshold membershipDiffThreshold);

	MembershipDiffThreshold fromMembershipDiffThresholdTO(MembershipDiffThresholdTO membershipDiffThresholdTO);
}
