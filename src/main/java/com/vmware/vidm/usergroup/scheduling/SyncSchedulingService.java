/*
 * Runs due directory sync schedules on an executor. When scheduling is enabled, startSyncTasks
 * starts a SchedulingTask thread, which pages through schedules pending now and submits one
 * SyncTask per schedule. Each SyncTask reloads its schedule and skips it if its next sync time has
 * already moved into the future. Otherwise it starts the sync through DirectorySyncInitiator and,
 * only on success, stores a next sync time computed from the schedule definition. init creates the
 * executor, and it is replaced whenever its core pool size differs from the thread limit.
 */
package com.vmware.vidm.usergroup.scheduling;

import com.google.common.annotations.VisibleForTesting;
import com.vmware.horizon.common.api.PagingInfo;
import com.vmware.vidm.usergroup.configs.SchedulingConfiguration;
import com.vmware.vidm.usergroup.datastore.LdapSyncScheduleRdsDataService;
import com.vmware.vidm.usergroup.model.broker.connector.LdapSyncSchedule;
import com.vmware.vidm.usergroup.model.broker.connector.SyncSchedule;
import com.vmware.vidm.usergroup.util.DirSyncScheduleUtil;
import com.vmware.vidm.usergroup.util.JsonParser;

import jakarta.annotation.PostConstruct;

import java.time.LocalDateTime;
import java.time.ZoneId;
import java.util.Date;
import java.util.List;
import java.util.Objects;
import java.util.concurrent.TimeUnit;

import javax.annotation.Nonnull;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Service;

/**
 * This Service is scheduling the {@link LdapSyncSchedule }. In case it finds any schedule pending sync,
 * it creates a Task {@link SyncTask } and then uses the {@link DirectorySyncInitiator} to run sync for
 * that profile. Except in the case when it has been already scheduled and executed in the meantime.
 */
@Service
public class SyncSchedulingService {

  private static final Logger log = LoggerFactory.getLogger(SyncSchedulingService.class);

  private static final int DEFAULT_THREAD_COUNT = 1;

  /**
   * Size of the queue used to store the tasks to be executed.
   */
  private static final int DEFAULT_MAX_JOBS_SIZE = 50_000;

  @Autowired
  private LdapSyncScheduleRdsDataService ldapSyncScheduleRdsDataService;

  @Autowired
  private DirectorySyncInitiator directorySyncInitiator;

  @Autowired
  private SchedulingConfiguration schedulingConfiguration;

  /**
   * Volatile because the scheduling thread reads this field while init, a restart or the test
   * setter may replace it.
   */
  private volatile BlockingThreadPoolExecutor executorService;

  @PostConstruct
  public void init() {
    setExecutorService(new BlockingThreadPoolExecutor("sync-scheduling",
            getThreadLimit(),
            getMaxJobsSize(),
            0L,
            TimeUnit.SECONDS,
            null));
  }

  @VisibleForTesting
  public void setExecutorService(BlockingThreadPoolExecutor executorService) {
    this.executorService = executorService;
  }

  private int getMaxJobsSize() {
    return DEFAULT_MAX_JOBS_SIZE;
  }

  private int getThreadLimit() {
    return DEFAULT_THREAD_COUNT;
  }

  /**
   * Starts a thread that queues the pending sync tasks.
   */
  public void startSyncTasks() {
    log.debug("Start SyncTasks");
    if (schedulingConfiguration.isEnabled()) {
      int threadCount = getThreadLimit();
      // The thread limit is fixed at 1, so this restart happens only if the executor was built
      // with another core size, for example through setExecutorService.
      if (executorService.getCorePoolSize() != threadCount) {
        restartExecutorService();
      }
      // Spawn a separate thread due to blocking executorService
      new Thread(new SchedulingTask()).start();
    }
  }

  private void restartExecutorService() {
    log.info("Restarting executor service");
    // The old executor is shut down before init assigns a fresh one; tasks already submitted to it
    // are not carried over.
    executorService.shutdown();
    init();
    log.info("Executor service started");
  }

  /**
   * Task that fetches all the pending sync profile and adds them to the thread executor
   */
  public class SchedulingTask implements Runnable {

