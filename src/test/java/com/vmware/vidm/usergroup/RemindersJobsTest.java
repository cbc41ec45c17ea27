/*
 * Runs the reminders library against a local DynamoDB HTTP endpoint inside a separate Spring
 * context, reusing the started server's lock service and metrics publisher. Each test creates the
 * two tables named with the `usergroup` prefix, then registers the beans the library needs and
 * refreshes the context. It creates reminder events and then polls until the background job has
 * handed them to `Sender`. `Sender` records every event it receives in the static `SENT` list and
 * answers with a result the library stores. The tests then check both `SENT` and the stored
 * reminders.
 */
package com.vmware.vidm.usergroup;

import static org.testng.Assert.assertEquals;
import static org.testng.Assert.assertTrue;

import com.amazonaws.auth.AWSStaticCredentialsProvider;
import com.amazonaws.auth.BasicAWSCredentials;
import com.amazonaws.client.builder.AwsClientBuilder.EndpointConfiguration;
import com.amazonaws.services.dynamodbv2.AmazonDynamoDB;
import com.amazonaws.services.dynamodbv2.AmazonDynamoDBClientBuilder;
import com.sun.net.httpserver.HttpServer;
import com.vmware.vidm.accesscontrol.TestServer;
import com.vmware.vidm.common.locking.DistributedLockService;
import com.vmware.vidm.common.metrics.publisher.MetricsPublisher;
import com.vmware.vidm.common.persistence.datastore.dynamodb.schema.CommandLineTool;
import com.vmware.vidm.common.reminders.ProcessedReminderEvent;
import com.vmware.vidm.common.reminders.ReminderDataService;
import com.vmware.vidm.common.reminders.ReminderEvent;
import com.vmware.vidm.common.reminders.ReminderEventKey;
import com.vmware.vidm.common.reminders.ReminderEventProcessor;
import com.vmware.vidm.common.reminders.ReminderJobDataService;
import com.vmware.vidm.common.reminders.ReminderService;
import com.vmware.vidm.common.reminders.config.EnableReminders;
import com.vmware.vidm.common.reminders.provider.RemindersConfigProvider;

import java.nio.file.Files;
import java.nio.file.Path;
import java.time.Duration;
import java.time.LocalDateTime;
import java.time.ZoneOffset;
import java.util.List;
import java.util.Map;
import java.util.concurrent.CompletableFuture;
import java.util.concurrent.CopyOnWriteArrayList;

import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.context.ConfigurableApplicationContext;
import org.springframework.context.annotation.AnnotationConfigApplicationContext;
import org.springframework.core.env.MapPropertySource;
import org.testng.annotations.Test;

/**
 * Reminders (com.vmware.vidm.common.reminders with its DynamoDB data services) against the DynamoDB stand-in, joined as a host
 * program joins them: @EnableReminders with a processor for the server's "usergroup-sync-client" use case and its
 * UsergroupRemindersConfigProvider, the lock service and metrics publisher of the started server. Reminders are
 * created as SyncClientConfigurationServiceImpl creates them (ReminderService, due at the token expiry); the publisher
 * task hands each to the processor once, at its 1-day cadence, and stores the result; a failed one is retried by the next run.
 */
public class RemindersJobsTest {

    private static final String USE_CASE = "usergroup-sync-client";
    /**
     * Static because Spring creates the `Sender` in each host context; copy-on-write because the
     * background job appends while the test thread reads.
     */
    private static final List<ReminderEvent> SENT = new CopyOnWriteArrayList<>();

    /** Not a @Configuration: the server scans this package and must not pick the host up. */
    @EnableReminders(@EnableReminders.Reminder(usecase = USE_CASE, handler = Sender.class))
    static class Host {
    }

    /** The host's processor: sends (records) each due reminder and answers it as processed; client-2 fails once. */
    static class Sender implements ReminderEventProcessor {
        /**
         * Used only to build the error value for the failed answer.
         */
        @Autowired
        private ReminderService reminders;
        /**
         * Per `Sender` instance, so each host context's `Sender` fails client-2 exactly once.
         */
        private boolean failed;

