package com.vmware.vidm.accesscontrol.bootstrap;

import java.util.concurrent.CompletableFuture;

/**
 * Contract for applying seed data asynchronously, returning a completion future.
 */
public interface SeedDataChangeSetRunner {

    CompletableFuture<Void> run();
}
