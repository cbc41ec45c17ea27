/*
 * Wires the DynamoDB reminder store into Spring only when reminders are not globally disabled and
 * reminders.datastore equals dynamodb. It builds an AmazonDynamoDB client, a small daemon thread
 * pool wrapped in ContextPassingExecutor, a DynamoDBMapper that puts reminders.service.prefix
 * before each table name, and a DynamoDBOperations over the client, executor and mapper. The two
 * data services are then built from those beans. Each bean backs off when one already exists by
 * type or by the shared name from RemindersDynamoDbConstants, so an application can replace any
 * piece while the qualifiers still join them.
 */
package com.vmware.vidm.common.reminders.dynamodb.config;

import static com.vmware.vidm.common.reminders.dynamodb.RemindersDynamoDbConstants.DATASTORE_EXECUTOR_NAME;
import static com.vmware.vidm.common.reminders.dynamodb.RemindersDynamoDbConstants.DYNAMO_DB_MAPPER_BEAN_NAME;
import static com.vmware.vidm.common.reminders.dynamodb.RemindersDynamoDbConstants.DYNAMO_DB_OPERATIONS_NAME;

import com.amazonaws.regions.Region;
import com.amazonaws.regions.Regions;
import com.amazonaws.services.dynamodbv2.AmazonDynamoDB;
import com.amazonaws.services.dynamodbv2.AmazonDynamoDBClientBuilder;
import com.amazonaws.services.dynamodbv2.datamodeling.DynamoDBMapper;
import com.amazonaws.services.dynamodbv2.datamodeling.DynamoDBMapperConfig;
import com.amazonaws.services.dynamodbv2.datamodeling.DynamoDBMapperConfig.ConsistentReads;
import com.amazonaws.services.dynamodbv2.datamodeling.DynamoDBMapperConfig.SaveBehavior;
import com.amazonaws.services.dynamodbv2.datamodeling.DynamoDBMapperConfig.TableNameOverride;
import com.vmware.vidm.common.async.ContextPassingExecutor;
import com.vmware.vidm.common.persistence.datastore.dynamodb.DynamoDBOperations;
import com.vmware.vidm.common.reminders.ReminderDataService;
import com.vmware.vidm.common.reminders.ReminderJobDataService;
import com.vmware.vidm.common.reminders.dynamodb.DynamoDbReminderDataService;
import com.vmware.vidm.common.reminders.dynamodb.DynamoDbReminderJobDataService;
import com.vmware.vidm.common.reminders.provider.RemindersConfigProvider;

import java.util.Optional;
import java.util.concurrent.Executors;

import org.apache.commons.lang3.concurrent.BasicThreadFactory;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.beans.factory.annotation.Qualifier;
import org.springframework.beans.factory.annotation.Value;
import org.springframework.boot.autoconfigure.AutoConfiguration;
import org.springframework.boot.autoconfigure.condition.ConditionalOnExpression;
import org.springframework.boot.autoconfigure.condition.ConditionalOnMissingBean;
import org.springframework.context.annotation.Bean;
import org.springframework.context.annotation.ComponentScan;

/**
 * Spring autoconfiguration for reminders dynamo DB datastore
 */
@AutoConfiguration
@ComponentScan(basePackages = "com.vmware.vidm.common.reminders.dynamodb")
@ConditionalOnExpression("!${reminders.global.disable:false} && '${reminders.datastore}'.equals('dynamodb')")
public class DynamoDbRemindersAutoConfiguration {

    /**
     * Used only by the thread pool's uncaught-exception handler.
     */
    private static final Logger log = LoggerFactory.getLogger(DynamoDbRemindersAutoConfiguration.class);

    /**
     * The property has no default, so startup fails when it is absent while this configuration is
     * active. The prefix goes before each table suffix: a prefix of svc gives the table
     * svc_Reminders_Job.
     */
    @Value("${reminders.service.prefix}")
    private String remindersTablePrefix;

    /**
     * Initialise dynamo DB implementation of reminder data service object.
     *
     * @param dynamoDbOperations
     *            The common dynamo db operations.
     * @param dynamoDBMapper
     *            The dynamo db class mappers used for reading data from table.
     * @param remindersConfigProvider
     *            The properties configuration for Reminders implementation.
     * @param databaseExecutor
     *            The executor service for Reminders implementation.
     * @return Reminders dynamo DB implementation of Reminders data service.
     */

    @Bean
    @ConditionalOnMissingBean
    public ReminderDataService reminderDataservice(DynamoDBOperations dynamoDbOperations,
            @Qualifier(DYNAMO_DB_MAPPER_BEAN_NAME) final DynamoDBMapper dynamoDBMapper,
            @Qualifier("remindersConfigProvider") final RemindersConfigProvider remindersConfigProvider,
            @Qualifier(DATASTORE_EXECUTOR_NAME) final ContextPassingExecutor databaseExecutor) {
        // Also needs the bean named remindersConfigProvider; the other arguments come from the
        // beans defined below, unless they are overridden.
        return new DynamoDbReminderDataService(dynamoDbOperations, dynamoDBMapper, remindersConfigProvider,
                databaseExecutor);
    }

