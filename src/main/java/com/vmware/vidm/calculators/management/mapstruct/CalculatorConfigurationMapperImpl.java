/*
 * Copies calculator configuration field by field between the domain object, the management media
 * and the database entity. toMedia copies thirteen settings but not the type, which the default
 * toMedia(from, type) in CalculatorConfigurationMapper adds afterwards through withType. fromMedia
 * copies those same thirteen settings plus the type into a CalculatorConfigurationDb. Both methods
 * return null for null input.
 */
package com.vmware.vidm.calculators.management.mapstruct;

import com.vmware.vidm.calculators.CalculatorConfiguration;
import com.vmware.vidm.calculators.management.CalculatorConfigurationMedia;
import com.vmware.vidm.calculators.runtime.rds.entities.CalculatorConfigurationDb;

import java.util.HashMap;
import java.util.Map;

import org.springframework.stereotype.Component;

/**
 * Registered as a Spring component so that code depending on CalculatorConfigurationMapper
 * receives this implementation by injection.
 */
@Component
public class CalculatorConfigurationMapperImpl implements CalculatorConfigurationMapper {

    /**
     * Each scalar setting is copied unchanged, with no defaulting or range checks. Callers that
     * need the type on the media should use the two-argument toMedia.
     */
    @Override
    public CalculatorConfigurationMedia toMedia(CalculatorConfiguration from) {
        if ( from == null ) {
            return null;
        }

        CalculatorConfigurationMedia calculatorConfigurationMedia = new CalculatorConfigurationMedia();

        calculatorConfigurationMedia.setEnabled( from.isEnabled() );
        calculatorConfigurationMedia.setProducerFrequency( from.getProducerFrequency() );
        calculatorConfigurationMedia.setExpiredStateTransitionDelay( from.getExpiredStateTransitionDelay() );
        calculatorConfigurationMedia.setCapacity( from.getCapacity() );
        calculatorConfigurationMedia.setHeartbeatFrequency( from.getHeartbeatFrequency() );
        calculatorConfigurationMedia.setInQueueMessageExpiration( from.getInQueueMessageExpiration() );
        calculatorConfigurationMedia.setInQueueJobsLimit( from.getInQueueJobsLimit() );
        calculatorConfigurationMedia.setMaxLastProcessedTimeThreshold( from.getMaxLastProcessedTimeThreshold() );
        calculatorConfigurationMedia.setDriftTime( from.getDriftTime() );
        // A non-null map is copied into a new HashMap, so edits to the media map do not reach the
        // source configuration. A null map leaves the media field as its constructor set it,
        // rather than empty.
        Map<String, String> map = from.getConfiguration();
        if ( map != null ) {
            calculatorConfigurationMedia.setConfiguration( new HashMap<String, String>( map ) );
        }
        calculatorConfigurationMedia.setWaitIntervalForSuccessWithErrors( from.getWaitIntervalForSuccessWithErrors() );
        calculatorConfigurationMedia.setLongRunningJobThreshold( from.getLongRunningJobThreshold() );
        calculatorConfigurationMedia.setDelayedJobThreshold( from.getDelayedJobThreshold() );

        return calculatorConfigurationMedia;
    }

    /**
     * Builds the storage entity from a media. A media produced by toMedia(from, type) converts to
     * an entity carrying the same thirteen settings and that type.
     */
    @Override
    public CalculatorConfigurationDb fromMedia(CalculatorConfigurationMedia from) {
        if ( from == null ) {
            return null;
        }

        CalculatorConfigurationDb calculatorConfigurationDb = new CalculatorConfigurationDb();

        calculatorConfigurationDb.setDelayedJobThreshold( from.getDelayedJobThreshold() );
        calculatorConfigurationDb.setLongRunningJobThreshold( from.getLongRunningJobThreshold() );
        // Type is the one field copied here that the one-argument toMedia never sets. A media
        // built only by that method reaches the entity with the type left as the media constructor
        // set it.
        calculatorConfigurationDb.setType( from.getType() );
        calculatorConfigurationDb.setEnabled( from.isEnabled() );
        calculatorConfigurationDb.setProducerFrequency( from.getProducerFrequency() );
        calculatorConfigurationDb.setExpiredStateTransitionDelay( from.getExpiredStateTransitionDelay() );
        calculatorConfigurationDb.setCapacity( from.getCapacity() );
        calculatorConfigurationDb.setHeartbeatFrequency( from.getHeartbeatFrequency() );
        calculatorConfigurationDb.setInQueueMessageExpiration( from.getInQueueMessageExpiration() );
        calculatorConfigurationDb.setInQueueJobsLimit( from.getInQueueJobsLimit() );
        calculatorConfigurationDb.setMaxLastProcessedTimeThreshold( from.getMaxLastProcessedTimeThreshold() );
        calculatorConfigurationDb.setDriftTime( from.getDriftTime() );
        // The map is copied again, so the entity and the media never share one map instance. A
        // null map leaves the entity field unset.
        Map<String, String> map = from.getConfiguration();
        if ( map != null ) {
            calculatorConfigurationDb.setConfiguration( new HashMap<String, String>( map ) );
        }
        calculatorConfigurationDb.setWaitIntervalForSuccessWithErrors( from.getWaitIntervalForSuccessWithErrors() );

        return calculatorConfigurationDb;
    }
}
