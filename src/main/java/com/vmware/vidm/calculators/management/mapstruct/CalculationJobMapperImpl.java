/*
 * Converts calculation-job domain objects into the transfer objects and media used by the
 * management layer, and converts keys and suspensions in both directions. toMedia builds a
 * CalculationJobMedia by passing each nested part to a converter in this class or to the wrap,
 * unwrap and other helpers that CalculationJobMapper supplies, so one call covers the whole job
 * graph. Every method returns null for null input and builds a fresh target object on each call.
 * The class holds no fields, so one instance can serve all callers.
 */
package com.vmware.vidm.calculators.management.mapstruct;

import com.vmware.vidm.calculators.CalculationJob;
import com.vmware.vidm.calculators.CalculationJobExecution;
import com.vmware.vidm.calculators.CalculationJobExecutionOutcome;
import com.vmware.vidm.calculators.CalculationJobExecutionStatus;
import com.vmware.vidm.calculators.CalculationJobKey;
import com.vmware.vidm.calculators.CalculationJobLastExecution;
import com.vmware.vidm.calculators.CalculationJobState;
import com.vmware.vidm.calculators.CalculationJobSuspension;
import com.vmware.vidm.calculators.TimeWindow;
import com.vmware.vidm.calculators.management.CalculationJobExecutionOutcomeTO;
import com.vmware.vidm.calculators.management.CalculationJobExecutionStatusTO;
import com.vmware.vidm.calculators.management.CalculationJobExecutionTO;
import com.vmware.vidm.calculators.management.CalculationJobKeyTO;
import com.vmware.vidm.calculators.management.CalculationJobLastExecutionTO;
import com.vmware.vidm.calculators.management.CalculationJobMedia;
import com.vmware.vidm.calculators.management.CalculationJobStateTO;
import com.vmware.vidm.calculators.management.CalculationJobSuspensionTO;
import com.vmware.vidm.calculators.management.TimeWindowTO;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.springframework.stereotype.Component;

/**
 * Registered as a Spring component so that code depending on CalculationJobMapper receives this
 * implementation by injection.
 */
@Component
public class CalculationJobMapperImpl implements CalculationJobMapper {

    /**
     * Fills the media field by field, and nested values go through their own converters. A null
     * key, state or execution therefore leaves the matching media field null instead of failing,
     * while latestDataChangeTime and failureCount are copied unchanged.
     */
    @Override
    public CalculationJobMedia toMedia(CalculationJob calculationJob) {
        if ( calculationJob == null ) {
            return null;
        }

        CalculationJobMedia calculationJobMedia = new CalculationJobMedia();

        // The time fields, last execution and suspension go through the CalculationJobMapper
        // helpers rather than through the plain converters of this class, so a change to those
        // source types must be matched in those helpers.
        calculationJobMedia.setStateExpirationTime( unwrap( calculationJob.getStateExpirationTime() ) );
        calculationJobMedia.setLastProcessedTime( unwrap( calculationJob.getLastProcessedTime() ) );
        calculationJobMedia.setExecution( toCalculationJobExecutionTO( calculationJob.getExecution() ) );
        calculationJobMedia.setLastExecution( fromOptionalLastExecution( calculationJob.getLastExecution() ) );
        calculationJobMedia.setSuspension( fromCalculationJobSuspensionOptional( calculationJob.getSuspension() ) );
        calculationJobMedia.setKey( toCalculationJobKeyTO( calculationJob.getKey() ) );
        calculationJobMedia.setState( toCalculationJobStateTO( calculationJob.getState() ) );
        calculationJobMedia.setLatestDataChangeTime( calculationJob.getLatestDataChangeTime() );
        calculationJobMedia.setFailureCount( calculationJob.getFailureCount() );

        return calculationJobMedia;
    }

    /**
     * Converts element by element in iteration order into a list presized to the input. A null
     * element yields a null entry because the single-job toMedia returns null, so [job, null]
     * becomes [media, null]. A null list returns null, but an empty list returns a new empty list.
     */
    @Override
    public List<CalculationJobMedia> toMedia(List<CalculationJob> calculationJobs) {
        if ( calculationJobs == null ) {
            return null;
        }

        List<CalculationJobMedia> list = new ArrayList<CalculationJobMedia>( calculationJobs.size() );
        for ( CalculationJob calculationJob : calculationJobs ) {
            list.add( toMedia( calculationJob ) );
        }

        return list;
    }

    /**
     * Copies tenantId and id. Together with toCalculationJobKey this gives a round trip, so a key
     * converted out and back carries the same two values.
     */
    @Override
    public CalculationJobKeyTO toCalculationJobKeyTO(CalculationJobKey calculationJobKey) {
        if ( calculationJobKey == null ) {
            return null;
        }

        CalculationJobKeyTO calculationJobKeyTO = new CalculationJobKeyTO();

        calculationJobKeyTO.setTenantId( calculationJobKey.getTenantId() );
        calculationJobKeyTO.setId( calculationJobKey.getId() );

        return calculationJobKeyTO;
    }

