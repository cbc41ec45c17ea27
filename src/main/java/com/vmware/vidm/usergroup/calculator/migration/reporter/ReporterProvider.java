/*
 * Indexes every injected Reporter by its reporting stage once, at construction, and answers stage
 * lookups from that immutable map.
 */
package com.vmware.vidm.usergroup.calculator.migration.reporter;

import com.google.common.collect.ImmutableMap;
import com.vmware.vidm.usergroup.model.migration.reporting.ReportingStage;

import java.util.List;
import java.util.Map;
import java.util.Optional;
import java.util.function.Function;
import java.util.stream.Collectors;

import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Component;

@Component
public class ReporterProvider {
    private final Map<ReportingStage, Reporter> reportingStageToReporterMap;

    @Autowired
    public ReporterProvider(final List<Reporter> reporters) {
        // Collectors.toMap throws IllegalStateException when two reporters return the same stage,
        // so construction fails unless each stage has a single reporter.
        reportingStageToReporterMap = ImmutableMap.copyOf(reporters.stream()
                .collect(Collectors.toMap(Reporter::getReportingStage, Function.identity())));
    }

    public Optional<Reporter> getReporter(final ReportingStage reportingStage) {
        // The result is empty when no reporter was registered for the stage.
        return Optional.ofNullable(reportingStageToReporterMap.get(reportingStage));
    }
}
