/*
 * Seed-data runner that does nothing: run() returns an already completed void future, so callers
 * chaining on it continue at once.
 */
package com.vmware.vidm.federation;

import com.vmware.vidm.common.async.CompletableFutures;

import java.util.concurrent.CompletableFuture;

import org.springframework.stereotype.Component;

@Component
public class NoOpSeedDataChangeSetRunner implements SeedDataChangeSetRunner {

    @Override
    public CompletableFuture<Void> run() {
        return CompletableFutures.COMPLETED_VOID_FUTURE;
    }

}
