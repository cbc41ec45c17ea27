/*
 * Wraps one batch of provisioning state records for publishing, in one of two forms. A retry page
 * is built from records whose earlier errors are eligible for retry. It attaches each matching
 * last-error row to its record and reports no next page and no checkpoint. A regular page comes
 * from a Spring Data Slice of changed records. It records whether more follow, and keeps a
 * ResourceQueryStatus taken from the last record as a point to resume after.
 */
package com.vmware.vidm.usergroup.calculator.provisioning.publishing.processor.model;

import com.vmware.vidm.usergroup.calculator.provisioning.model.ResourceQueryStatus;
import com.vmware.vidm.usergroup.model.business.ProvisioningState;
import com.vmware.vidm.usergroup.model.business.ProvisioningStateLastError;

import java.util.List;
import java.util.Map;
import java.util.Optional;
import java.util.function.Function;
import java.util.stream.Collectors;

import javax.annotation.ParametersAreNonnullByDefault;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.data.domain.Slice;

@ParametersAreNonnullByDefault
public class PublishingPageToProcess {
    private static final Logger log = LoggerFactory.getLogger(PublishingPageToProcess.class);

    private final boolean hasNext;
    private final List<ProvisioningState> provStateRecordsToProcess;
    private final boolean isErrorRetryPage;
    private final ResourceQueryStatus resourceQueryStatus;

    public PublishingPageToProcess(List<ProvisioningState> provStateRecordsToProcess,
                                   List<ProvisioningStateLastError> errorsEligibleForRetry) {
        this.hasNext = false;

        //map the provStateRecord populated from lastError table retries with provStates from validRecords
        Map<Long, ProvisioningStateLastError> errorsBeingRetried = errorsEligibleForRetry.stream()
                .collect(Collectors.toMap(
                        ProvisioningStateLastError::getProvStateInternalId,
                        Function.identity()
                ));

        // The caller's list is kept, and its records are updated in place.
        this.provStateRecordsToProcess = provStateRecordsToProcess;
        this.provStateRecordsToProcess
                .forEach(provStateRecord -> provStateRecord.setProvisioningStateLastError(
                        errorsBeingRetried.get(provStateRecord.getInternalId())
                ));

        this.isErrorRetryPage = true;
        this.resourceQueryStatus = new ResourceQueryStatus();

        if (hasRecordsToProcess()) {
            // hasNext is always false on a retry page, so this log always shows false for more.
            log.info("Re-processing {} errors, more? {}", this.provStateRecordsToProcess.size(), this.hasNext);
        }
    }

    public PublishingPageToProcess(Slice<ProvisioningState> sliceOfProvStates) {
        this.hasNext = sliceOfProvStates.hasNext();
        this.provStateRecordsToProcess = sliceOfProvStates.getContent();
        this.isErrorRetryPage = false;
        this.resourceQueryStatus = computeResourceQueryStatus(provStateRecordsToProcess);

        if (hasRecordsToProcess()) {
            log.info("Processing {} changed records, more? {}", this.provStateRecordsToProcess.size(), this.hasNext);
        }
    }

    public boolean hasNext() {
        return hasNext;
    }

    public List<ProvisioningState> getProvStateRecordsToProcess() {
        return provStateRecordsToProcess;
    }

    public boolean isErrorRetryPage() {
        return isErrorRetryPage;
    }

    public boolean hasRecordsToProcess() {
        return !provStateRecordsToProcess.isEmpty();
    }

    public ResourceQueryStatus getResourceQueryStatus() {
        return resourceQueryStatus;
    }

    /**
     * The checkpoint is the last record in slice order. For example, a page ending at internal id
     * 120 gives lastInternalId 120 with that record's desiredHashUpdateTime. Optional.of throws if
     * that time is null.
     */
    private ResourceQueryStatus computeResourceQueryStatus(List<ProvisioningState> recordsToProcess) {
        if (recordsToProcess.isEmpty()) {
            // An empty page yields a new ResourceQueryStatus with no fields set by this method.
            return new ResourceQueryStatus();
        }
        ProvisioningState lastRecordFetched = recordsToProcess.get(recordsToProcess.size() - 1);
        return new ResourceQueryStatus()
                .withLastInternalId(lastRecordFetched.getInternalId())
                .withLastModifiedTime(Optional.of(lastRecordFetched.getDesiredHashUpdateTime()));
    }
}
