// An example of the reminders library (com.vmware.vidm.common.reminders with its DynamoDB data services), run as a host
// program runs it, against DynamoDB (the stand-in stubs.dynamodb.DynamoDbStub): it makes the library's tables with the
// schema tool (CommandLineTool), enables reminders for a "password-expiry" use case whose processor sends
// (prints) each due reminder, adds a reminder for each user given, due when the user's password expires, lets the
// library send them at their cadence (10 and 4 seconds before the due date: seconds, not days, so that a run is short)
// and prints what is stored at the end. Arguments: the DynamoDB endpoint (default http://127.0.0.1:8000), then the users
// (default alice bob); AWS credentials come from the default chain (e.g. -Daws.accessKeyId=local -Daws.secretKey=local).
// The reminders stay in the stand-in: run it against a newly started one.
package examples.reminders;

import com.amazonaws.client.builder.AwsClientBuilder.EndpointConfiguration;
import com.amazonaws.services.dynamodbv2.AmazonDynamoDB;
import com.amazonaws.services.dynamodbv2.AmazonDynamoDBClientBuilder;
import com.vmware.vidm.common.async.ContextPassingExecutor;
import com.vmware.vidm.common.locking.DistributedLock;
import com.vmware.vidm.common.locking.DistributedLockKeeper;
import com.vmware.vidm.common.locking.DistributedLockService;
import com.vmware.vidm.common.locking.DistributedLockState;
import com.vmware.vidm.common.metrics.publisher.DefaultMetricsPublisher;
import com.vmware.vidm.common.metrics.publisher.MetricsPublisher;
import com.vmware.vidm.common.persistence.datastore.dynamodb.schema.CommandLineTool;
import com.vmware.vidm.common.reminders.ProcessedReminderEvent;
import com.vmware.vidm.common.reminders.ReminderEvent;
import com.vmware.vidm.common.reminders.ReminderEventKey;
import com.vmware.vidm.common.reminders.ReminderEventProcessor;
import com.vmware.vidm.common.reminders.ReminderJobDataService;
import com.vmware.vidm.common.reminders.ReminderService;
import com.vmware.vidm.common.reminders.RemindersConfig;
import com.vmware.vidm.common.reminders.config.EnableReminders;
import com.vmware.vidm.common.reminders.provider.RemindersConfigProvider;

import ch.qos.logback.classic.Level;

import java.nio.file.Files;
import java.nio.file.Path;
import java.time.Duration;
import java.time.LocalDateTime;
import java.time.ZoneOffset;
import java.util.Arrays;
import java.util.List;
import java.util.Map;
import java.util.Optional;
import java.util.concurrent.CompletableFuture;
import java.util.concurrent.ForkJoinPool;
import java.util.concurrent.atomic.AtomicInteger;
import java.util.function.Supplier;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.context.annotation.AnnotationConfigApplicationContext;
import org.springframework.core.env.MapPropertySource;

public final class RemindersExample {

    private static final String USE_CASE = "password-expiry";
    private static final List<Duration> CADENCE = List.of(Duration.ofSeconds(10), Duration.ofSeconds(4));
    private static final AtomicInteger SENT = new AtomicInteger();

    /** The library's tables (named after reminders.service.prefix "example"), as a create file of the schema tool. */
    private static final String TABLES = """
            [{"@class": "com.amazonaws.services.dynamodbv2.model.CreateTableRequest", "TableName": "example_ReminderEvents",
              "KeySchema": [{"AttributeName": "usc", "KeyType": "HASH"}, {"AttributeName": "rId", "KeyType": "RANGE"}],
              "AttributeDefinitions": [{"AttributeName": "usc", "AttributeType": "S"}, {"AttributeName": "rId", "AttributeType": "S"},
                {"AttributeName": "dd", "AttributeType": "N"}, {"AttributeName": "lf", "AttributeType": "N"}],
              "LocalSecondaryIndexes": [
                {"IndexName": "UseCaseAndDueDate", "Projection": {"ProjectionType": "ALL"},
                 "KeySchema": [{"AttributeName": "usc", "KeyType": "HASH"}, {"AttributeName": "dd", "KeyType": "RANGE"}]},
                {"IndexName": "UseCaseAndLastFailure", "Projection": {"ProjectionType": "ALL"},
                 "KeySchema": [{"AttributeName": "usc", "KeyType": "HASH"}, {"AttributeName": "lf", "KeyType": "RANGE"}]}]},
             {"@class": "com.amazonaws.services.dynamodbv2.model.CreateTableRequest", "TableName": "example_Reminders_Job",
              "KeySchema": [{"AttributeName": "usc", "KeyType": "HASH"}],
              "AttributeDefinitions": [{"AttributeName": "usc", "AttributeType": "S"}]}]
            """;

    /** The host of the library: reminders of the use case go to the Mailer. */
    @EnableReminders(@EnableReminders.Reminder(usecase = USE_CASE, handler = Mailer.class))
    static class Host {
    }

    /** The use case's processor: sends (prints) each due reminder and answers it as processed. */
    static class Mailer implements ReminderEventProcessor {
        @Override
        public CompletableFuture<List<ProcessedReminderEvent>> processReminders(Duration cadence, List<ReminderEvent> events) {
            LocalDateTime now = LocalDateTime.now(ZoneOffset.UTC);
            events.forEach(event -> System.out.println("sent at " + now.toLocalTime().withNano(0) + " to "
                    + event.getReminderId() + ": your password expires at " + event.getDueDate().toLocalTime()
                    + " (reminder " + cadence.toSeconds() + " s before)"));
            SENT.addAndGet(events.size());
            return CompletableFuture.completedFuture(events.stream().map(event -> ProcessedReminderEvent.successfulProcessedEvent(
                    ReminderEventKey.fromReminderEvent(event), now, "mailed " + cadence.toSeconds() + " s before")).toList());
        }

