/*
 * Sets up the persistence layer on top of the DataSource that Spring resolves as primary. It
 * provides a Hibernate entity manager factory over the listed entity packages, a JPA transaction
 * manager bound to that factory, two Liquibase runs that migrate the schema, and a fixed-size
 * executor for database work. The dialect and schema fields feed both the Hibernate settings and
 * Liquibase, so they decide entity mapping and where Liquibase keeps its tracking tables. The
 * consolidation changelog is made to run before the main one.
 */
package com.vmware.vidm.accesscontrol.db;

import com.google.common.collect.ImmutableMap;
import com.vmware.vidm.common.async.ContextPassingExecutor;
import com.vmware.vidm.common.liquibase.IdmSpringLiquibase;

import io.micrometer.core.instrument.MeterRegistry;
import io.micrometer.core.instrument.binder.jvm.ExecutorServiceMetrics;

import jakarta.persistence.EntityManagerFactory;

import java.nio.charset.StandardCharsets;
import java.util.List;
import java.util.Optional;
import java.util.Properties;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.ThreadPoolExecutor;
import java.util.concurrent.TimeUnit;

import javax.sql.DataSource;

import liquibase.GlobalConfiguration;
import liquibase.integration.spring.SpringLiquibase;

import org.apache.commons.lang3.StringUtils;
import org.apache.commons.lang3.concurrent.BasicThreadFactory;
import org.hibernate.id.SequenceMismatchStrategy;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.beans.factory.annotation.Value;
import org.springframework.context.annotation.Bean;
import org.springframework.context.annotation.ComponentScan;
import org.springframework.context.annotation.Configuration;
import org.springframework.context.annotation.DependsOn;
import org.springframework.context.annotation.Primary;
import org.springframework.data.jpa.repository.config.EnableJpaRepositories;
import org.springframework.data.repository.config.BootstrapMode;
import org.springframework.orm.jpa.JpaTransactionManager;
import org.springframework.orm.jpa.JpaVendorAdapter;
import org.springframework.orm.jpa.LocalContainerEntityManagerFactoryBean;
import org.springframework.orm.jpa.vendor.HibernateJpaVendorAdapter;
import org.springframework.scheduling.annotation.EnableAsync;
import org.springframework.transaction.annotation.EnableTransactionManagement;

/**
 * Wires JPA, transactions, Liquibase and the database executor on top of the primary DataSource.
 * Repositories are made at start, on the starting thread: made on first use instead (deferred), a task that runs
 * before the context is refreshed (a Quartz job, through a common-pool thread whose context class loader is the
 * system one) made them through the wrong class loader ("CrudMethodMetadata not visible from class loader").
 */
@Configuration
@EnableTransactionManagement
@EnableAsync
@ComponentScan({"com.vmware.vidm.accesscontrol.db", "com.vmware.vidm.common.persistence.datastore.rds.c3p0",
        "com.vmware.vidm.token.datastore", "com.vmware.vidm.crypto.datastore",
        "com.vmware.vidm.federation.datastore", "com.vmware.vidm.usergroup.readonly.datastore",
        "com.vmware.vidm.usergroup.datastore", "com.vmware.vidm.migration.datastore"
})
@EnableJpaRepositories(basePackages = {
        "com.vmware.vidm.accesscontrol.db.repository", "com.vmware.vidm.token.datastore.repository",
        "com.vmware.vidm.crypto.datastore", "com.vmware.vidm.federation.datastore",
        "com.vmware.vidm.usergroup.readonly.datastore", "com.vmware.vidm.usergroup.datastore",
        "com.vmware.vidm.migration.datastore"},
        bootstrapMode = BootstrapMode.DEFAULT)