        @Override
        public CompletableFuture<List<ProcessedReminderEvent>> processReminders(Duration cadence, List<ReminderEvent> events) {
            // Events are recorded before they are answered, so a failed client-2 is counted too,
            // and its retry appears as a second entry.
            SENT.addAll(events);
            LocalDateTime now = LocalDateTime.now(ZoneOffset.UTC);
            // The assignment inside the condition flips `failed` only on client-2's first pass.
            // Example: the first batch [client-1, client-2] yields a success for client-1 and a
            // 503 failure for client-2. The next pass over failed reminders yields a success for
            // client-2. A success stores "sent at cadence " plus `Duration.toString()`, so a 1-day
            // cadence stores "PT24H".
            return CompletableFuture.completedFuture(events.stream().map(event -> "client-2".equals(event.getReminderId())
                    && !failed && (failed = true) ? ProcessedReminderEvent.failedProcessedEvent(ReminderEventKey.fromReminderEvent(event),
                            now, reminders.aReminderEventError().withHttpStatusCode(503).withKey("mail.unavailable"))
                    : ProcessedReminderEvent.successfulProcessedEvent(ReminderEventKey.fromReminderEvent(event), now,
                            "sent at cadence " + cadence)).toList());
        }

        @Override
        public String getUseCase() {
            return USE_CASE;
        }
    }

    @Test
    public void remindersFireOnceAtTheirCadence() throws Exception {
        // Port 0 lets the OS pick a free port, which is read back from the server address.
        HttpServer dynamoDb = stubs.dynamodb.DynamoDbStub.start(0);
        // Closing the host context in try-with-resources stops its background job before the
        // DynamoDB server is stopped in `finally`.
        try (AnnotationConfigApplicationContext host = new AnnotationConfigApplicationContext()) {
            String endpoint = "http://127.0.0.1:" + dynamoDb.getAddress().getPort();
            // the tables the data services name (prefix reminders.service.prefix), made by the schema tool
            Path config = Files.createTempDirectory("reminders-schema");
            // A local-secondary-index template whose two `%s` slots take the index name and its
            // range attribute.
            String index = "{\"IndexName\":\"%s\",\"KeySchema\":[{\"AttributeName\":\"usc\",\"KeyType\":\"HASH\"},"
                    + "{\"AttributeName\":\"%s\",\"KeyType\":\"RANGE\"}],\"Projection\":{\"ProjectionType\":\"ALL\"}}";
            // Table names carry the `usergroup` prefix that `reminders.service.prefix` sets below,
            // so the data services find them.
            Files.writeString(config.resolve("tables.json"), "[{\"@class\":\"com.amazonaws.services.dynamodbv2.model.CreateTableRequest\","
                    + "\"TableName\":\"usergroup_ReminderEvents\",\"KeySchema\":[{\"AttributeName\":\"usc\",\"KeyType\":\"HASH\"},"
                    + "{\"AttributeName\":\"rId\",\"KeyType\":\"RANGE\"}],\"AttributeDefinitions\":[{\"AttributeName\":\"usc\","
                    + "\"AttributeType\":\"S\"},{\"AttributeName\":\"rId\",\"AttributeType\":\"S\"},{\"AttributeName\":\"dd\","
                    + "\"AttributeType\":\"N\"},{\"AttributeName\":\"lf\",\"AttributeType\":\"N\"}],\"LocalSecondaryIndexes\":["
                    + String.format(index, "UseCaseAndDueDate", "dd") + "," + String.format(index, "UseCaseAndLastFailure", "lf")
                    + "]},{\"@class\":\"com.amazonaws.services.dynamodbv2.model.CreateTableRequest\",\"TableName\":"
                    + "\"usergroup_Reminders_Job\",\"KeySchema\":[{\"AttributeName\":\"usc\",\"KeyType\":\"HASH\"}],"
                    + "\"AttributeDefinitions\":[{\"AttributeName\":\"usc\",\"AttributeType\":\"S\"}]}]");
            // The schema tool builds its own DynamoDB client, which can take credentials from
            // these AWS SDK system properties.
            System.setProperty("aws.accessKeyId", "local");
            System.setProperty("aws.secretKey", "local");
            // Tables must exist before `refresh()` starts the background job.
            CommandLineTool.main(new String[] {"-E", endpoint, "-C", config.toString()});

            // the server's lock service and metrics publisher (not as parent context: its events would reach the server)
            ConfigurableApplicationContext server = TestServer.context();
            // Supplier registrations fetch the server's beans only when the host needs them.
            host.registerBean(DistributedLockService.class, () -> server.getBean(DistributedLockService.class));
            host.registerBean(MetricsPublisher.class, () -> server.getBean(MetricsPublisher.class));
            // `addFirst` gives these properties precedence over any other source. The 1-second
            // initial delay starts the job soon after refresh.
            host.getEnvironment().getPropertySources().addFirst(new MapPropertySource("reminders", Map.of(
                    "reminders.global.disable", "false", "reminders.datastore", "dynamodb",
                    "reminders.service.prefix", "usergroup", "reminder.background.job.initialDelayDuration", "PT1S")));
            // A region is required alongside an explicit endpoint.
            host.registerBean("dynamoDbClient", AmazonDynamoDB.class, () -> AmazonDynamoDBClientBuilder.standard()
                    .withEndpointConfiguration(new EndpointConfiguration(endpoint, "us-east-1"))
                    .withCredentials(new AWSStaticCredentialsProvider(new BasicAWSCredentials("local", "local"))).build());
            // Compared with the second test's 5-second, one-a-page setup, this scans every second,
            // ten reminders a page.
            host.registerBean("remindersConfigProvider", RemindersConfigProvider.class,
                    () -> new UsergroupRemindersConfigProvider(Duration.ofSeconds(1), Duration.ofDays(30), 10, false));
            host.registerBean(Sender.class);
            host.register(Host.class);
            // Must come after every registration. It starts the reminders infrastructure,
            // including the background job.
            host.refresh();

            // two sync clients whose tokens expire in a day and some seconds, and one whose reminder is deleted again
            ReminderService reminders = host.getBean(ReminderService.class);
            // With a 1-day cadence, the point a day before this expiry is about 6 s from now. The
            // reminders fall due shortly after refresh.
            LocalDateTime expiry = LocalDateTime.now(ZoneOffset.UTC).plusDays(1).plusSeconds(6);
            for (String client : new String[] {"client-1", "client-2", "client-3"}) {
                reminders.createReminderEvent(new ReminderEventKey(USE_CASE, "tenant-1", client), expiry).get();
            }
            // client-3 is deleted before it falls due, so it must never reach `Sender`.
            reminders.deleteReminderEvent(new ReminderEventKey(USE_CASE, "tenant-1", "client-3")).get();
            assertTrue(reminders.getReminderEvent(new ReminderEventKey(USE_CASE, "tenant-1", "client-3")).get().isEmpty());

            // client-2 failed at first is sent again by the next run's pass over failed reminders
            for (int i = 0; i < 40 && SENT.size() < 3; i++) {
                Thread.sleep(500);
            }
            // An extra 3 s lets any unwanted further send arrive, so the exact list below also
            // catches duplicates.
            Thread.sleep(3000);
            // Sorting removes any dependence on batch order. client-2 is expected twice (the
            // failure, then the retry), client-1 once and client-3 never.
            assertEquals(SENT.stream().map(ReminderEvent::getReminderId).sorted().toList(), List.of("client-1", "client-2", "client-2"));
            for (String client : new String[] {"client-1", "client-2"}) {
                // After the retry, each stored reminder records a send time with its failure and
                // error cleared, and keeps the data from its successful answer.
                ReminderEvent stored = reminders.getReminderEvent(new ReminderEventKey(USE_CASE, "tenant-1", client)).get().get();
                assertTrue(stored.getLastReminderSent() != null && stored.getLastFailure() == null
                        && stored.getLastError().isEmpty(), client);
                assertEquals(stored.getData(), "sent at cadence PT24H");
            }
            // `expiry` minus a day and a second is about 5 s after creation, so a successful run
            // must have started after the reminders fell due.
            assertTrue(host.getBean(ReminderJobDataService.class).getReminderJob(USE_CASE).get().get()
                    .getLastSuccessfulRunStartTime().isAfter(expiry.minusDays(1).minusSeconds(1)));
        } finally {
            // A delay of 0 stops the HTTP server at once.
            dynamoDb.stop(0);
        }
    }