    /**
     * Initialise dynamo DB implementation of reminder job data service object
     *
     * @param dynamoDbOperations
     *            The common dynamo DB operations
     * @param dynamoDBMapper
     *            The dynamo db class mappers used for reading data from table
     * @param databaseExecutor
     *            The executor service for remidners implementation
     * @return Reminders dynamo DB implementation of ReminderJob data service
     *
     */
    @Bean
    @ConditionalOnMissingBean
    public ReminderJobDataService reminderJobDataservice(DynamoDBOperations dynamoDbOperations,
            @Qualifier(DYNAMO_DB_MAPPER_BEAN_NAME) final DynamoDBMapper dynamoDBMapper,
            @Qualifier(DATASTORE_EXECUTOR_NAME) final ContextPassingExecutor databaseExecutor) {
        // Uses the same mapper and executor as the event service, so both services share one table
        // prefix and one thread pool.
        return new DynamoDbReminderJobDataService(dynamoDbOperations, dynamoDBMapper, databaseExecutor);
    }

    /**
     * Initialise the executor for the reminders implementation
     *
     * @param size
     *            Number of threads.
     * @return The {@link ContextPassingExecutor}
     */

    @Bean(name = DATASTORE_EXECUTOR_NAME)
    @ConditionalOnMissingBean(name = DATASTORE_EXECUTOR_NAME)
    public ContextPassingExecutor datastoreExecutor(@Value("${reminders.datastore.thread.pool.size:2}") int size) {
        // The fixed pool is sized by reminders.datastore.thread.pool.size, default 2: at most that
        // many datastore tasks run at once and the rest queue, and a size of 0 makes
        // newFixedThreadPool throw. Threads are daemons named reminders-ds-1, reminders-ds-2 and
        // so on, so they do not keep the JVM alive, and an exception that escapes a thread is
        // logged with its name.
        return new ContextPassingExecutor(Executors.newFixedThreadPool(size,
                new BasicThreadFactory.Builder()
                        .daemon(true)
                        .namingPattern("reminders-ds-%d")
                        .uncaughtExceptionHandler(
                                (thread, exception) -> log.error("ALERT!! Thread {} threw an uncaught exception",
                                        thread.getName(), exception))
                        .build()));
    }

    @Bean(name = DYNAMO_DB_MAPPER_BEAN_NAME)
    @ConditionalOnMissingBean(name = DYNAMO_DB_MAPPER_BEAN_NAME)
    DynamoDBMapper dynamoDBMapper(AmazonDynamoDB databaseClient) {
        // EVENTUAL reads may return an older row after a write. UPDATE saves write only the
        // modeled attributes, keep other attributes on the item, and remove modeled attributes
        // that are null. The override turns each table name, such as _ReminderEvents, into the
        // prefix followed by that suffix.
        DynamoDBMapperConfig dynamoDBMapperConfig = new DynamoDBMapperConfig.Builder()
                .withConsistentReads(ConsistentReads.EVENTUAL)
                .withSaveBehavior(SaveBehavior.UPDATE)
                .withTableNameOverride(TableNameOverride.withTableNamePrefix(remindersTablePrefix))
                .build();
        return new DynamoDBMapper(databaseClient, dynamoDBMapperConfig);
    }

    @Bean(name = DYNAMO_DB_OPERATIONS_NAME)
    @ConditionalOnMissingBean(name = DYNAMO_DB_OPERATIONS_NAME)
    DynamoDBOperations dynamoDBOperations(AmazonDynamoDB databaseClient,
            @Qualifier(DYNAMO_DB_MAPPER_BEAN_NAME) final DynamoDBMapper dynamoDBMapper,
            @Qualifier(DATASTORE_EXECUTOR_NAME) final ContextPassingExecutor databaseExecutor) {
        // Built from the same client, executor and mapper beans, so writes through it use the same
        // table prefix and the same pool as the mapper's loads.
        return new DynamoDBOperations(databaseClient, databaseExecutor, Optional.empty(), dynamoDBMapper);
    }

    @Bean
    @ConditionalOnMissingBean
    public AmazonDynamoDB dynamoDbClient() {
        // Starts from the SDK's standard builder settings for credentials and client
        // configuration.
        final AmazonDynamoDBClientBuilder amazonDynamoDBClientBuilder = AmazonDynamoDBClientBuilder.standard();
        // getCurrentRegion returns the EC2 region the process runs in, or null elsewhere; when it
        // is null the builder falls back to the SDK's default region lookup, and build fails if
        // that finds no region.
        final Region region = Regions.getCurrentRegion();
        if (region != null) {
            amazonDynamoDBClientBuilder.withRegion(region.getName());
        }
        return amazonDynamoDBClientBuilder.build();
    }
}