public class DbDataStoreAutoConfiguration {
    private static final Logger logger = LoggerFactory.getLogger(DbDataStoreAutoConfiguration.class);
    private static final String ACS_RDS_DB_OPS = "acs-rds-db-ops";
    private static final String ORM_IDENTITY_GENERATOR_FILE = "orm-identity-generator.xml";
    private static final String POSTGRES_DIALECT_NAME_PREFIX = "Postgre";
    public static final String DEPLOYMENT_EMBEDDED = "EMBEDDED";
    public static final String DEPLOYMENT_APPLIANCE = "APPLIANCE";

    // Executor thread count. It falls back to the connection pool's maxPoolSize and then to 150,
    // so by default there is one thread per pooled connection.
    @Value("${accesscontrol.persistence.executor.max.size:${accesscontrol.datastore.poolConfig.maxPoolSize:150}}")
    private int executorsMaxSize;

    @Value("${accesscontrol.datastore.sessionFactory.hibernate.dialect}")
    private String dialect;

    // Falls back to datastore.schema, then to "saas". Used as Hibernate's default schema and, on
    // Postgres, as Liquibase's schema.
    @Value("${accesscontrol.datastore.schema:${datastore.schema:saas}}")
    private String schema;

    @Value("${accesscontrol.liquibase.changeLogPath:classpath:liquibase/changelog.xml}")
    private String changeLogPath;

    @Value("${accesscontrol.liquibase.consolidationChangeLogPath:classpath:liquibase/consolidation-changelog.xml}")
    private String consolidationChangeLogPath;

    // When false, Hibernate also loads orm-identity-generator.xml, as added in
    // hibernateProperties.
    @Value("${accesscontrol.datastore.id.new.generator.mappings:true}")
    private boolean isSequenceGen;

    @Value("${accesscontrol.datastore.jdbc.batch.size:0}")
    private int dbBatchSize;

    @Value("${accesscontrol.sddc.enabled:false}")
    private boolean sddcEnabled;

    // Threshold passed to Hibernate's slow-query log setting; defaults to 0.
    @Value(("${accesscontrol.datastore.log.hibernate.slow.queries.threshold.ms:0}"))
    private Long logHibernateSlowQueriesThresholdMs;

    // Read from broker.executing.env, not from the BROKER_ENV lookup used by
    // DataSourceConfiguration. An empty or unknown value yields an empty vidbFqdn parameter.
    @Value("${broker.executing.env:" + DEPLOYMENT_EMBEDDED + "}")
    String brokerEnv;

    @Value("${vidb.fqdn:}")
    String vidbFqdn;

    @Value("${accesscontrol.http.server.hostname:}")
    String httpServerHostname;

    @Bean
    public JpaTransactionManager transactionManager(EntityManagerFactory emf) {
        return new JpaTransactionManager(emf);
    }

    @Primary
    @Bean
    public LocalContainerEntityManagerFactoryBean entityManagerFactory(
            DataSource dataSource) {
        // Marked primary so repositories and the transaction manager bind to this factory. Its
        // DataSource parameter resolves to whichever DataSource bean is primary.
        return createLocalContainerEntityManagerFactoryBean(dataSource);
    }

    private LocalContainerEntityManagerFactoryBean createLocalContainerEntityManagerFactoryBean(final DataSource dataSource) {
        LocalContainerEntityManagerFactoryBean lemfb = new LocalContainerEntityManagerFactoryBean();
        lemfb.setDataSource(dataSource);
        // jpaVendorAdapter() is called directly, but inside a @Configuration class Spring's proxy
        // returns the singleton bean rather than building a second adapter.
        lemfb.setJpaVendorAdapter(jpaVendorAdapter());
        lemfb.setJpaProperties(hibernateProperties());
        // Entities are mapped only from these packages, because Hibernate's archive scanning is
        // turned off in hibernateProperties. An entity class outside them is not mapped.
        lemfb.setPackagesToScan(
                "com.vmware.vidm.accesscontrol.db.entity",
                "com.vmware.vidm.token.datastore.model",
                "com.vmware.vidm.crypto.datastore.entity",
                "com.vmware.vidm.federation.datastore.entity",
                "com.vmware.vidm.usergroup.datastore.entity",
                "com.vmware.vidm.common.locking.rds",
                "com.vmware.vidm.calculators.runtime.rds",
                "com.vmware.vidm.migration.datastore.entity");
        return lemfb;
    }

