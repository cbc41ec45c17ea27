/*
 * Supplies reminder settings for one use case, the user group sync client. The constructor builds
 * one RemindersConfig from the injected scan frequency, record TTL, page limit and disabled flag,
 * plus a fixed sending cadence. getRemindersConfig returns that same instance for every matching
 * request and a failed future for any other use case.
 */
package com.vmware.vidm.usergroup;

import com.vmware.vidm.common.async.CompletableFutures;
import com.vmware.vidm.common.reminders.RemindersConfig;
import com.vmware.vidm.common.reminders.provider.RemindersConfigProvider;

import java.time.Duration;
import java.util.Arrays;
import java.util.List;
import java.util.concurrent.CompletableFuture;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class UsergroupRemindersConfigProvider implements RemindersConfigProvider {
    private static final Logger log = LoggerFactory.getLogger(UsergroupRemindersConfigProvider.class);

    /**
     * Offsets in descending order: entries at 30 and 23 days, daily steps from 14 days down to 1
     * day, then three negative offsets of 5 minutes, 7 days and 14 days. Arrays.asList gives a
     * fixed-size list, so nothing can be added to it or removed from it.
     */
    private static final List<Duration> SYNC_CLIENT_REMINDER_SENDING_CADENCE = Arrays
            .asList(Duration.ofDays(30), Duration.ofDays(23), Duration.ofDays(14),
                    Duration.ofDays(13), Duration.ofDays(12),
                    Duration.ofDays(11), Duration.ofDays(10),
                    Duration.ofDays(9), Duration.ofDays(8), Duration.ofDays(7),
                    Duration.ofDays(6), Duration.ofDays(5),
                    Duration.ofDays(4), Duration.ofDays(3), Duration.ofDays(2),
                    Duration.ofDays(1), Duration.ofMinutes(-5), Duration.ofDays(-7),
                    Duration.ofDays(-14));

    private RemindersConfig syncClientNotificationConfig;

    public UsergroupRemindersConfigProvider(final Duration remindersScanFrequency,
                                            final Duration recordTtl,
                                            final int pageLimit,
                                            final boolean syncClientReminderTaskDisabled) {
        log.info("Initializing sync client reminders config with scan frequency {}, record ttl {}, page limit {} ",
                remindersScanFrequency, recordTtl, pageLimit);
        this.syncClientNotificationConfig = new RemindersConfig(remindersScanFrequency,
                SYNC_CLIENT_REMINDER_SENDING_CADENCE, recordTtl, pageLimit, syncClientReminderTaskDisabled);
    }

    @Override
    public CompletableFuture<RemindersConfig> getRemindersConfig(final String useCase) {
        // Calling equals on the literal means a null use case falls into the failure branch
        // instead of throwing.
        if ("usergroup-sync-client".equals(useCase)) {
            return CompletableFuture.completedFuture(this.syncClientNotificationConfig);
        } else {
            // The failure travels inside the returned future, so callers see it when they join or
            // compose the future, not as an exception from this call.
            return CompletableFutures
                    .failed(new UnsupportedOperationException("Usecase is not supported"));
        }
    }
}