        @Override
        public String getUseCase() {
            return USE_CASE;
        }
    }

    /** The lock the library's task takes for each run; this one process is its only holder. */
    static class LocalLockService implements DistributedLockService {
        private final ContextPassingExecutor executor = new ContextPassingExecutor(ForkJoinPool.commonPool());

        @Override
        public CompletableFuture<Optional<DistributedLock>> acquire(String id, String owner, Duration expiration) {
            return CompletableFuture.completedFuture(Optional.of(new DistributedLock() {
                private final LocalDateTime timestamp = LocalDateTime.now(ZoneOffset.UTC);

                public String getId() {
                    return id;
                }

                public Optional<String> getOwner() {
                    return Optional.of(owner);
                }

                public Optional<LocalDateTime> getExpirationTime() {
                    return Optional.empty();
                }

                public LocalDateTime getTimestamp() {
                    return timestamp;
                }

                public CompletableFuture<Boolean> isValid() {
                    return CompletableFuture.completedFuture(true);
                }

                public CompletableFuture<Boolean> extend(Duration extension) {
                    return CompletableFuture.completedFuture(true);
                }

                public CompletableFuture<Boolean> release() {
                    return CompletableFuture.completedFuture(true);
                }
            }));
        }

        @Override
        public CompletableFuture<Optional<DistributedLockState>> getState(String id) {
            return CompletableFuture.completedFuture(Optional.empty());
        }

        @Override
        public DistributedLockKeeper getLockKeeper(String id, String instance, Supplier<Duration> extensionIntervalSupplier) {
            return new DistributedLockKeeper(id, instance, extensionIntervalSupplier, this, executor);
        }

        @Override
        public DistributedLockKeeper getLockKeeper(String id, Supplier<Duration> extensionIntervalSupplier) {
            return getLockKeeper(id, "example", extensionIntervalSupplier);
        }
    }

    private RemindersExample() {
    }

    public static void main(String[] args) throws Exception {
        // the library logs every scan at INFO: only warnings, so that what is printed here stays readable
        System.setProperty("aws.java.v1.disableDeprecationAnnouncement", "true");
        ((ch.qos.logback.classic.Logger) LoggerFactory.getLogger(Logger.ROOT_LOGGER_NAME)).setLevel(Level.WARN);
        String endpoint = args.length > 0 ? args[0] : "http://127.0.0.1:8000";
        List<String> users = args.length > 1 ? Arrays.asList(args).subList(1, args.length) : List.of("alice", "bob");

        Path schema = Files.createTempDirectory("reminders-schema");
        Files.writeString(schema.resolve("tables.json"), TABLES);
        CommandLineTool.main(new String[] {"-E", endpoint, "-C", schema.toString()});
        Files.delete(schema.resolve("tables.json"));
        Files.delete(schema);

        try (AnnotationConfigApplicationContext host = new AnnotationConfigApplicationContext()) {
            host.getEnvironment().getPropertySources().addFirst(new MapPropertySource("reminders", Map.of(
                    "reminders.global.disable", "false", "reminders.datastore", "dynamodb",
                    "reminders.service.prefix", "example", "reminder.background.job.initialDelayDuration", "PT1S")));
            host.registerBean("dynamoDbClient", AmazonDynamoDB.class, () -> AmazonDynamoDBClientBuilder.standard()
                    .withEndpointConfiguration(new EndpointConfiguration(endpoint, "us-east-1")).build());
            // scan each second; keep the records 30 days; 10 reminders a page
            host.registerBean("remindersConfigProvider", RemindersConfigProvider.class, () -> useCase -> CompletableFuture
                    .completedFuture(new RemindersConfig(Duration.ofSeconds(1), CADENCE, Duration.ofDays(30), 10, false)));
            host.registerBean(DistributedLockService.class, LocalLockService::new);
            host.registerBean(MetricsPublisher.class, () -> new DefaultMetricsPublisher());
            host.registerBean(Mailer.class);
            host.register(Host.class);
            host.refresh();

            ReminderService reminders = host.getBean(ReminderService.class);
            LocalDateTime now = LocalDateTime.now(ZoneOffset.UTC);
            for (int i = 0; i < users.size(); i++) {
                LocalDateTime expiry = now.plusSeconds(12 + 4 * i);
                reminders.createReminderEvent(new ReminderEventKey(USE_CASE, "acme", users.get(i)), expiry).get();
                System.out.println("added at " + now.toLocalTime().withNano(0) + ": reminder for " + users.get(i)
                        + ", password expires at " + expiry.toLocalTime().withNano(0));
            }

            for (int i = 0; i < 60 && SENT.get() < users.size() * CADENCE.size(); i++) {
                Thread.sleep(500);
            }
            for (String user : users) {
                ReminderEvent stored = reminders.getReminderEvent(new ReminderEventKey(USE_CASE, "acme", user)).get().orElseThrow();
                System.out.println("stored for " + user + ": due " + stored.getDueDate() + ", last sent " + stored.getLastReminderSent()
                        + ", data \"" + stored.getData() + "\", last failure " + stored.getLastFailure() + ", kept until "
                        + stored.getRecordTtl());
            }
            System.out.println("stored job of " + USE_CASE + ": last successful run started at " + host.getBean(
                    ReminderJobDataService.class).getReminderJob(USE_CASE).get().orElseThrow().getLastSuccessfulRunStartTime());
        }
    }
}