    @Bean
    public JpaVendorAdapter jpaVendorAdapter() {
        HibernateJpaVendorAdapter jpaVendorAdapter = new HibernateJpaVendorAdapter();
        jpaVendorAdapter.setDatabasePlatform(dialect);
        return jpaVendorAdapter;
    }

    @Bean
    public ContextPassingExecutor dbOperationsExecutor(final Optional<MeterRegistry> meterRegistry) {
        // Core and maximum sizes are equal, so the pool stays at executorsMaxSize threads. The
        // unbounded LinkedBlockingQueue holds extra tasks instead of rejecting them.
        ThreadPoolExecutor threadPoolExecutor = new ThreadPoolExecutor(executorsMaxSize, executorsMaxSize, 30L, TimeUnit.SECONDS,
             new LinkedBlockingQueue<>(),
             new BasicThreadFactory.Builder().namingPattern(ACS_RDS_DB_OPS).uncaughtExceptionHandler(this::uncaughtException)
                  .build());
        // When a MeterRegistry is present, the executor is wrapped for Micrometer metrics under
        // the name acs-rds-db-ops; without one it is used bare. In both cases
        // ContextPassingExecutor is the outer layer.
        if (meterRegistry.isPresent()) {
            return new ContextPassingExecutor(ExecutorServiceMetrics.monitor(meterRegistry.get(), threadPoolExecutor, ACS_RDS_DB_OPS));
        } else {
            return new ContextPassingExecutor(threadPoolExecutor);
        }
    }

    // Handler for exceptions that escape an executor thread; it logs the thread name and the
    // error.
    void uncaughtException(final Thread t, final Throwable e) {
        logger.error("ALERT!! Thread {} threw an uncaught exception", t.getName(), e);
    }

    // Hibernate settings for the entity manager factory. Batch size, schema, dialect, id
    // generation and the slow-query threshold come from the fields above; the rest are fixed.
    private Properties hibernateProperties() {
        Properties properties = new Properties();
        properties.put("hibernate.connection.characterEncoding", StandardCharsets.UTF_8.name());
        properties.put("hibernate.jdbc.batch_size", dbBatchSize);
        // Every table and column name is quoted, so identifiers keep their exact case in the
        // database.
        properties.put("hibernate.globally_quoted_identifiers", true);
        properties.put("hibernate.cache.auto_evict_collection_cache", true);
        properties.put("hibernate.connection.useUnicode", true);
        properties.put("hibernate.default_schema", schema);
        properties.put("hibernate.dialect", dialect);
        properties.put("hibernate.id.new_generator_mappings", isSequenceGen);
        properties.put("hibernate.session.events.log.LOG_QUERIES_SLOWER_THAN_MS", logHibernateSlowQueriesThresholdMs);
        // With FIX, Hibernate adopts the database sequence's increment when it differs from the
        // mapped allocation size, instead of failing.
        properties.put("hibernate.id.sequence.increment_size_mismatch_strategy", SequenceMismatchStrategy.FIX.toString());
        properties.put("hibernate.archive.scanner", "org.hibernate.boot.archive.scan.internal.DisabledScanner");
        // Uuid columns are stored as strings (char)
        properties.put("hibernate.type.preferred_uuid_jdbc_type", "CHAR");
        properties.put("hibernate.enhancer.enableLazyInitialization", true);
        properties.put("hibernate.enhancer.enableDirtyTracking", true);
        properties.put("hibernate.enhancer.enableAssociationManagement", true);
        // disabling ejb metamodel population
        properties.put("hibernate.ejb.metamodel.population", "disabled");
        // Caps the query plan cache at 512 entries and the parameter metadata cache at 256.
        properties.put("hibernate.query.plan_cache_max_size", 512);
        properties.put("hibernate.query.plan_parameter_metadata_max_size", 256);
        // Example: accesscontrol.datastore.id.new.generator.mappings=false adds the
        // orm-identity-generator.xml mapping file, while the default true adds nothing.
        if (!isSequenceGen) {
            properties.put("hibernate.orm_xml_files", java.util.List.of(ORM_IDENTITY_GENERATOR_FILE));
        }
        return properties;

    }

