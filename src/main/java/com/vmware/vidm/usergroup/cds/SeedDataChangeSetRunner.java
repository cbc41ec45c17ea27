/*
 * Applies seed data asynchronously; the future completes when applying finishes or fails.
 */
package com.vmware.vidm.usergroup.cds;

import java.util.concurrent.CompletableFuture;

public interface SeedDataChangeSetRunner {
   CompletableFuture<Void> run();
}
