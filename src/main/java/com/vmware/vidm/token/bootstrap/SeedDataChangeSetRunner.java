/*
 * Starts applying seed data and returns a future that completes when it is done.
 */
package com.vmware.vidm.token.bootstrap;

import java.util.concurrent.CompletableFuture;

public interface SeedDataChangeSetRunner {

    CompletableFuture<Void> run();
}