    /** With one reminder a page, a page whose only reminder was already sent doesn't end the scan: the next page's is sent. */
    @Test
    public void reminderAfterAPageOfSentOnesIsSent() throws Exception {
        // Same setup as the first test except the config provider below.
        HttpServer dynamoDb = stubs.dynamodb.DynamoDbStub.start(0);
        try (AnnotationConfigApplicationContext host = new AnnotationConfigApplicationContext()) {
            String endpoint = "http://127.0.0.1:" + dynamoDb.getAddress().getPort();
            Path config = Files.createTempDirectory("reminders-schema");
            String index = "{\"IndexName\":\"%s\",\"KeySchema\":[{\"AttributeName\":\"usc\",\"KeyType\":\"HASH\"},"
                    + "{\"AttributeName\":\"%s\",\"KeyType\":\"RANGE\"}],\"Projection\":{\"ProjectionType\":\"ALL\"}}";
            Files.writeString(config.resolve("tables.json"), "[{\"@class\":\"com.amazonaws.services.dynamodbv2.model.CreateTableRequest\","
                    + "\"TableName\":\"usergroup_ReminderEvents\",\"KeySchema\":[{\"AttributeName\":\"usc\",\"KeyType\":\"HASH\"},"
                    + "{\"AttributeName\":\"rId\",\"KeyType\":\"RANGE\"}],\"AttributeDefinitions\":[{\"AttributeName\":\"usc\","
                    + "\"AttributeType\":\"S\"},{\"AttributeName\":\"rId\",\"AttributeType\":\"S\"},{\"AttributeName\":\"dd\","
                    + "\"AttributeType\":\"N\"},{\"AttributeName\":\"lf\",\"AttributeType\":\"N\"}],\"LocalSecondaryIndexes\":["
                    + String.format(index, "UseCaseAndDueDate", "dd") + "," + String.format(index, "UseCaseAndLastFailure", "lf")
                    + "]},{\"@class\":\"com.amazonaws.services.dynamodbv2.model.CreateTableRequest\",\"TableName\":"
                    + "\"usergroup_Reminders_Job\",\"KeySchema\":[{\"AttributeName\":\"usc\",\"KeyType\":\"HASH\"}],"
                    + "\"AttributeDefinitions\":[{\"AttributeName\":\"usc\",\"AttributeType\":\"S\"}]}]");
            System.setProperty("aws.accessKeyId", "local");
            System.setProperty("aws.secretKey", "local");
            CommandLineTool.main(new String[] {"-E", endpoint, "-C", config.toString()});

            ConfigurableApplicationContext server = TestServer.context();
            host.registerBean(DistributedLockService.class, () -> server.getBean(DistributedLockService.class));
            host.registerBean(MetricsPublisher.class, () -> server.getBean(MetricsPublisher.class));
            host.getEnvironment().getPropertySources().addFirst(new MapPropertySource("reminders", Map.of(
                    "reminders.global.disable", "false", "reminders.datastore", "dynamodb",
                    "reminders.service.prefix", "usergroup", "reminder.background.job.initialDelayDuration", "PT1S")));
            host.registerBean("dynamoDbClient", AmazonDynamoDB.class, () -> AmazonDynamoDBClientBuilder.standard()
                    .withEndpointConfiguration(new EndpointConfiguration(endpoint, "us-east-1"))
                    .withCredentials(new AWSStaticCredentialsProvider(new BasicAWSCredentials("local", "local"))).build());
            // scans every 5 seconds, one reminder a page
            host.registerBean("remindersConfigProvider", RemindersConfigProvider.class,
                    () -> new UsergroupRemindersConfigProvider(Duration.ofSeconds(5), Duration.ofDays(30), 1, false));
            host.registerBean(Sender.class);
            host.register(Host.class);
            host.refresh();

            // two reminders due in the same scan, the first of them already sent for this cadence
            ReminderService reminders = host.getBean(ReminderService.class);
            // client-b falls due a second after client-a, so client-a sits on the first page and
            // client-b on the second.
            LocalDateTime expiry = LocalDateTime.now(ZoneOffset.UTC).plusDays(1).plusSeconds(3);
            ReminderEventKey sent = new ReminderEventKey(USE_CASE, "tenant-2", "client-a");
            ReminderEventKey due = new ReminderEventKey(USE_CASE, "tenant-2", "client-b");
            reminders.createReminderEvent(sent, expiry).get();
            reminders.createReminderEvent(due, expiry.plusSeconds(1)).get();
            // Stores a successful result for client-a directly, so the scan finds it already sent
            // and must move on to client-b.
            host.getBean(ReminderDataService.class).updateProcessedReminderEvents(
                    Map.of(sent, ProcessedReminderEvent.successfulProcessedEvent(sent, expiry, "sent before"))).get();

            // Waits up to 30 × 500 ms = 15 s for client-b's send time to appear.
            for (int i = 0; i < 30 && reminders.getReminderEvent(due).get().get().getLastReminderSent() == null; i++) {
                Thread.sleep(500);
            }
            assertEquals(reminders.getReminderEvent(due).get().get().getData(), "sent at cadence PT24H");
            // client-a keeps its "sent before" data, so it was not sent again.
            assertEquals(reminders.getReminderEvent(sent).get().get().getData(), "sent before");
        } finally {
            // Removing this test's entries keeps the first test's exact count of `SENT` valid
            // whatever order the tests run in.
            SENT.removeIf(event -> "tenant-2".equals(event.getTenantId()));
            dynamoDb.stop(0);
        }
    }
}
