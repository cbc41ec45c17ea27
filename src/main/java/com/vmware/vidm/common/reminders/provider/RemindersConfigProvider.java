package com.vmware.vidm.common.reminders.provider;

import com.vmware.vidm.common.reminders.RemindersConfig;

import jakarta.validation.constraints.NotNull;

import java.util.concurrent.CompletableFuture;

/**
 * Interface for reminders config provider.
 */
public interface RemindersConfigProvider {

    /**
     * Method to get reminder configuration for a tenant
     *
     * @param tenant tenant
     */
    @NotNull
    CompletableFuture<RemindersConfig> getRemindersConfig(final String tenant);
}