    @Override
    public void run() {
      log.debug("Starting automatic sync scheduling task");
      PagingInfo pagingInfo = new PagingInfo(0, 50);
      List<LdapSyncSchedule> schedules;

      do {
        LocalDateTime now = new Date().toInstant().atZone(ZoneId.systemDefault()).toLocalDateTime();
        schedules = ldapSyncScheduleRdsDataService.getAllSchedulePendingSync(now, pagingInfo).join();
        log.info("Fetch schedules: {}", schedules.size());

        for (LdapSyncSchedule schedule : schedules) {
          // valueOf throws on a string that matches no constant. That ends this scheduling run and
          // leaves later schedules unqueued until the next job.
          final SyncProfileType syncProfileType = SyncProfileType.valueOf(schedule.getSyncProfileType());
          executorService.execute(
                  new SyncTask(schedule.getId(), syncProfileType, schedule.getIdSyncProfile()));
        }

        // The offset advances by the page size: 0, 50, 100 and so on. A page with fewer than 50
        // rows, including an empty one, ends the loop. A full page of exactly 50 always triggers
        // one more fetch.
        pagingInfo = new PagingInfo(pagingInfo.getStart() + pagingInfo.getSize(), pagingInfo.getSize());
      } while (schedules.size() == pagingInfo.getSize());

      log.debug("Finished automatic sync scheduling task");
    }
  }

  /**
   * Task that runs sync on a profile and updates the time for the next occurrence based on sync
   * schedule.
   */
  public class SyncTask implements Runnable {

    private final int scheduleId;

    private final SyncProfileType syncProfileType;

    private final Long syncProfileId;

    /**
     * Set only after runScheduledSync returns normally; it alone decides whether the finally block
     * advances the next sync time.
     */
    private boolean isExecutedSync;

    public SyncTask(final int scheduleId, @Nonnull final SyncProfileType syncProfileType,
            final Long syncProfileId) {
      this.scheduleId = scheduleId;
      this.syncProfileType = syncProfileType;
      this.syncProfileId = syncProfileId;
    }

    @Override
    public void run() {
      log.info("Starting {} sync for profile id {}", syncProfileType.name(), syncProfileId);

      // Reloaded by id so that a time advanced after queuing is seen. A missing row throws here,
      // outside the try, so nothing is logged or saved.
      final LdapSyncSchedule scheduleDb = ldapSyncScheduleRdsDataService.findSyncScheduleById(
              scheduleId).join().orElseThrow();

      try {
        // True when the next sync time is still in the future. The return below still passes
        // through finally, which then only logs.
        final boolean syncIsAlreadyExecuted =
                scheduleDb.getNextSyncTime() != null && new Date().before(
                        Date.from(scheduleDb.getNextSyncTime().atZone(ZoneId.systemDefault()).toInstant()));

        if (syncIsAlreadyExecuted) {
          return;
        }

        directorySyncInitiator.runScheduledSync(syncProfileId, scheduleDb);
        isExecutedSync = true;
      } catch (Exception e) {
        // On failure the flag stays false, so the stored next sync time is left unchanged; the
        // exception is not passed to the logger.
        log.error(
                "Failed to run sync for profile id: {}. Next sync will be attempted on next occurrence. ",
                syncProfileId);
      } finally {
        log.info("Current schedule: {}", scheduleDb.getNextSyncTime());
        if (isExecutedSync) {
          final SyncSchedule syncSchedule = JsonParser.parseMessageFromString(scheduleDb.getSyncSchedule(),
                  SyncSchedule.class);
          // Computed from the current clock and the parsed schedule definition, not from the
          // previous next sync time.
          final LocalDateTime nextSyncTime = DirSyncScheduleUtil.calculateNextSyncTime(
                  System.currentTimeMillis(), syncSchedule);
          log.info(
                  "Attempted scheduled sync for profile id: {}. Updating next sync time to : {}",
                  scheduleId, nextSyncTime);
          scheduleDb.setNextSyncTime(nextSyncTime);
          ldapSyncScheduleRdsDataService.save(scheduleDb);
          log.info("Updated schedule: {}", scheduleDb.getNextSyncTime());
        }
      }
    }

    /**
     * Equality ignores isExecutedSync: tasks with the same schedule id, profile type and profile
     * id are equal and share a hash code.
     */
    @Override
    public boolean equals(Object o) {
      if (this == o) {
        return true;
      }
      if (!(o instanceof SyncTask)) {
        return false;
      }
      SyncTask syncTask = (SyncTask) o;
      return scheduleId == syncTask.scheduleId && syncProfileType == syncTask.syncProfileType
              && Objects.equals(syncProfileId, syncTask.syncProfileId);
    }

    @Override
    public int hashCode() {
      return Objects.hash(scheduleId, syncProfileType, syncProfileId);
    }
  }
}
