/*
 * Converts migration report configuration between the model objects and their transfer and media
 * forms, in both directions. The outer media object holds a map from target name to per-target
 * configuration. Each value converts to three sections (users, groups, memberships), and each
 * section converts its attribute sets and percentage thresholds. Each public method returns null
 * for null input, and nulls inside are carried through unchanged. Every result is a new object
 * graph, so no set, map or section object is shared between the input and the output.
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

import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.Map;
import java.util.Set;

import org.springframework.stereotype.Component;

/**
 * Spring registers this class as a component so other beans receive it through the
 * MigrationReportConfigMapper interface; it holds no fields, so one instance can serve concurrent
 * calls.
 */
@Component
public class MigrationReportConfigMapperImpl implements MigrationReportConfigMapper {

    /**
     * Builds a new media object and copies only the configuration-by-target map into it. A null
     * map in the source leaves the media's map unset rather than empty.
     */
    @Override
    public MigrationReportConfigMapMedia toMigrationReportConfigMapMedia(MigrationReportConfigMap migrationReportConfigMap) {
        if ( migrationReportConfigMap == null ) {
            return null;
        }

        MigrationReportConfigMapMedia migrationReportConfigMapMedia = new MigrationReportConfigMapMedia();

        // Every map value goes through toReportConfigTO, so each per-target section is converted
        // to its transfer form, not just referenced.
        migrationReportConfigMapMedia.setConfigurationByTarget( stringMigrationDiffConfigMapToStringReportConfigTOMap( migrationReportConfigMap.getConfigurationByTarget() ) );

        return migrationReportConfigMapMedia;
    }

    /**
     * Does the reverse of toMigrationReportConfigMapMedia, so a round trip yields an equal but
     * separate map keyed by the same target names.
     */
    @Override
    public MigrationReportConfigMap fromMigrationReportConfigMapMedia(MigrationReportConfigMapMedia migrationReportConfigMapMedia) {
        if ( migrationReportConfigMapMedia == null ) {
            return null;
        }

        MigrationReportConfigMap migrationReportConfigMap = new MigrationReportConfigMap();

        migrationReportConfigMap.setConfigurationByTarget( stringReportConfigTOMapToStringMigrationDiffConfigMap( migrationReportConfigMapMedia.getConfigurationByTarget() ) );

        return migrationReportConfigMap;
    }

    /**
     * Converts each of the three sections on its own. A missing section becomes a null field in
     * the result and does not stop the others from being converted. The parameter is a single
     * per-target diff configuration, despite its name.
     */
    @Override
    public ReportConfigTO toReportConfigTO(MigrationDiffConfig migrationReportConfigMap) {
        if ( migrationReportConfigMap == null ) {
            return null;
        }

        ReportConfigTO reportConfigTO = new ReportConfigTO();

        reportConfigTO.setUserDiffConfig( toUserDiffConfigTO( migrationReportConfigMap.getUserDiffConfig() ) );
        reportConfigTO.setGroupDiffConfig( toGroupDiffConfigTO( migrationReportConfigMap.getGroupDiffConfig() ) );
        reportConfigTO.setMembershipDiffConfig( toMembershipDiffConfigTO( migrationReportConfigMap.getMembershipDiffConfig() ) );

        return reportConfigTO;
    }

    /**
     * Mirrors toReportConfigTO, calling the from-direction converter for each of the three
     * sections.
     */
    @Override
    public MigrationDiffConfig fromReportConfigTO(ReportConfigTO reportConfigTO) {
        if ( reportConfigTO == null ) {
            return null;
        }

        MigrationDiffConfig migrationDiffConfig = new MigrationDiffConfig();

        migrationDiffConfig.setUserDiffConfig( fromUserDiffConfigTO( reportConfigTO.getUserDiffConfig() ) );
        migrationDiffConfig.setGroupDiffConfig( fromGroupDiffConfigTO( reportConfigTO.getGroupDiffConfig() ) );
        migrationDiffConfig.setMembershipDiffConfig( fromMembershipDiffConfigTO( reportConfigTO.getMembershipDiffConfig() ) );

        return migrationDiffConfig;
    }

    /**
     * Copies both attribute-name sets and both thresholds. The ordinary threshold and the one for
     * users with devices are converted separately, so either can be null while the other is set.
     */
    @Override
    public UserDiffConfig fromUserDiffConfigTO(UserDiffConfigTO userDiffConfigTO) {
        if ( userDiffConfigTO == null ) {
            return null;
        }

        UserDiffConfig userDiffConfig = new UserDiffConfig();

        // The set is copied into a new LinkedHashSet that keeps the source's iteration order, so
        // later edits to either object's set do not show in the other. When the source set is null
        // the setter is skipped, and the target keeps whatever value its own constructor gave it.
        Set<String> set = userDiffConfigTO.getDefaultAttributesToIgnore();
        if ( set != null ) {
            userDiffConfig.setDefaultAttributesToIgnore( new LinkedHashSet<String>( set ) );
        }
        Set<String> set1 = userDiffConfigTO.getCriticalAttributes();
        if ( set1 != null ) {
            userDiffConfig.setCriticalAttributes( new LinkedHashSet<String>( set1 ) );
        }
        // Thresholds are converted into new objects rather than shared, for the same reason the
        // sets are copied.
        userDiffConfig.setThreshold( fromEntityDiffThresholdTO( userDiffConfigTO.getThreshold() ) );
        userDiffConfig.setThresholdForUsersWithDevices( fromEntityDiffThresholdTO( userDiffConfigTO.getThresholdForUsersWithDevices() ) );

        return userDiffConfig;
    }

