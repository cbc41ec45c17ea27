/*
 * A MapStruct interface whose generated implementation converts runtime calculation-job objects to
 * the management transfer objects, and keys and suspensions in both directions. Optional-valued
 * runtime fields become nullable TO fields through named default methods. For executions the
 * direction is reversed: nullable runtime fields become Optional on the TO. Methods without
 * explicit mappings are matched by property name. Default methods are selected through @Named
 * qualifiers, so renaming a qualifier string breaks the generated code.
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
import com.vmware.vidm.calculators.runtime.CalculationJobService;

import java.util.List;
import java.util.Optional;
import java.util.stream.Collectors;

import org.mapstruct.Mapper;
import org.mapstruct.Mapping;
import org.mapstruct.Mappings;
import org.mapstruct.Named;

/**
 * Mapper from the runtime classes to media classes
 */
@Mapper(uses = {CalculationJobService.class})
public interface CalculationJobMapper {

    // These five source properties need helpers because the runtime side holds Optionals. The two
    // timestamps are unwrapped straight to null when empty, while execution, lastExecution and
    // suspension are converted first and become null when absent. The type is not mapped here.
    @Mappings({
            @Mapping(source = "stateExpirationTime", target = "stateExpirationTime", qualifiedByName = "unwrap"),
            @Mapping(source = "lastProcessedTime", target = "lastProcessedTime", qualifiedByName = "unwrap"),
            @Mapping(source = "execution", target = "execution", qualifiedByName = "toCalculationJobExecutionTO"),
            @Mapping(source = "lastExecution", target = "lastExecution", qualifiedByName = "fromOptionalLastExecution"),
            @Mapping(source = "suspension", target = "suspension", qualifiedByName = "fromCalculationJobSuspensionOptional")
    })
    CalculationJobMedia toMedia(CalculationJob calculationJob);

    // The type string comes from the caller, not from CalculationJob, and is attached after
    // mapping; the value returned by withType is what gets returned.
    default CalculationJobMedia toMedia(CalculationJob calculationJob, String type) {
        return toMedia(calculationJob).withType(type);
    }

    // The generated code maps each element through the single-job toMedia above.
    List<CalculationJobMedia> toMedia(List<CalculationJob> calculationJobs);

    // Every mapped job gets the same type string, and the result is collected into a new list.
    default List<CalculationJobMedia> toMedia(List<CalculationJob> calculationJobs, String type) {
        return toMedia(calculationJobs).stream().map(job -> job.withType(type)).collect(Collectors.toList());
    }

    @Mappings({
            @Mapping(source = "tenantId", target = "tenantId"),
            @Mapping(source = "id", target = "id")
    })
    CalculationJobKeyTO toCalculationJobKeyTO(CalculationJobKey calculationJobKey);

    // Reverse mapping with no explicit rules, so it relies entirely on matching property names.
    CalculationJobKey toCalculationJobKey(CalculationJobKeyTO calculationJobKeyTO);

    CalculationJobSuspensionTO toCalculationJobSuspensionTO(CalculationJobSuspension calculationJobSuspension);

    @Mappings({
            @Mapping(source = "cause", target = "cause"),
            @Mapping(source = "expiration", target = "expiration")
    })
    CalculationJobSuspension toCalculationJobSuspension(CalculationJobSuspensionTO calculationJobSuspensionTO);

    // Turns an empty suspension Optional into a null suspension field in the media, so a job
    // without a suspension carries null.
    @Named("fromCalculationJobSuspensionOptional")
    default CalculationJobSuspensionTO fromCalculationJobSuspensionOptional(Optional<CalculationJobSuspension> calculationJobSuspension) {
        return calculationJobSuspension.map(this::toCalculationJobSuspensionTO).orElse(null);
    }

    // Nullable runtime timestamps become Optionals here, with null giving Optional.empty(). Status
    // and outcome are converted first and then wrapped.
    @Mappings({
            @Mapping(source = "executedAt", target = "executedAt", qualifiedByName = "wrap"),
            @Mapping(source = "startedAt", target = "startedAt", qualifiedByName = "wrap"),
            @Mapping(source = "endedAt", target = "endedAt", qualifiedByName = "wrap"),
            @Mapping(source = "status", target = "status", qualifiedByName = "toOptionalCalculationJobExecutionStatusTO"),
            @Mapping(source = "outcome", target = "outcome", qualifiedByName = "toOptionalCalculationJobExecutionOutcomeTO")
    })
    CalculationJobExecutionTO toCalculationJobExecutionTO(CalculationJobExecution calculationJobExecution);

    // This Optional-taking overload is chosen for the execution field only through its @Named
    // qualifier. An empty Optional yields null rather than an empty TO.
    @Named("toCalculationJobExecutionTO")
    default CalculationJobExecutionTO toCalculationJobExecutionTO(Optional<CalculationJobExecution> calculationJobExecution) {
        return calculationJobExecution.map(this::toCalculationJobExecutionTO).orElse(null);
    }

    CalculationJobStateTO toCalculationJobStateTO(CalculationJobState calculationJobState);

    CalculationJobLastExecutionTO toLastExecutionTO(CalculationJobLastExecution calculationJobLastExecution);

    // An empty last-execution Optional becomes null in the media.
    @Named("fromOptionalLastExecution")
    default CalculationJobLastExecutionTO fromOptionalLastExecution(Optional<CalculationJobLastExecution> calculationJobLastExecution) {
        return calculationJobLastExecution.map(this::toLastExecutionTO).orElse(null);
    }

    CalculationJobExecutionOutcomeTO toCalculationJobExecutionOutcomeTO(CalculationJobExecutionOutcome calculationJobExecutionOutcome);

    // ofNullable turns a null outcome into Optional.empty() and skips the conversion.
    @Named("toOptionalCalculationJobExecutionOutcomeTO")
    default Optional<CalculationJobExecutionOutcomeTO> toOptionalCalculationJobExecutionOutcomeTO(CalculationJobExecutionOutcome calculationJobExecutionOutcome) {
        return Optional.ofNullable(calculationJobExecutionOutcome).map(this::toCalculationJobExecutionOutcomeTO);
    }

    CalculationJobExecutionStatusTO toCalculationJobExecutionStatusTO(CalculationJobExecutionStatus calculationJobExecutionStatus);

    // A null status gives Optional.empty(), so the converter is only ever called with a value.
    @Named("toOptionalCalculationJobExecutionStatusTO")
    default Optional<CalculationJobExecutionStatusTO> toOptionalCalculationJobExecutionStatusTO(CalculationJobExecutionStatus calculationJobExecutionStatus) {
        return Optional.ofNullable(calculationJobExecutionStatus).map(this::toCalculationJobExecutionStatusTO);
    }

    @Mappings({
            @Mapping(source = "since", target = "since"),
            @Mapping(source = "until", target = "until")
    })
    TimeWindowTO toTimeWindowTO(TimeWindow timeWindow);

    // This generic helper applies to any Optional source selected as "unwrap". orElse(null) makes
    // an empty Optional become a null target field.
    @Named("unwrap")
    default <T> T unwrap(Optional<T> optional) {
        return optional.orElse(null);
    }

    // The inverse of unwrap: a null value becomes Optional.empty(), and any other value is wrapped
    // as is.
    @Named("wrap")
    default <T> Optional<T> wrap(T value) {
        return Optional.ofNullable(value);
    }
}
