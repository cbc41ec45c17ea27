/*
 * Checks background work of the running server taken from TestServer.context(): a Quartz clean-up
 * job on the async-tasks scheduler, the Quartz JobFactory bean, user-delete events that end as
 * revocation tombstones, the api.endpoint setting, and a seeded global configuration value. The
 * database tests read and write rows directly through the "dataSource" bean, using the JDBC
 * helpers at the end of the class. The asynchronous checks poll those rows against a wall-clock
 * deadline instead of waiting on the jobs themselves. Rows a test inserts are deleted again in a
 * finally block.
 */
package com.vmware.vidm.usergroup;

import static org.testng.Assert.assertEquals;
import static org.testng.Assert.assertTrue;

import com.vmware.vidm.accesscontrol.TestServer;
import com.vmware.vidm.usergroup.configs.AsyncTaskProperties;
import com.vmware.vidm.usergroup.service.events.EventAction;
import com.vmware.vidm.usergroup.service.events.EventEntityType;
import com.vmware.vidm.usergroup.service.events.EventPublishingService;
import com.vmware.vidm.usergroup.scheduling.BrokerDirectorySwitchProvisioningTask;

import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.Timestamp;
import java.time.LocalDateTime;
import java.util.Date;
import java.util.UUID;
import java.util.concurrent.ThreadLocalRandom;

import javax.sql.DataSource;

import org.quartz.Job;
import org.quartz.JobBuilder;
import org.quartz.JobDetail;
import org.quartz.JobKey;
import org.quartz.Scheduler;
import org.quartz.TriggerBuilder;
import org.quartz.spi.JobFactory;
import org.quartz.spi.OperableTrigger;
import org.quartz.spi.TriggerFiredBundle;
import org.springframework.context.ConfigurableApplicationContext;
import org.testng.annotations.Test;

/**
 * Background jobs of the server: the usergroup Quartz schedulers (on by default) and the gateway settings the
 * start-up seed runners and listeners rest on.
 */
public class BackgroundJobsTest {

    /** Clean-up: a run started on the async-tasks scheduler removes tasks older than the maximum age only. */
    @Test
    public void cleanupJobRemovesOnlyOldAsyncTasks() throws Exception {
        ConfigurableApplicationContext context = TestServer.context();
        DataSource dataSource = context.getBean("dataSource", DataSource.class);
        // Each run picks a random negative internal id between -1 and -(Integer.MAX_VALUE - 1), so
        // reruns work on new rows.
        int oldId = -ThreadLocalRandom.current().nextInt(1, Integer.MAX_VALUE);
        // The fresh row takes the id one below the old row's, so the two ids always differ; for
        // example, old -5 gives fresh -6.
        int freshId = oldId == Integer.MIN_VALUE + 1 ? oldId + 1 : oldId - 1;
        // Sixty days back is expected to be past the job's maximum age, while the fresh row below
        // is stamped now; insertTask sets both the created and last-modified dates to this value.
        insertTask(dataSource, oldId, LocalDateTime.now().minusDays(60));
        insertTask(dataSource, freshId, LocalDateTime.now());
        try {
            Scheduler scheduler = context.getBean(AsyncTaskProperties.ASYNC_TASKS_SCHEDULER, Scheduler.class);
            // triggerJob fires the job once, straight away and outside its schedule; the name and
            // group must match how the job is registered on this scheduler.
            scheduler.triggerJob(new JobKey("cleanup-old-async-tasks", "cleanup"));
            // The test polls every 200 ms for at most 30 s and stops as soon as the old row is
            // gone, so the assertions run either on the settled state or after the deadline.
            long deadline = System.currentTimeMillis() + 30_000;
            while (taskExists(dataSource, oldId) && System.currentTimeMillis() < deadline) {
                Thread.sleep(200);
            }
            assertEquals(taskExists(dataSource, oldId), false, "a task older than the maximum age is deleted");
            // This is checked after the old row has disappeared, so a clean-up that deleted every
            // task would fail here.
            assertEquals(taskExists(dataSource, freshId), true, "a recent task stays");
        } finally {
            // Deleting an id the job already removed changes nothing; these deletes stop a failed
            // run from leaving its rows behind.
            deleteTask(dataSource, oldId);
            deleteTask(dataSource, freshId);
        }
    }

    /** The Quartz job factory builds jobs whose dependencies come through an @Autowired constructor. */
    @Test
    public void jobFactoryBuildsConstructorInjectedJobs() throws Exception {
        ConfigurableApplicationContext context = TestServer.context();
        // The job detail gets a random name in group "test", so repeated runs never build the same
        // identity.
        JobDetail detail = JobBuilder.newJob(BrokerDirectorySwitchProvisioningTask.class)
                .withIdentity("switch-provisioning-" + UUID.randomUUID(), "test").build();
        OperableTrigger trigger = (OperableTrigger) TriggerBuilder.newTrigger().forJob(detail).startNow().build();
        // Only the job detail and the trigger are filled in; the calendar and the previous and
        // next fire times are null, and both fire times are set to now.
        TriggerFiredBundle bundle = new TriggerFiredBundle(detail, trigger, null, false, new Date(), new Date(), null, null);
        Scheduler scheduler = context.getBean(AsyncTaskProperties.ASYNC_TASKS_SCHEDULER, Scheduler.class);
        // The factory is called directly, not through a scheduled run, so this checks only that it
        // can build the job with its constructor dependencies.
        Job job = context.getBean(JobFactory.class).newJob(bundle, scheduler);
        assertTrue(job instanceof BrokerDirectorySwitchProvisioningTask);
    }

