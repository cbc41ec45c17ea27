/*
 * Loads the token seed change sets from a classpath resource on a background thread and hands the
 * text to ConfigOperations.processChangeSet under the token service name, retrying failed
 * applications. run starts the chain: loadSeedData reads the file asynchronously, then thenCompose
 * passes the text to the retrying apply step. The returned future therefore completes only after
 * the change sets are applied or every attempt has failed. The only retry state is the attempt
 * counter passed down each recursive call.
 */
package com.vmware.vidm.token.bootstrap;

import static com.vmware.vidm.token.constants.TokenServiceConstants.TOKEN_SERVICE;

import com.google.common.annotations.VisibleForTesting;
import com.vmware.vidm.common.exception.util.ExceptionUtils;
import com.vmware.vidm.config.ConfigOperations;
import com.vmware.vidm.token.exception.SeedDataApplyingException;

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
public class TokenSeedDataChangeSetRunner implements SeedDataChangeSetRunner {

    private static final Logger log = LoggerFactory.getLogger(TokenSeedDataChangeSetRunner.class);

    @VisibleForTesting
    static final String SEED_DATA_CHANGE_SETS_FILE_NAME = "token-seed-data-changesets.json";
    /**
     * Counts total attempts including the first, so 3 means one initial try and up to two retries.
     */
    private static final int MAX_RETRIES = 3;
    /**
     * Pause before each retry; if two attempts fail before the third succeeds, about 4000 ms is
     * spent sleeping.
     */
    private static final long RETRY_DELAY_MS = 2000; // 2 seconds

    private ConfigOperations configOperations;
    private final String seedFileName;
    private final Executor seedExecutor;

    /**
     * Uses one daemon thread, so loading seed data does not keep the JVM from exiting. Its threads
     * are named from the pattern and report uncaught exceptions through uncaughtException.
     */
    @Autowired
    public TokenSeedDataChangeSetRunner(ConfigOperations configOperations) {
        this(configOperations, SEED_DATA_CHANGE_SETS_FILE_NAME,
             Executors.newFixedThreadPool(1,
                                          new BasicThreadFactory.Builder().daemon(true)
                                                                          .namingPattern("[SeedData-%d]")
                                                                          .uncaughtExceptionHandler(
                                                                                      TokenSeedDataChangeSetRunner::uncaughtException)
                                                                          .build()));
    }

    @VisibleForTesting
    TokenSeedDataChangeSetRunner(ConfigOperations configOperations, String seedFileName, Executor seedExecutor) {
        this.configOperations = configOperations;
        this.seedFileName = seedFileName;
        this.seedExecutor = seedExecutor;
    }

    @Override
    public CompletableFuture<Void> run() {
        // The file read runs on seedExecutor rather than the common pool.
        return CompletableFuture.supplyAsync(() -> loadSeedData(seedFileName), seedExecutor)
                                .thenCompose(this::applySeedingDataWithRetry);
    }

    private CompletableFuture<Void> applySeedingDataWithRetry(String seedDataChangeSets) {
        return applySeedingDataWithRetry(seedDataChangeSets, 1);
    }

    /**
     * The attempt counter starts at 1. On failure the method sleeps and calls itself with attempt
     * + 1, blocking on join until the deeper attempts finish.
     */
    private CompletableFuture<Void> applySeedingDataWithRetry(String seedDataChangeSets, int attempt) {
        log.debug("Running change sets (attempt {}/{}).", attempt, MAX_RETRIES);
        return configOperations
                .processChangeSet(TOKEN_SERVICE, seedDataChangeSets)
                .thenAccept(appliedChangeSet -> 
                    log.info("Successfully applied token seed data on attempt {}", attempt)
                )
                .exceptionally(ex -> {
                    Throwable actualCause = ExceptionUtils.cleanse(ex);
                    if (attempt < MAX_RETRIES) {
                        log.warn("Failed to apply seed data on attempt {}/{}. Retrying in {}ms... Error: {}", 
                                attempt, MAX_RETRIES, RETRY_DELAY_MS, actualCause.getMessage());
                        // The sleep blocks the thread that completed the failed future. If it is
                        // interrupted, the flag is restored and the retry starts at once.
                        try {
                            Thread.sleep(RETRY_DELAY_MS);
                        } catch (InterruptedException e) {
                            Thread.currentThread().interrupt();
                        }
                        // A failure from a deeper attempt surfaces through join and is wrapped
                        // again here. After three failures, the last attempt's
                        // SeedDataApplyingException therefore sits inside the outer attempts'
                        // causes.
                        try {
                            applySeedingDataWithRetry(seedDataChangeSets, attempt + 1).join();
                            return null;
                        } catch (Exception retryEx) {
                            throw new SeedDataApplyingException("Failed to apply seed data", retryEx);
                        }
                    } else {
                        // Reached only on attempt 3; logs and fails with the cause returned by
                        // ExceptionUtils.cleanse.
                        log.error("Failed to apply seed data after {} attempts", MAX_RETRIES, actualCause);
                        throw new SeedDataApplyingException(
                                "Failed to apply the seed data after " + MAX_RETRIES + " attempts", actualCause);
                    }
                });
    }

    /**
     * Decodes the resource as UTF-8. Any exception while opening or reading it is rethrown as
     * SeedDataApplyingException naming the file, and try-with-resources closes the stream.
     */
    private String loadSeedData(String fileName) {
        log.info("Loading changes sets from {}.", fileName);
        try (InputStream stream = this.getClass().getClassLoader().getResourceAsStream(fileName)) {
            return IOUtils.toString(stream, StandardCharsets.UTF_8);
        } catch (Exception e) {
            throw new SeedDataApplyingException("Failed to load seed data from " + fileName, e);
        }
    }
    
    /**
     * Package-private and static so the constructor can pass it as the thread factory's uncaught
     * exception handler; it only logs.
     */
    static void uncaughtException(Thread t, Throwable e) {
        log.error("ALERT!! Thread {} threw an uncaught exception", t.getName(), e);
    }
}