    @Override
    public UserDiffConfigTO toUserDiffConfigTO(UserDiffConfig userDiffConfig) {
        if ( userDiffConfig == null ) {
            return null;
        }

        UserDiffConfigTO userDiffConfigTO = new UserDiffConfigTO();

        Set<String> set = userDiffConfig.getDefaultAttributesToIgnore();
        if ( set != null ) {
            userDiffConfigTO.setDefaultAttributesToIgnore( new LinkedHashSet<String>( set ) );
        }
        Set<String> set1 = userDiffConfig.getCriticalAttributes();
        if ( set1 != null ) {
            userDiffConfigTO.setCriticalAttributes( new LinkedHashSet<String>( set1 ) );
        }
        userDiffConfigTO.setThreshold( toEntityDiffThresholdTO( userDiffConfig.getThreshold() ) );
        userDiffConfigTO.setThresholdForUsersWithDevices( toEntityDiffThresholdTO( userDiffConfig.getThresholdForUsersWithDevices() ) );

        return userDiffConfigTO;
    }

    /**
     * Group configuration carries the same two attribute sets as users but only one threshold,
     * with no separate value for users with devices.
     */
    @Override
    public GroupDiffConfig fromGroupDiffConfigTO(GroupDiffConfigTO groupDiffConfigTO) {
        if ( groupDiffConfigTO == null ) {
            return null;
        }

        GroupDiffConfig groupDiffConfig = new GroupDiffConfig();

        Set<String> set = groupDiffConfigTO.getDefaultAttributesToIgnore();
        if ( set != null ) {
            groupDiffConfig.setDefaultAttributesToIgnore( new LinkedHashSet<String>( set ) );
        }
        Set<String> set1 = groupDiffConfigTO.getCriticalAttributes();
        if ( set1 != null ) {
            groupDiffConfig.setCriticalAttributes( new LinkedHashSet<String>( set1 ) );
        }
        groupDiffConfig.setThreshold( fromEntityDiffThresholdTO( groupDiffConfigTO.getThreshold() ) );

        return groupDiffConfig;
    }

    @Override
    public GroupDiffConfigTO toGroupDiffConfigTO(GroupDiffConfig groupDiffConfig) {
        if ( groupDiffConfig == null ) {
            return null;
        }

        GroupDiffConfigTO groupDiffConfigTO = new GroupDiffConfigTO();

        Set<String> set = groupDiffConfig.getDefaultAttributesToIgnore();
        if ( set != null ) {
            groupDiffConfigTO.setDefaultAttributesToIgnore( new LinkedHashSet<String>( set ) );
        }
        Set<String> set1 = groupDiffConfig.getCriticalAttributes();
        if ( set1 != null ) {
            groupDiffConfigTO.setCriticalAttributes( new LinkedHashSet<String>( set1 ) );
        }
        groupDiffConfigTO.setThreshold( toEntityDiffThresholdTO( groupDiffConfig.getThreshold() ) );

        return groupDiffConfigTO;
    }

    /**
     * Membership configuration has no attribute sets, only the two membership thresholds, each
     * converted on its own.
     */
    @Override
    public MembershipDiffConfig fromMembershipDiffConfigTO(MembershipDiffConfigTO membershipDiffConfigTO) {
        if ( membershipDiffConfigTO == null ) {
            return null;
        }

        MembershipDiffConfig membershipDiffConfig = new MembershipDiffConfig();

        membershipDiffConfig.setThreshold( fromMembershipDiffThresholdTO( membershipDiffConfigTO.getThreshold() ) );
        membershipDiffConfig.setThresholdForUsersWithDevices( fromMembershipDiffThresholdTO( membershipDiffConfigTO.getThresholdForUsersWithDevices() ) );

        return membershipDiffConfig;
    }

    @Override
    public MembershipDiffConfigTO toMembershipDiffConfigTO(MembershipDiffConfig membershipDiffConfig) {
        if ( membershipDiffConfig == null ) {
            return null;
        }

        MembershipDiffConfigTO membershipDiffConfigTO = new MembershipDiffConfigTO();

        membershipDiffConfigTO.setThreshold( toMembershipDiffThresholdTO( membershipDiffConfig.getThreshold() ) );
        membershipDiffConfigTO.setThresholdForUsersWithDevices( toMembershipDiffThresholdTO( membershipDiffConfig.getThresholdForUsersWithDevices() ) );

        return membershipDiffConfigTO;
    }

