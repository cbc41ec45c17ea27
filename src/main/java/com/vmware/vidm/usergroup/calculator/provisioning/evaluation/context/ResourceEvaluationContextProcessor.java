/*
 * Creates ResourceEvaluationContext instances seeded from the evaluation's time window and
 * advances their change-event paging after each fetched slice. newResourceEvaluationContext comes
 * first; moveResourceChangeEventLogToNextPage is then called once per slice so the next query
 * starts at the following page.
 */
package com.vmware.vidm.usergroup.calculator.provisioning.evaluation.context;

import com.google.common.collect.Iterables;
import com.vmware.vidm.calculators.TimeWindow;
import com.vmware.vidm.usergroup.calculator.provisioning.evaluation.model.ResourceChangeEventQueryStatus;
import com.vmware.vidm.usergroup.calculator.provisioning.model.ResourceQueryStatus;
import com.vmware.vidm.usergroup.model.ResourceChangeEventLog;
import com.vmware.vidm.usergroup.model.business.ProvisioningResourceType;

import jakarta.validation.constraints.NotNull;

import java.time.LocalDateTime;
import java.util.Optional;

import javax.annotation.ParametersAreNonnullByDefault;

import org.springframework.data.domain.PageRequest;
import org.springframework.data.domain.Slice;
import org.springframework.stereotype.Component;

@ParametersAreNonnullByDefault
@Component
public class ResourceEvaluationContextProcessor {

    public ResourceEvaluationContext newResourceEvaluationContext(EvaluationContext evaluationContext,
                                                                  ProvisioningResourceType provisioningResourceType) {
        Optional<TimeWindow> timeWindowOptional = evaluationContext.getTimeWindowOptional();
        ResourceEvaluationContext resourceEvaluationContext = new ResourceEvaluationContext(provisioningResourceType);
        // Without a time window the context keeps its default statuses; with one, both statuses
        // start from the window's since value and the change-event query starts at page 0 with the
        // evaluation's page size, e.g. page size 200 gives PageRequest.of(0, 200).
        timeWindowOptional.ifPresent(timeWindow -> resourceEvaluationContext.withResourceQueryStatus(new ResourceQueryStatus()
                .withLastModifiedTime(timeWindow.getSince()))
                .withResourceChangeEventQueryStatus(new ResourceChangeEventQueryStatus()
                        .withLastModifiedTime(timeWindow.getSince())
                        .withNextPageable(PageRequest.of(0, evaluationContext.getPageSize()))));
        return resourceEvaluationContext;
    }

    public void moveResourceChangeEventLogToNextPage(ResourceEvaluationContext resourceEvaluationContext,
                                                     @NotNull Slice<ResourceChangeEventLog> resourceChangeEventLogSlice) {
        // Uses the event date of the slice's last entry as the new last-modified time; getLast
        // with a null default means an empty slice yields an empty Optional instead of throwing.
        Optional<LocalDateTime> lastModifiedTime = Optional.ofNullable(Iterables.getLast(resourceChangeEventLogSlice.getContent(), null))
                .map(ResourceChangeEventLog::getEventDate);
        // Slice.nextPageable turns page 0 of size 200 into page 1 of size 200, or returns an
        // unpaged value when the slice has no next page.
        resourceEvaluationContext.getResourceChangeEventQueryStatus().withNextPageable(resourceChangeEventLogSlice.nextPageable());
        resourceEvaluationContext.getResourceChangeEventQueryStatus().withLastModifiedTime(lastModifiedTime);
    }
}
