/*
 * Applies the bundled seed-data change sets for the access-control service. run reads a classpath
 * JSON resource on a dedicated daemon thread pool, then hands its text to ConfigOperations under
 * the "acs" name and completes when that call does. A missing or unreadable resource, or a failed
 * apply, ends the returned future exceptionally with SeedDataApplyingException.
 */
package com.vmware.vidm.accesscontrol.bootstrap;

import com.google.common.annotations.VisibleForTesting;
import com.vmware.vidm.accesscontrol.exceptions.SeedDataApplyingException;
import com.vmware.vidm.common.exception.util.ExceptionUtils;
import com.vmware.vidm.config.ConfigOperations;

import java.io.InputStream;
import java.nio.charset.StandardCharsets;
import java.util.concurrent.CompletableFuture;
import java.util.concurrent.Executor;
import java.util.concurrent.Executors;

import org.apache.commons.io.IOUtils;
import org.apache.commons.lang3.concurrent.BasicThreadFactory;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Component;

@Component
public class CloudSeedDataChangeSetRunner implements SeedDataChangeSetRunner {

    private static final Logger log = LoggerFactory.getLogger(CloudSeedDataChangeSetRunner.class);
    private static final String SEED_DATA_CHANGESETS_FILE_NAME = "seed-data-changesets.json";
    private ConfigOperations configOperations;
    private final String seedFileName;
    private final Executor seedExecutor;

    @Autowired
    public CloudSeedDataChangeSetRunner(final ConfigOperations configOperations) {
        // The cached pool adds threads as needed, and because they are daemon threads they will
        // not keep the JVM alive on shutdown.
        this(configOperations,
                CloudSeedDataChangeSetRunner.SEED_DATA_CHANGESETS_FILE_NAME,
                Executors.newCachedThreadPool(new BasicThreadFactory.Builder()
                        .daemon(true)
                        .namingPattern("[SeedData-%d]")
                        .uncaughtExceptionHandler(CloudSeedDataChangeSetRunner::uncaughtException)
                        .build())
        );
    }

    /**
     * Lets tests supply a different resource name and executor.
     */
    @VisibleForTesting
    CloudSeedDataChangeSetRunner(final ConfigOperations configOperations, final String seedFileName, final Executor seedExecutor) {
        this.configOperations = configOperations;
        this.seedFileName = seedFileName;
        this.seedExecutor = seedExecutor;
    }

    @Override
    public CompletableFuture<Void> run() {
        // File reading runs on seedExecutor, not on the caller's thread; thenCompose then waits
        // for the apply future instead of nesting it.
        return CompletableFuture.supplyAsync(() -> loadSeedData(this.seedFileName), seedExecutor)
                .thenCompose(this::applySeedingData);
    }

    private CompletableFuture<Void> applySeedingData(final String seedDataChangeSets) {
        log.debug("Running change sets.");
        return configOperations.processChangeSet("acs", seedDataChangeSets)
                .thenAccept(appliedChangeSet -> log.debug("Finished applying the seed data"))
                .exceptionally(ex -> {
                    final Throwable actualCause = ExceptionUtils.cleanse(ex);
                    log.error("Could not apply the change set ", actualCause);
                    throw new SeedDataApplyingException("Failed to apply the seed data", actualCause);
                });
    }

    private String loadSeedData(final String fileName) {
        log.info("Loading changes sets from {}.", fileName);
        // getResourceAsStream returns null when the file is absent; IOUtils.toString then throws,
        // and the catch turns that into a SeedDataApplyingException that names the file.
        try (InputStream stream = getClass().getClassLoader().getResourceAsStream(fileName)) {
            return IOUtils.toString(stream, StandardCharsets.UTF_8);
        } catch (final Exception e) {
            throw new SeedDataApplyingException("Failed to load seed data from " + fileName, e);
        }
    }

    /**
     * Only logs; exceptions from tasks given to supplyAsync are captured by their future, so this
     * sees only failures that escape it.
     */
    static void uncaughtException(final Thread t, final Throwable e) {
        log.error("ALERT!! Thread {} threw an uncaught exception", t.getName(), e);
    }
}
