/*
 * Converts migration reporting summaries between the internal model and the media form, in both
 * directions. The outbound path starts at toMigrationReportingStateMedia, which copies the
 * top-level fields and hands each nested part to its own helper: entity counts, per-entity diff
 * summaries, their diff stats, ignored attributes and attribute diff maps.
 * fromMigrationReportingStateMedia mirrors that path with the reverse helpers. The helpers share
 * no state and each builds a fresh object, so they can be called in any order. The list method
 * applies the single-item outbound conversion to each element.
 */
package com.vmware.vidm.usergroup.mapper.mapstruct;

import com.vmware.vidm.usergroup.migration.DiffInfoTO;
import com.vmware.vidm.usergroup.migration.reporting.DiffStatsTO;
import com.vmware.vidm.usergroup.migration.reporting.EntityCountSummaryTO;
import com.vmware.vidm.usergroup.migration.reporting.EntityDiffSummaryTO;
import com.vmware.vidm.usergroup.migration.reporting.MigrationReportingStateMedia;
import com.vmware.vidm.usergroup.model.migration.diff.EntityCountSummary;
import com.vmware.vidm.usergroup.model.migration.reporting.state.DiffInfo;
import com.vmware.vidm.usergroup.model.migration.reporting.state.DiffStat;
import com.vmware.vidm.usergroup.model.migration.reporting.state.EntityDiffSummary;
import com.vmware.vidm.usergroup.model.migration.reporting.state.MigrationReportingSummary;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import org.springframework.stereotype.Component;

/**
 * Null-in, null-out throughout: every mapping method returns null for a null argument, and nested
 * null parts stay null in the result.
 */
@Component
public class MigrationReportingStateMapperImpl extends MigrationReportingStateMapper {

    /**
     * Builds a new media object and fills it field by field. The user, group and membership diff
     * summaries all go through entityDiffSummaryToEntityDiffSummaryTO, so a change to that helper
     * affects all three.
     */
    @Override
    public MigrationReportingStateMedia toMigrationReportingStateMedia(MigrationReportingSummary migrationReportingSummary) {
        if ( migrationReportingSummary == null ) {
            return null;
        }

        MigrationReportingStateMedia migrationReportingStateMedia = new MigrationReportingStateMedia();

        // Id, status, failure reason and report date are handed straight to the setters with no
        // conversion.
        migrationReportingStateMedia.setId( migrationReportingSummary.getId() );
        migrationReportingStateMedia.setStatus( migrationReportingSummary.getStatus() );
        migrationReportingStateMedia.setFailureReason( migrationReportingSummary.getFailureReason() );
        // The percentage is narrowed to float for the media, so precision beyond float is lost on
        // the way out.
        migrationReportingStateMedia.setPercentDone( (float) migrationReportingSummary.getPercentDone() );
        migrationReportingStateMedia.setMigrationAllowed( migrationReportingSummary.isMigrationAllowed() );
        migrationReportingStateMedia.setReportDate( migrationReportingSummary.getReportDate() );
        // Source and target counts go through the same converter, so both get identical null
        // handling and int narrowing.
        migrationReportingStateMedia.setTargetSystemEntityCount( toEntityCountSummaryTo( migrationReportingSummary.getTargetSystemEntityCount() ) );
        migrationReportingStateMedia.setSourceSystemEntityCount( toEntityCountSummaryTo( migrationReportingSummary.getSourceSystemEntityCount() ) );
        migrationReportingStateMedia.setUserDiffSummary( entityDiffSummaryToEntityDiffSummaryTO( migrationReportingSummary.getUserDiffSummary() ) );
        migrationReportingStateMedia.setGroupDiffSummary( entityDiffSummaryToEntityDiffSummaryTO( migrationReportingSummary.getGroupDiffSummary() ) );
        migrationReportingStateMedia.setMembershipDiffSummary( entityDiffSummaryToEntityDiffSummaryTO( migrationReportingSummary.getMembershipDiffSummary() ) );

        return migrationReportingStateMedia;
    }

