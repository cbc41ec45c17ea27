/*
 * Reads a JSON changeset file from the classpath on its own daemon thread pool and submits its
 * text to ConfigOperations.processChangeSet under the usergroup service name. Loading and applying
 * are chained in one future. A failure in either step ends it with a SeedDataApplyingException
 * whose cause is the cleansed exception.
 */
package com.vmware.vidm.usergroup.cds;

import com.google.common.annotations.VisibleForTesting;
import com.vmware.vidm.common.exception.util.ExceptionUtils;
import com.vmware.vidm.config.ConfigOperations;
import com.vmware.vidm.usergroup.cds.exceptions.SeedDataApplyingException;

import java.io.IOException;
import java.io.InputStream;
import java.nio.charset.StandardCharsets;
import java.util.Optional;
import java.util.concurrent.CompletableFuture;
import java.util.concurrent.CompletionException;
import java.util.concurrent.Executor;
import java.util.concurrent.Executors;

import org.apache.commons.io.IOUtils;
import org.apache.commons.lang3.concurrent.BasicThreadFactory;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Component;

@Component
public class SeedDataChangeSetRunnerImpl implements SeedDataChangeSetRunner {
   private static final Logger log = LoggerFactory.getLogger(SeedDataChangeSetRunnerImpl.class);

   private static final String SEED_DATA_CHANGESETS_FILE_NAME = "usergroup-seed-data-changesets.json";

   private ConfigOperations configOperations;
   private final String seedFileName;
   private final Executor seedExecutor;

   @Autowired
   public SeedDataChangeSetRunnerImpl(ConfigOperations configOperations) {
      // The default pool creates threads on demand, named "[SeedData-%d]" with a counter. They are
      // daemons, so they do not keep the JVM running, and their uncaught exceptions are logged.
      this(configOperations,
            SEED_DATA_CHANGESETS_FILE_NAME,
            Executors.newCachedThreadPool(new BasicThreadFactory.Builder()
                  .daemon(true)
                  .namingPattern("[SeedData-%d]")
                  .uncaughtExceptionHandler(SeedDataChangeSetRunnerImpl::uncaughtException)
                  .build()));
   }

   /**
    * Lets tests choose the resource name and the executor that loads it.
    */
   @VisibleForTesting
   SeedDataChangeSetRunnerImpl(ConfigOperations configOperations, String seedFileName, Executor seedExecutor) {
      this.configOperations = configOperations;
      this.seedFileName = seedFileName;
      this.seedExecutor = seedExecutor;
   }

   @Override
   public CompletableFuture<Void> run() {
      return CompletableFuture
            .supplyAsync(() -> loadSeedData(seedFileName), seedExecutor)
            .thenCompose(this::applySeedData)
            .exceptionally(ex -> {
               // Throwing inside exceptionally makes the returned future complete exceptionally
               // with this exception instead of the raw load or apply error.
               throw new SeedDataApplyingException(
                     "Failure from CDS applying seed data changeset",
                     ExceptionUtils.cleanseTop(ex));
            });
   }

   private CompletableFuture<Void> applySeedData(String seedDataChangeSets) {
      log.debug("Running change sets.");
      return configOperations.processChangeSet(com.vmware.vidm.usergroup.GlobalConstants.SERVICE_NAME, seedDataChangeSets)
            .thenAccept(appliedChangeSet -> log.debug("Finished applying the seed data"));
   }

   private String loadSeedData(String fileName) throws SeedDataApplyingException {
      log.info("Loading changes sets from {}.", fileName);
      // getResourceAsStream returns null for a missing resource, which is turned into an
      // IOException so the same catch handles it; try-with-resources closes the stream.
      try (InputStream stream = Optional.ofNullable(getClass().getClassLoader().getResourceAsStream(fileName))
            .orElseThrow(() -> new IOException("Could not find seed data file"))) {
         return IOUtils.toString(stream, StandardCharsets.UTF_8);
      } catch (IOException e) {
         // Wrapped as unchecked because the supplyAsync supplier cannot throw IOException.
         throw new CompletionException(e);
      }
   }

   static void uncaughtException(Thread t, Throwable e) {
      log.error("ALERT!! Thread {} threw an uncaught exception", t.getName(), e);
   }
}
