/*
 * Holds the read-only flag and reason in memory, loaded from the data service on a fixed schedule
 * and also on the first query. Both fields are volatile, so the scheduler and request threads see
 * each other's writes. The setters let the business service push changes without waiting for the
 * next refresh.
 */
package com.vmware.vidm.accesscontrol;

import com.vmware.vidm.accesscontrol.model.ReadOnlyInfo;
import com.vmware.vidm.accesscontrol.model.ReadOnlyReason;
import com.vmware.vidm.accesscontrol.model.ReadOnlyStatus;

import java.util.concurrent.CompletableFuture;

import org.springframework.scheduling.annotation.Scheduled;
import org.springframework.stereotype.Service;

/**
 * In-memory cache storing readonly info for faster access.
 */
@Service
public class ReadOnlyInfoCache {

    /**
     * Null means not yet loaded, which is how isReadOnly() knows to run a synchronous first load.
     */
    private volatile Boolean isReadOnly = null;
    private volatile ReadOnlyReason reason = null;
    private final ReadOnlyInfoDataService readOnlyInfoDataService;

    public ReadOnlyInfoCache(ReadOnlyInfoDataService readOnlyInfoDataService) {
        this.readOnlyInfoDataService = readOnlyInfoDataService;
    }

    /**
     * The refresh interval is read from configuration and defaults to 60000 ms.
     */
    @Scheduled(fixedRateString = "${accesscontrol.readonly.status.cache.refresh.interval.ms:60000}")
    public void refreshReadOnlyStatusPeriodically() {
        loadReadOnlyInfo();
    }

    /**
     * Blocks with join until the stored record is read. A missing record, or any status other than
     * ON, sets the flag to false. The reason is replaced only when the status is ON, so after
     * read-only is turned off it keeps its previous value.
     */
    private void loadReadOnlyInfo() {
        this.getReadOnlyInfo().thenAccept(readOnlyInfo -> {
            if (readOnlyInfo != null && ReadOnlyStatus.ON.equals(readOnlyInfo.getStatus())) {
                this.isReadOnly = Boolean.TRUE;
                this.reason = readOnlyInfo.getReason();
            } else {
                this.isReadOnly = Boolean.FALSE;
            }
        }).join();
    }

    public ReadOnlyReason getReadOnlyReason() {
        return reason;
    }

    public void setReadOnlyReason(final ReadOnlyReason reason) {
        this.reason = reason;
    }

    /**
     * A call made before any scheduled refresh loads the record on the calling thread and waits
     * for it.
     */
    public boolean isReadOnly() {
        if (this.isReadOnly == null) {
            loadReadOnlyInfo();
        }
        return this.isReadOnly;
    }

    public void setReadOnly(final Boolean readOnly) {
        this.isReadOnly = readOnly;
    }

    public CompletableFuture<ReadOnlyInfo> getReadOnlyInfo() {
        return readOnlyInfoDataService.getReadOnlyInfo().thenApply(readOnlyInfoOptional -> readOnlyInfoOptional.orElse(null));
    }
}