    /**
     * Copies the three percentage values one to one with no range check or scaling. A value of 5
     * on the model side arrives as 5 in the transfer object.
     */
    @Override
    public EntityDiffThresholdTO toEntityDiffThresholdTO(EntityDiffThreshold entityDiffThreshold) {
        if ( entityDiffThreshold == null ) {
            return null;
        }

        EntityDiffThresholdTO entityDiffThresholdTO = new EntityDiffThresholdTO();

        entityDiffThresholdTO.setCriticalAttributeDiffPercent( entityDiffThreshold.getCriticalAttributeDiffPercent() );
        entityDiffThresholdTO.setNonCriticalAttributeDiffPercent( entityDiffThreshold.getNonCriticalAttributeDiffPercent() );
        entityDiffThresholdTO.setMissingCountPercent( entityDiffThreshold.getMissingCountPercent() );

        return entityDiffThresholdTO;
    }

    @Override
    public EntityDiffThreshold fromEntityDiffThresholdTO(EntityDiffThresholdTO entityDiffThresholdTO) {
        if ( entityDiffThresholdTO == null ) {
            return null;
        }

        EntityDiffThreshold entityDiffThreshold = new EntityDiffThreshold();

        entityDiffThreshold.setCriticalAttributeDiffPercent( entityDiffThresholdTO.getCriticalAttributeDiffPercent() );
        entityDiffThreshold.setNonCriticalAttributeDiffPercent( entityDiffThresholdTO.getNonCriticalAttributeDiffPercent() );
        entityDiffThreshold.setMissingCountPercent( entityDiffThresholdTO.getMissingCountPercent() );

        return entityDiffThreshold;
    }

    /**
     * Membership thresholds track two percentages, missing and new counts, instead of the
     * attribute-based pair used for users and groups.
     */
    @Override
    public MembershipDiffThresholdTO toMembershipDiffThresholdTO(MembershipDiffThreshold membershipDiffThreshold) {
        if ( membershipDiffThreshold == null ) {
            return null;
        }

        MembershipDiffThresholdTO membershipDiffThresholdTO = new MembershipDiffThresholdTO();

        membershipDiffThresholdTO.setMissingCountPercent( membershipDiffThreshold.getMissingCountPercent() );
        membershipDiffThresholdTO.setNewCountPercent( membershipDiffThreshold.getNewCountPercent() );

        return membershipDiffThresholdTO;
    }

    @Override
    public MembershipDiffThreshold fromMembershipDiffThresholdTO(MembershipDiffThresholdTO membershipDiffThresholdTO) {
        if ( membershipDiffThresholdTO == null ) {
            return null;
        }

        MembershipDiffThreshold membershipDiffThreshold = new MembershipDiffThreshold();

        membershipDiffThreshold.setMissingCountPercent( membershipDiffThresholdTO.getMissingCountPercent() );
        membershipDiffThreshold.setNewCountPercent( membershipDiffThresholdTO.getNewCountPercent() );

        return membershipDiffThreshold;
    }

    /**
     * Keys are reused as they are, and each value goes through toReportConfigTO. An entry whose
     * value is null is kept, with a null value. The LinkedHashMap keeps the source's iteration
     * order for the entries.
     */
    protected Map<String, ReportConfigTO> stringMigrationDiffConfigMapToStringReportConfigTOMap(Map<String, MigrationDiffConfig> map) {
        if ( map == null ) {
            return null;
        }

        // Capacity is sized so all entries fit under the default 0.75 load factor without a
        // resize, with a floor of 16. For 30 entries, 30 / 0.75 = 40, plus 1 gives 41. For 5
        // entries, 6.67 truncates to 6, plus 1 gives 7, so the floor of 16 is used.
        Map<String, ReportConfigTO> map1 = new LinkedHashMap<String, ReportConfigTO>( Math.max( (int) ( map.size() / .75f ) + 1, 16 ) );

        // Duplicate keys cannot occur because the source is itself a map, so each put adds a new
        // entry and none is overwritten.
        for ( Map.Entry<String, MigrationDiffConfig> entry : map.entrySet() ) {
            String key = entry.getKey();
            ReportConfigTO value = toReportConfigTO( entry.getValue() );
            map1.put( key, value );
        }

        return map1;
    }

    /**
     * Reverse of the map conversion above, with the same sizing and order rules. Each value goes
     * through fromReportConfigTO, so null values stay null.
     */
    protected Map<String, MigrationDiffConfig> stringReportConfigTOMapToStringMigrationDiffConfigMap(Map<String, ReportConfigTO> map) {
        if ( map == null ) {
            return null;
        }

        Map<String, MigrationDiffConfig> map1 = new LinkedHashMap<String, MigrationDiffConfig>( Math.max( (int) ( map.size() / .75f ) + 1, 16 ) );

        for ( Map.Entry<String, ReportConfigTO> entry : map.entrySet() ) {
            String key = entry.getKey();
            MigrationDiffConfig value = fromReportConfigTO( entry.getValue() );
            map1.put( key, value );
        }

        return map1;
    }
}
