package com.vmware.vidm.federation;

import java.util.concurrent.CompletableFuture;

/**
 * To run a change set on Federation seed data
 */
public interface SeedDataChangeSetRunner {
    /**
     * Returns a future that completes when the change set run finishes.
     */
    CompletableFuture<Void> run();
}