    @Bean
    public SpringLiquibase consolidationLiquibase(final DataSource dataSource) {
        logger.debug("consolidationLiquibase init");
        logger.info("Mono upgrade consolidationLiquibase path: {}",consolidationChangeLogPath);
        return createIdmSpringLiquibase(dataSource, consolidationChangeLogPath, "consolidation");
    }

    @Bean
    @DependsOn("consolidationLiquibase")
    SpringLiquibase liquibase(final DataSource dataSource) {
        logger.debug("liquibase init");
        logger.info("liquibase path: {}",changeLogPath);
        return createIdmSpringLiquibase(dataSource, changeLogPath, null);
    }

    private SpringLiquibase createIdmSpringLiquibase(final DataSource dataSource, final String changeLogPath, final String contexts) {
        SpringLiquibase springLiquibase = new IdmSpringLiquibase();
        springLiquibase.setDataSource(dataSource);
        springLiquibase.setChangeLog(changeLogPath);
        // Parameters available as placeholders in the changelogs. brokerEnv is upper-cased, for
        // example "appliance" becomes "APPLIANCE", and an empty value stays "".
        springLiquibase.setChangeLogParameters(ImmutableMap.of(
            "sddcEnabled", Boolean.toString(sddcEnabled),
            "brokerEnv", StringUtils.isNotEmpty(brokerEnv) ? brokerEnv.toUpperCase() : "",
            "vidbFqdn", getVidbFqdn()
        ));

        // Example: the prefix "ACS_" and Liquibase's default names give ACS_DATABASECHANGELOGLOCK
        // and ACS_DATABASECHANGELOG. These tracking tables are therefore kept apart from any
        // unprefixed ones in the same database.
        final String lockTableName = DataStoreConstants.TABLE_PREFIX + GlobalConfiguration.DATABASECHANGELOGLOCK_TABLE_NAME.getDefaultValue();
        final String changeLogTableName = DataStoreConstants.TABLE_PREFIX + GlobalConfiguration.DATABASECHANGELOG_TABLE_NAME.getDefaultValue();

        springLiquibase.setDatabaseChangeLogLockTable(lockTableName);
        springLiquibase.setDatabaseChangeLogTable(changeLogTableName);

        // For POSTGRES, create the DATABASECHANGELOG* tables in the defined schema
        if (StringUtils.containsIgnoreCase(dialect, POSTGRES_DIALECT_NAME_PREFIX)) {
            springLiquibase.setDefaultSchema(schema);
        }
        if (contexts != null) {
            springLiquibase.setContexts(contexts);
        }

        return springLiquibase;
    }

    // Example: brokerEnv "embedded" with hostname "host1,host2" returns "host1", and an empty
    // hostname returns "". brokerEnv "APPLIANCE" returns vidbFqdn unchanged, and any other value
    // returns "".
    public String getVidbFqdn() {
        logger.info("Getting VIDB FQDN for brokerEnv {}, httpServerHostname {}, vidbFqdn {}", brokerEnv, httpServerHostname, vidbFqdn);
        if (DEPLOYMENT_EMBEDDED.equalsIgnoreCase(brokerEnv)) {
            return StringUtils.isNotEmpty(httpServerHostname) ? StringUtils.split(httpServerHostname, ",")[0] : "";
        } else if (DEPLOYMENT_APPLIANCE.equalsIgnoreCase(brokerEnv)) {
            return vidbFqdn;
        }
        return "";
    }
}