    /**
     * Reverses toMigrationReportingStateMedia field for field, using the TO-to-model helpers for
     * every nested part.
     */
    @Override
    public MigrationReportingSummary fromMigrationReportingStateMedia(MigrationReportingStateMedia migrationReportingStateMedia) {
        if ( migrationReportingStateMedia == null ) {
            return null;
        }

        MigrationReportingSummary migrationReportingSummary = new MigrationReportingSummary();

        migrationReportingSummary.setId( migrationReportingStateMedia.getId() );
        migrationReportingSummary.setStatus( migrationReportingStateMedia.getStatus() );
        migrationReportingSummary.setFailureReason( migrationReportingStateMedia.getFailureReason() );
        // The media holds the percentage as a float, so after a round trip the percentage keeps
        // only float precision.
        migrationReportingSummary.setPercentDone( migrationReportingStateMedia.getPercentDone() );
        migrationReportingSummary.setMigrationAllowed( migrationReportingStateMedia.isMigrationAllowed() );
        migrationReportingSummary.setReportDate( migrationReportingStateMedia.getReportDate() );
        // The membership count comes back from an int, so a count that lost its value in the
        // outbound int cast does not regain it here.
        migrationReportingSummary.setTargetSystemEntityCount( entityCountSummaryTOToEntityCountSummary( migrationReportingStateMedia.getTargetSystemEntityCount() ) );
        migrationReportingSummary.setSourceSystemEntityCount( entityCountSummaryTOToEntityCountSummary( migrationReportingStateMedia.getSourceSystemEntityCount() ) );
        migrationReportingSummary.setUserDiffSummary( entityDiffSummaryTOToEntityDiffSummary( migrationReportingStateMedia.getUserDiffSummary() ) );
        migrationReportingSummary.setGroupDiffSummary( entityDiffSummaryTOToEntityDiffSummary( migrationReportingStateMedia.getGroupDiffSummary() ) );
        migrationReportingSummary.setMembershipDiffSummary( entityDiffSummaryTOToEntityDiffSummary( migrationReportingStateMedia.getMembershipDiffSummary() ) );

        return migrationReportingSummary;
    }

    /**
     * Each element goes through toMigrationReportingStateMedia, so every per-item rule applies to
     * each entry. An empty input list gives an empty output list.
     */
    @Override
    public List<MigrationReportingStateMedia> toMigrationReportingStateMedias(List<MigrationReportingSummary> migrationReportingSummaries) {
        if ( migrationReportingSummaries == null ) {
            return null;
        }

        // The output has the same size and order as the input. A null element becomes a null entry
        // rather than being dropped.
        List<MigrationReportingStateMedia> list = new ArrayList<MigrationReportingStateMedia>( migrationReportingSummaries.size() );
        for ( MigrationReportingSummary migrationReportingSummary : migrationReportingSummaries ) {
            list.add( toMigrationReportingStateMedia( migrationReportingSummary ) );
        }

        return list;
    }

    /**
     * Reads the model's count getters and writes the TO's shorter-named setters. The method is
     * public and overrides the parent, so it also serves callers that need a single count summary
     * converted on its own.
     */
    @Override
    public EntityCountSummaryTO toEntityCountSummaryTo(EntityCountSummary entityCountSummaryTO) {
        if ( entityCountSummaryTO == null ) {
            return null;
        }

        EntityCountSummaryTO entityCountSummaryTO1 = new EntityCountSummaryTO();

        // Users and groups are passed straight to the setters with no cast; only memberships needs
        // one below.
        entityCountSummaryTO1.setUsers( entityCountSummaryTO.getUsersCount() );
        entityCountSummaryTO1.setGroups( entityCountSummaryTO.getGroupsCount() );
        // The membership count is cast to int, so only values within int range carry over
        // unchanged.
        entityCountSummaryTO1.setMemberships( (int) entityCountSummaryTO.getMembershipsCount() );

        return entityCountSummaryTO1;
    }