    /**
     * A user-delete event that usergroup publishes reaches the token service's listener (it
     * subscribes a while after start, beside acs's listener of the same topic; the event is sent again until it
     * does), which records a revocation tombstone for each user of the event.
     */
    @Test
    public void userDeleteEventReachesTokenRevocation() throws Exception {
        ConfigurableApplicationContext context = TestServer.context();
        // A random tenant name such as BGJOBS4711 keeps this run's tombstones apart from those of
        // earlier runs.
        String tenant = "BGJOBS" + ThreadLocalRandom.current().nextInt(1_000_000);
        UUID first = UUID.randomUUID();
        UUID second = UUID.randomUUID();
        DataSource dataSource = context.getBean("dataSource", DataSource.class);
        // The loop gives the listener up to two minutes to subscribe and write both tombstones.
        long deadline = System.currentTimeMillis() + 120_000;
        while ((!tombstoneExists(dataSource, tenant, first) || !tombstoneExists(dataSource, tenant, second))
                && System.currentTimeMillis() < deadline) {
            // Every pass publishes the same two users again; get() blocks until the publish
            // completes, and then the loop sleeps 3 s, so at most about forty rounds fit before
            // the deadline.
            context.getBean(EventPublishingService.class).publishBulkEventForUserGroup(tenant, EventEntityType.USER,
                    java.util.List.of(first, second), EventAction.DELETE).get();
            Thread.sleep(3_000);
        }
        assertTrue(tombstoneExists(dataSource, tenant, first) && tombstoneExists(dataSource, tenant, second),
                "each user of the event gets a revocation tombstone");
    }

    /** At start and in every gateway call: a setting given on the command line wins over application.properties. */
    @Test
    public void gatewayEndpointFollowsCommandLine() throws Exception {
        ConfigurableApplicationContext context = TestServer.context();
        org.apache.commons.configuration2.Configuration configuration =
                context.getBean(org.apache.commons.configuration2.Configuration.class);
        // The configuration bean must hold the base URL the test server was started with.
        assertEquals(configuration.getString("api.endpoint"), TestServer.baseUrl());
    }

    /** At start the verticle applies the usergroup seed change set; usergroup reads the item it sets. */
    @Test
    public void startAppliesTheUsergroupSeedChangeSet() throws Exception {
        com.vmware.vidm.usergroup.cds.GlobalConfigService globalConfig =
                TestServer.context().getBean(com.vmware.vidm.usergroup.cds.GlobalConfigService.class);
        // The future is given 10 s; Optional.of(false) requires the value to be present and false,
        // not missing.
        assertEquals(globalConfig.isAuditCrudEnabled().get(10, java.util.concurrent.TimeUnit.SECONDS),
                java.util.Optional.of(false));
    }

    /**
     * Inserts a finished DELETE_DIRECTORY task with failure count 0 and a random task id; both
     * dates get the given time.
     */
    private static void insertTask(DataSource dataSource, int id, LocalDateTime lastModified) throws Exception {
        try (Connection connection = dataSource.getConnection();
             PreparedStatement statement = connection.prepareStatement(
                     "insert into saas.\"UGS_AsyncTasks\" (\"internalId\", \"createdDate\", \"failureCount\", \"lastModifiedDate\","
                             + " \"status\", \"taskId\", \"tenantId\", \"type\") values (?, ?, 0, ?, 'COMPLETED_SUCCESS', ?, ?, 'DELETE_DIRECTORY')")) {
            statement.setInt(1, id);
            statement.setTimestamp(2, Timestamp.valueOf(lastModified));
            statement.setTimestamp(3, Timestamp.valueOf(lastModified));
            statement.setString(4, UUID.randomUUID().toString());
            // The tenant id is built from the absolute id; for example, -5 gives "bgjobs5".
            statement.setString(5, "bgjobs" + Math.abs(id));
            statement.executeUpdate();
        }
    }

    private static boolean taskExists(DataSource dataSource, int id) throws Exception {
        try (Connection connection = dataSource.getConnection();
             PreparedStatement statement = connection.prepareStatement(
                     "select 1 from saas.\"UGS_AsyncTasks\" where \"internalId\" = ?")) {
            statement.setInt(1, id);
            try (ResultSet resultSet = statement.executeQuery()) {
                // True when the query returns at least one row for the id.
                return resultSet.next();
            }
        }
    }

    private static boolean tombstoneExists(DataSource dataSource, String tenant, UUID userId) throws Exception {
        try (Connection connection = dataSource.getConnection();
             PreparedStatement statement = connection.prepareStatement(
                     "select 1 from saas.\"TOKEN_Revocation_Tombstone\" where \"tenantId\" in (?, ?) and \"userId\" = ?")) {
            statement.setString(1, tenant);
            // The tenant is matched as given and in lower case, so a tombstone stored in either
            // form counts; for example, BGJOBS42 or bgjobs42.
            statement.setString(2, tenant.toLowerCase());
            statement.setString(3, userId.toString());
            try (ResultSet resultSet = statement.executeQuery()) {
                return resultSet.next();
            }
        }
    }

    /**
     * Removes the task row; an id with no row leaves the table unchanged.
     */
    private static void deleteTask(DataSource dataSource, int id) throws Exception {
        try (Connection connection = dataSource.getConnection();
             PreparedStatement statement = connection.prepareStatement(
                     "delete from saas.\"UGS_AsyncTasks\" where \"internalId\" = ?")) {
            statement.setInt(1, id);
            statement.executeUpdate();
        }
    }
}
