package com.vmware.vidm.usergroup.datastore;

import com.vmware.horizon.common.api.PagingInfo;
import com.vmware.vidm.usergroup.model.broker.connector.LdapSyncSchedule;

import java.time.LocalDateTime;
import java.util.List;
import java.util.Optional;
import java.util.concurrent.CompletableFuture;

public interface LdapSyncScheduleDataService {
    CompletableFuture<Optional<LdapSyncSchedule>> findSyncScheduleBySyncProfileId(Long syncProfileId);
    /**
     * Looks up by an int schedule id, whereas the method above uses the Long sync profile id.
     */
    CompletableFuture<Optional<LdapSyncSchedule>> findSyncScheduleById(int id);
    CompletableFuture<LdapSyncSchedule> save(LdapSyncSchedule syncSchedule);
    /**
     * now is passed in, so the caller sets the reference time used for the pending check.
     * pagingInfo selects the page of pending schedules, ordered by id.
     */
    CompletableFuture<List<LdapSyncSchedule>> getAllSchedulePendingSync(final LocalDateTime now, final PagingInfo pagingInfo);
}