    /**
     * Copies the threshold flag and the count as they are. Nothing is recomputed here, so whether
     * a count breaches its threshold is decided wherever the DiffStat was filled in.
     */
    protected DiffStatsTO diffStatToDiffStatsTO(DiffStat diffStat) {
        if ( diffStat == null ) {
            return null;
        }

        DiffStatsTO diffStatsTO = new DiffStatsTO();

        diffStatsTO.setBreachesThreshold( diffStat.isBreachesThreshold() );
        diffStatsTO.setCount( diffStat.getCount() );

        return diffStatsTO;
    }

    /**
     * Copies the count and the critical flag unchanged into a new TO.
     */
    protected DiffInfoTO diffInfoToDiffInfoTO(DiffInfo diffInfo) {
        if ( diffInfo == null ) {
            return null;
        }

        DiffInfoTO diffInfoTO = new DiffInfoTO();

        diffInfoTO.setCount( diffInfo.getCount() );
        diffInfoTO.setCritical( diffInfo.isCritical() );

        return diffInfoTO;
    }

    /**
     * Rebuilds the attribute map entry by entry, converting each value and keeping keys as they
     * are.
     */
    protected Map<String, DiffInfoTO> stringDiffInfoMapToStringDiffInfoTOMap(Map<String, DiffInfo> map) {
        if ( map == null ) {
            return null;
        }

        // Capacity is sized so that size entries fit under the 0.75 load factor without a resize.
        // For example, 24 entries give 24 / .75 + 1 = 33, and an empty map gets the floor of 16.
        Map<String, DiffInfoTO> map1 = new LinkedHashMap<String, DiffInfoTO>( Math.max( (int) ( map.size() / .75f ) + 1, 16 ) );
        // Keys are reused as they are, so the result has exactly the source's key set in the
        // source's order.
        for ( Map.Entry<String, DiffInfo> entry : map.entrySet() ) {
            String key = entry.getKey();
            // A null value maps to a null value under the same key; the entry is kept.
            DiffInfoTO value = diffInfoToDiffInfoTO( entry.getValue() );
            // LinkedHashMap keeps the source iteration order for the serialized media.
            map1.put( key, value );
        }

        return map1;
    }

    /**
     * Each of the three stats (new, diff and missing entities) is converted on its own, so any one
     * of them can be null in the result while the others are filled.
     */
    protected EntityDiffSummaryTO entityDiffSummaryToEntityDiffSummaryTO(EntityDiffSummary entityDiffSummary) {
        if ( entityDiffSummary == null ) {
            return null;
        }

        EntityDiffSummaryTO entityDiffSummaryTO = new EntityDiffSummaryTO();

        entityDiffSummaryTO.setNewEntities( diffStatToDiffStatsTO( entityDiffSummary.getNewEntities() ) );
        entityDiffSummaryTO.setDiffEntities( diffStatToDiffStatsTO( entityDiffSummary.getDiffEntities() ) );
        entityDiffSummaryTO.setMissingEntities( diffStatToDiffStatsTO( entityDiffSummary.getMissingEntities() ) );
        // The set is copied into a new LinkedHashSet, which keeps its iteration order. A null set
        // leaves the target field untouched instead of setting it to null or empty.
        Set<String> set = entityDiffSummary.getIgnoredAttributes();
        if ( set != null ) {
            entityDiffSummaryTO.setIgnoredAttributes( new LinkedHashSet<String>( set ) );
        }
        // Unlike the ignored attributes, a null attribute map is written through as null, because
        // the helper returns null for it.
        entityDiffSummaryTO.setAttributeDiffs( stringDiffInfoMapToStringDiffInfoTOMap( entityDiffSummary.getAttributeDiffs() ) );

        return entityDiffSummaryTO;
    }

