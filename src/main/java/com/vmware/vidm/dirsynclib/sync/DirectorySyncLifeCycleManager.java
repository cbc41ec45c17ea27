/*
 * Tracks in memory, per directory ID, whether a sync is in progress. startSync records INPROGRESS,
 * endSync removes the entry, and an ID with no entry reads as COMPLETED. Every method is
 * synchronized on the instance, so the two map reads in isSyncRunning see the same entry.
 */
package com.vmware.vidm.dirsynclib.sync;

import com.vmware.vidm.dirsynclib.model.OperationStatus;
import com.vmware.vidm.dirsynclib.model.sync.SyncStatus;

import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;

import org.springframework.stereotype.Component;

@Component
public class DirectorySyncLifeCycleManager {

    private ConcurrentHashMap<UUID, SyncStatus> directorySyncStatus = new ConcurrentHashMap<>();

    public synchronized void startSync(UUID directoryId) {
        directorySyncStatus.put(directoryId, new SyncStatus(directoryId, OperationStatus.INPROGRESS));
    }

    public synchronized boolean isSyncRunning(UUID directoryId) {
        return directorySyncStatus.get(directoryId) != null &&
                directorySyncStatus.get(directoryId).getStatus() == OperationStatus.INPROGRESS;
    }

    public synchronized SyncStatus getSyncStatus(UUID directoryId) {
        // Unknown IDs get a fresh COMPLETED status that is not stored in the map.
        return directorySyncStatus.getOrDefault(directoryId, new SyncStatus(directoryId, OperationStatus.COMPLETED));
    }

    public synchronized void endSync(UUID directoryId) {
        directorySyncStatus.remove(directoryId);
    }
}