    @Override
    public CalculationJobKey toCalculationJobKey(CalculationJobKeyTO calculationJobKeyTO) {
        if ( calculationJobKeyTO == null ) {
            return null;
        }

        CalculationJobKey calculationJobKey = new CalculationJobKey();

        calculationJobKey.setTenantId( calculationJobKeyTO.getTenantId() );
        calculationJobKey.setId( calculationJobKeyTO.getId() );

        return calculationJobKey;
    }

    /**
     * Copies cause and expiration unchanged. toMedia does not call this directly and sends the
     * suspension through fromCalculationJobSuspensionOptional instead.
     */
    @Override
    public CalculationJobSuspensionTO toCalculationJobSuspensionTO(CalculationJobSuspension calculationJobSuspension) {
        if ( calculationJobSuspension == null ) {
            return null;
        }

        CalculationJobSuspensionTO calculationJobSuspensionTO = new CalculationJobSuspensionTO();

        calculationJobSuspensionTO.setCause( calculationJobSuspension.getCause() );
        calculationJobSuspensionTO.setExpiration( calculationJobSuspension.getExpiration() );

        return calculationJobSuspensionTO;
    }

    /**
     * Inverse of toCalculationJobSuspensionTO, copying the same two fields back.
     */
    @Override
    public CalculationJobSuspension toCalculationJobSuspension(CalculationJobSuspensionTO calculationJobSuspensionTO) {
        if ( calculationJobSuspensionTO == null ) {
            return null;
        }

        CalculationJobSuspension calculationJobSuspension = new CalculationJobSuspension();

        calculationJobSuspension.setCause( calculationJobSuspensionTO.getCause() );
        calculationJobSuspension.setExpiration( calculationJobSuspensionTO.getExpiration() );

        return calculationJobSuspension;
    }

    /**
     * The three timestamps pass through wrap. Status and outcome go through the toOptional helpers
     * instead of the plain toCalculationJobExecutionStatusTO and
     * toCalculationJobExecutionOutcomeTO in this class. id and createdAt are copied unchanged.
     */
    @Override
    public CalculationJobExecutionTO toCalculationJobExecutionTO(CalculationJobExecution calculationJobExecution) {
        if ( calculationJobExecution == null ) {
            return null;
        }

        CalculationJobExecutionTO calculationJobExecutionTO = new CalculationJobExecutionTO();

        calculationJobExecutionTO.setExecutedAt( wrap( calculationJobExecution.getExecutedAt() ) );
        calculationJobExecutionTO.setStartedAt( wrap( calculationJobExecution.getStartedAt() ) );
        calculationJobExecutionTO.setEndedAt( wrap( calculationJobExecution.getEndedAt() ) );
        calculationJobExecutionTO.setStatus( toOptionalCalculationJobExecutionStatusTO( calculationJobExecution.getStatus() ) );
        calculationJobExecutionTO.setOutcome( toOptionalCalculationJobExecutionOutcomeTO( calculationJobExecution.getOutcome() ) );
        calculationJobExecutionTO.setId( calculationJobExecution.getId() );
        calculationJobExecutionTO.setCreatedAt( calculationJobExecution.getCreatedAt() );

        return calculationJobExecutionTO;
    }

    /**
     * Maps each of the five listed states to the TO constant with the same name, so EXECUTING
     * becomes CalculationJobStateTO.EXECUTING.
     */
    @Override
    public CalculationJobStateTO toCalculationJobStateTO(CalculationJobState calculationJobState) {
        if ( calculationJobState == null ) {
            return null;
        }

        CalculationJobStateTO calculationJobStateTO;

        switch ( calculationJobState ) {
            case NOT_STARTED: calculationJobStateTO = CalculationJobStateTO.NOT_STARTED;
            break;
            case IN_QUEUE: calculationJobStateTO = CalculationJobStateTO.IN_QUEUE;
            break;
            case EXECUTING: calculationJobStateTO = CalculationJobStateTO.EXECUTING;
            break;
            case COMPLETED: calculationJobStateTO = CalculationJobStateTO.COMPLETED;
            break;
            case EXPIRED: calculationJobStateTO = CalculationJobStateTO.EXPIRED;
            break;
            // Reached only by a state constant with no case above. If CalculationJobState gains a
            // constant without a matching case, converting a job in that state throws
            // IllegalArgumentException, and so does the whole toMedia call.
            default: throw new IllegalArgumentException( "Unexpected enum constant: " + calculationJobState );
        }

        return calculationJobStateTO;
    }