    /**
     * Inverse of toEntityCountSummaryTo. No cast is needed, because the int membership count fits
     * the model's field.
     */
    protected EntityCountSummary entityCountSummaryTOToEntityCountSummary(EntityCountSummaryTO entityCountSummaryTO) {
        if ( entityCountSummaryTO == null ) {
            return null;
        }

        EntityCountSummary entityCountSummary = new EntityCountSummary();

        entityCountSummary.setUsersCount( entityCountSummaryTO.getUsers() );
        entityCountSummary.setGroupsCount( entityCountSummaryTO.getGroups() );
        entityCountSummary.setMembershipsCount( entityCountSummaryTO.getMemberships() );

        return entityCountSummary;
    }

    /**
     * Copies the threshold flag and the count back into a new model stat, mirroring
     * diffStatToDiffStatsTO.
     */
    protected DiffStat diffStatsTOToDiffStat(DiffStatsTO diffStatsTO) {
        if ( diffStatsTO == null ) {
            return null;
        }

        DiffStat diffStat = new DiffStat();

        diffStat.setBreachesThreshold( diffStatsTO.isBreachesThreshold() );
        diffStat.setCount( diffStatsTO.getCount() );

        return diffStat;
    }

    /**
     * Copies the count and the critical flag back into a new model object, mirroring
     * diffInfoToDiffInfoTO.
     */
    protected DiffInfo diffInfoTOToDiffInfo(DiffInfoTO diffInfoTO) {
        if ( diffInfoTO == null ) {
            return null;
        }

        DiffInfo diffInfo = new DiffInfo();

        diffInfo.setCount( diffInfoTO.getCount() );
        diffInfo.setCritical( diffInfoTO.isCritical() );

        return diffInfo;
    }

    protected Map<String, DiffInfo> stringDiffInfoTOMapToStringDiffInfoMap(Map<String, DiffInfoTO> map) {
        if ( map == null ) {
            return null;
        }

        // Same sizing rule as the outbound map: max(size / 0.75 + 1, 16).
        Map<String, DiffInfo> map1 = new LinkedHashMap<String, DiffInfo>( Math.max( (int) ( map.size() / .75f ) + 1, 16 ) );
        for ( Map.Entry<String, DiffInfoTO> entry : map.entrySet() ) {
            String key = entry.getKey();
            // A null TO value becomes a null model value under the same key; no entry is dropped.
            DiffInfo value = diffInfoTOToDiffInfo( entry.getValue() );
            map1.put( key, value );
        }

        return map1;
    }

    /**
     * Reverses entityDiffSummaryToEntityDiffSummaryTO, with the same per-field null handling.
     */
    protected EntityDiffSummary entityDiffSummaryTOToEntityDiffSummary(EntityDiffSummaryTO entityDiffSummaryTO) {
        if ( entityDiffSummaryTO == null ) {
            return null;
        }

        EntityDiffSummary entityDiffSummary = new EntityDiffSummary();

        entityDiffSummary.setNewEntities( diffStatsTOToDiffStat( entityDiffSummaryTO.getNewEntities() ) );
        entityDiffSummary.setDiffEntities( diffStatsTOToDiffStat( entityDiffSummaryTO.getDiffEntities() ) );
        entityDiffSummary.setMissingEntities( diffStatsTOToDiffStat( entityDiffSummaryTO.getMissingEntities() ) );
        // Copied into a new set as on the outbound side, and a null set leaves the field unset.
        Set<String> set = entityDiffSummaryTO.getIgnoredAttributes();
        if ( set != null ) {
            entityDiffSummary.setIgnoredAttributes( new LinkedHashSet<String>( set ) );
        }
        // As on the outbound side, a null attribute map sets the field to null, while a null
        // ignored-attribute set leaves its field untouched.
        entityDiffSummary.setAttributeDiffs( stringDiffInfoTOMapToStringDiffInfoMap( entityDiffSummaryTO.getAttributeDiffs() ) );

        return entityDiffSummary;
    }
}