    /**
     * Copies id, start and end times, the execution-state map and the outcome into a new
     * last-execution TO.
     */
    @Override
    public CalculationJobLastExecutionTO toLastExecutionTO(CalculationJobLastExecution calculationJobLastExecution) {
        if ( calculationJobLastExecution == null ) {
            return null;
        }

        CalculationJobLastExecutionTO calculationJobLastExecutionTO = new CalculationJobLastExecutionTO();

        // The map is copied into a new HashMap, so later changes to the source map do not show in
        // the TO. A null map leaves the TO field as its constructor set it.
        Map<String, String> map = calculationJobLastExecution.getExecutionState();
        if ( map != null ) {
            calculationJobLastExecutionTO.setExecutionState( new HashMap<String, String>( map ) );
        }
        calculationJobLastExecutionTO.setId( calculationJobLastExecution.getId() );
        calculationJobLastExecutionTO.setStartedAt( calculationJobLastExecution.getStartedAt() );
        calculationJobLastExecutionTO.setEndedAt( calculationJobLastExecution.getEndedAt() );
        // Uses the plain outcome converter, so an outcome constant with no case there throws from
        // this method too.
        calculationJobLastExecutionTO.setOutcome( toCalculationJobExecutionOutcomeTO( calculationJobLastExecution.getOutcome() ) );

        return calculationJobLastExecutionTO;
    }

    /**
     * Maps each of the six listed outcomes to the TO constant with the same name, so SUCCESS_NO_OP
     * becomes CalculationJobExecutionOutcomeTO.SUCCESS_NO_OP.
     */
    @Override
    public CalculationJobExecutionOutcomeTO toCalculationJobExecutionOutcomeTO(CalculationJobExecutionOutcome calculationJobExecutionOutcome) {
        if ( calculationJobExecutionOutcome == null ) {
            return null;
        }

        CalculationJobExecutionOutcomeTO calculationJobExecutionOutcomeTO;

        switch ( calculationJobExecutionOutcome ) {
            case SUCCESS: calculationJobExecutionOutcomeTO = CalculationJobExecutionOutcomeTO.SUCCESS;
            break;
            case SUCCESS_CLEAN_UP: calculationJobExecutionOutcomeTO = CalculationJobExecutionOutcomeTO.SUCCESS_CLEAN_UP;
            break;
            case SUCCESS_NO_OP: calculationJobExecutionOutcomeTO = CalculationJobExecutionOutcomeTO.SUCCESS_NO_OP;
            break;
            case SUCCESS_WITH_ERRORS: calculationJobExecutionOutcomeTO = CalculationJobExecutionOutcomeTO.SUCCESS_WITH_ERRORS;
            break;
            case FAILURE: calculationJobExecutionOutcomeTO = CalculationJobExecutionOutcomeTO.FAILURE;
            break;
            case ABORTED: calculationJobExecutionOutcomeTO = CalculationJobExecutionOutcomeTO.ABORTED;
            break;
            // Any outcome constant added without a case lands here and fails the conversion with
            // IllegalArgumentException.
            default: throw new IllegalArgumentException( "Unexpected enum constant: " + calculationJobExecutionOutcome );
        }

        return calculationJobExecutionOutcomeTO;
    }

    /**
     * The nested window goes through toTimeWindowTO, so a null window stays null. percentDone,
     * checkpoint and aborted are copied as they are.
     */
    @Override
    public CalculationJobExecutionStatusTO toCalculationJobExecutionStatusTO(CalculationJobExecutionStatus calculationJobExecutionStatus) {
        if ( calculationJobExecutionStatus == null ) {
            return null;
        }

        CalculationJobExecutionStatusTO calculationJobExecutionStatusTO = new CalculationJobExecutionStatusTO();

        calculationJobExecutionStatusTO.setTimeWindow( toTimeWindowTO( calculationJobExecutionStatus.getTimeWindow() ) );
        calculationJobExecutionStatusTO.setPercentDone( calculationJobExecutionStatus.getPercentDone() );
        calculationJobExecutionStatusTO.setCheckpoint( calculationJobExecutionStatus.getCheckpoint() );
        // Copied into a new HashMap in the same way as the execution state, so the TO does not
        // share the source's attribute map, and a null map stays unset.
        Map<String, String> map = calculationJobExecutionStatus.getAttributes();
        if ( map != null ) {
            calculationJobExecutionStatusTO.setAttributes( new HashMap<String, String>( map ) );
        }
        calculationJobExecutionStatusTO.setAborted( calculationJobExecutionStatus.isAborted() );

        return calculationJobExecutionStatusTO;
    }

    /**
     * Copies the since and until bounds unchanged. toCalculationJobExecutionStatusTO calls this
     * for its nested window.
     */
    @Override
    public TimeWindowTO toTimeWindowTO(TimeWindow timeWindow) {
        if ( timeWindow == null ) {
            return null;
        }

        TimeWindowTO timeWindowTO = new TimeWindowTO();

        timeWindowTO.setSince( timeWindow.getSince() );
        timeWindowTO.setUntil( timeWindow.getUntil() );

        return timeWindowTO;
    }
}
