/*
 * Holds the token datastore settings that Spring Boot binds from properties under the
 * token.datastore prefix. They are grouped into a top-level schema name and four nested holders
 * for JDBC connection, connection pool, Hibernate and Liquibase settings. Each holder is created
 * together with the outer object, so its getter returns a usable object unless a setter or with
 * method replaces it with null. Pool and Liquibase fields start from fixed defaults, while JDBC
 * and Hibernate fields start at Java defaults (null, 0 or false). Every with method, including
 * those on the nested holders, returns the outer instance, so a whole configuration can be built
 * in one chain.
 */
package com.vmware.vidm.token.datastore.config;

import java.util.concurrent.TimeUnit;

import org.springframework.boot.context.properties.ConfigurationProperties;
import org.springframework.stereotype.Component;

/**
 * Rds datastore configuration
 */
@Component
@ConfigurationProperties(prefix = "token.datastore")

public class RdsDataStoreConfigProperties {

    /**
     * Starting number of connections established at the time of client startup.
     */
    public static final int DEFAULT_INITIAL_POOL_SIZE = 10;
    /**
     * Minimum number of connections maintained in the connection pool by the client.
     */
    private static final int DEFAULT_MIN_POOL_SIZE = 50;
    /**
     * Maximum number of connections (whether in the pool or checked out by clients) to maintain per datasource.
     */
    private static final int DEFAULT_MAX_POOL_SIZE = 150;
    /**
     * Time in seconds for a pooled connection to be retired (closed and replaced) regardless of whether it is idle.
     * Defaults to an hour.
     */
    private static final int DEFAULT_MAX_CONNECTION_AGE_SECONDS = (int) TimeUnit.HOURS.toSeconds(1);
    /**
     * Number of new connections to acquire from DB when the connection pool is exhausted.
     */
    private static final int DEFAULT_ACQUIRE_CONNECTION_INCREMENT = 10;
    /**
     * Time in seconds between tests of the idle connections in the pool.
     */
    private static final int DEFAULT_IDLE_CONNECTION_TEST_PERIOD_SECONDS = (int) TimeUnit.MINUTES.toSeconds(5);
    /**
     * Number of times to try to acquire a DB connection before giving up.
     */
    private static final int DEFAULT_CONNECTION_ACQUIRE_RETRY_ATTEMPTS = 2;
    /**
     * Seconds a connection can remain pooled but unused before being discarded.
     */
    private static final int DEFAULT_MAX_IDLE_TIME_SECONDS = 600;
    /**
     * Maximum number of cached statements per connection.
     */
    private static final int DEFAULT_MAX_STATEMENTS_PER_CONNECTION = 7;
    /**
     * Number of helper threads of the connection pool.
     */
    private static final int DEFAULT_NUMBER_OF_HELPER_THREADS = 3;
    /**
     * Time in milliseconds a client waits for a connection when none is available (30 seconds).
     */
    private static final int DEFAULT_CONNECTION_CHECKOUT_TIMEOUT_MILLIS = (int) TimeUnit.SECONDS.toMillis(30);
    /**
     * Default c3p0 connection tester class.
     */
    private static final String DEFAULT_CONNECTOR_TESTER_CLASS = "com.mchange.v2.c3p0.impl" +
            ".DefaultConnectionTester";

    /**
     * Database schema name; it has no default and stays null until it is bound or set.
     */
    private String schema;

    /**
     * Created when the outer object is created, so binding and callers can fill it in without
     * first checking for null.
     */
    private JdbcConfig jdbc = new JdbcConfig();

    /**
     * Holder for the pool settings; each field starts from the DEFAULT_ constants declared above.
     */
    private PoolConfig pool = new PoolConfig();

    private HibernateConfig hibernate = new HibernateConfig();

    /**
     * Holder for the Liquibase settings; unlike the other holders, it comes with a preset
     * changelog location.
     */
    private LiquibaseConfig liquibase = new LiquibaseConfig();

    public String getSchema() {
        return schema;
    }

    public JdbcConfig getJdbc() {
        return jdbc;
    }

    public PoolConfig getPool() {
        return pool;
    }

    public HibernateConfig getHibernate() {
        return hibernate;
    }

    public LiquibaseConfig getLiquibase() {
        return liquibase;
    }

    public void setSchema(String schema) {
        this.schema = schema;
    }

    /**
     * Replaces the whole holder. A JdbcConfig made from a different outer instance returns that
     * other instance from its with methods, not this one.
     */
    public void setJdbc(JdbcConfig jdbc) {
        this.jdbc = jdbc;
    }

    public void setPool(PoolConfig pool) {
        this.pool = pool;
    }

    public void setHibernate(HibernateConfig hibernate) {
        this.hibernate = hibernate;
    }

    public void setLiquibase(LiquibaseConfig liquibase) {
        this.liquibase = liquibase;
    }

    /*----------- Below fields use builder pattern ------------*/

    public RdsDataStoreConfigProperties withSchema(final String schema) {
        // Same effect as setSchema, but returns this so further with calls can follow.
        this.schema = schema;
        return this;
    }

    public RdsDataStoreConfigProperties withJdbcConfig(final JdbcConfig jdbcConfig) {
        // Like setJdbc, this swaps the holder. Values set on the previous JdbcConfig are not
        // copied to the new one.
        this.jdbc = jdbcConfig;
        return this;
    }

    public RdsDataStoreConfigProperties withPoolConfig(final PoolConfig poolConfig) {
        this.pool = poolConfig;
        return this;
    }

    public RdsDataStoreConfigProperties withHibernateConfig(final HibernateConfig hibernateConfig) {
        this.hibernate = hibernateConfig;
        return this;
    }

    public RdsDataStoreConfigProperties withLiquibaseConfig(final LiquibaseConfig liquibaseConfig) {
        this.liquibase = liquibaseConfig;
        return this;
    }

    /**
     * Connection settings for the database. As a non-static inner class, each instance is tied to
     * one enclosing RdsDataStoreConfigProperties, which is what its with methods hand back.
     */
    public class JdbcConfig {
        private String driverClassName;

        private String url;
        /**
         * Optional separate URL for reads; when it is null, getReadUrl falls back to url.
         */
        private String readUrl;
        private String userName;
        /**
         * Kept exactly as supplied; nothing in this class decrypts it.
         */
        private String encryptedPassword;

        /**
         * False unless set. The getter uses the get prefix rather than is, so callers read it with
         * getTlsEnabled.
         */
        private boolean tlsEnabled;

        //The path of the trust store file
        private String trustStorePath;
        /**
         * Kept as supplied, like encryptedPassword; this class only stores it.
         */
        private String trustStoreEncryptedPassword;

        /**
         * No default is assigned, so it reads 0 until it is bound or set.
         */
        private int batchSize;
        
        /**
         * The explicit false matches the Java default; it can be changed only through
         * setPasswordlessAuthenticationEnabled, since there is no with method for it.
         */
        private boolean passwordlessAuthenticationEnabled = false;

        public boolean getTlsEnabled() {
            return tlsEnabled;
        }

        public String getTrustStorePath() {
            return trustStorePath;
        }

        public String getTrustStoreEncryptedPassword() {
            return trustStoreEncryptedPassword;
        }

        public String getDriverClassName() {
            return driverClassName;
        }

        public String getUrl() {
            return url;
        }

        public String getUserName() {
            return userName;
        }

        public String getEncryptedPassword() {
            return encryptedPassword;
        }

        public int getBatchSize() {
            return batchSize;
        }

        public boolean isPasswordlessAuthenticationEnabled() {
            return this.passwordlessAuthenticationEnabled;
        }

        /**
         * Only null triggers the fallback. With readUrl null and url "jdbc:a", the result is
         * "jdbc:a"; an empty string is not null and is returned as is.
         */
        public String getReadUrl() {
            if (this.readUrl == null) {
                return this.getUrl();
            }
            return this.readUrl;
        }

        public void setReadUrl(String readUrl) {
            // Setting null here restores the fallback to url in getReadUrl.
            this.readUrl = readUrl;
        }

        public void setDriverClassName(String driverClassName) {
            this.driverClassName = driverClassName;
        }

        public void setUrl(String url) {
            this.url = url;
        }

        public void setUserName(String userName) {
            this.userName = userName;
        }

        public void setEncryptedPassword(String encryptedPassword) {
            this.encryptedPassword = encryptedPassword;
        }

        public void setBatchSize(int batchSize) {
            this.batchSize = batchSize;
        }

        public void setTlsEnabled(boolean tlsEnabled) {
            this.tlsEnabled = tlsEnabled;
        }

        public void setTrustStorePath(String trustStorePath) {
            this.trustStorePath = trustStorePath;
        }

        public void setTrustStoreEncryptedPassword(String trustStoreEncryptedPassword) {
            this.trustStoreEncryptedPassword = trustStoreEncryptedPassword;
        }

        public void setPasswordlessAuthenticationEnabled(boolean isPasswordlessAuthenticationEnabled) {
            this.passwordlessAuthenticationEnabled = isPasswordlessAuthenticationEnabled;
        }

        /*----------- Below fields use builder pattern ------------*/

        public RdsDataStoreConfigProperties withDriverClassName(final String driverClassName) {
            // Returns the enclosing outer instance, not this JdbcConfig. To continue setting JDBC
            // fields, a chain must go back through it, as in
            // getJdbc().withUrl(u).getJdbc().withUserName(n).
            this.driverClassName = driverClassName;
            return RdsDataStoreConfigProperties.this;
        }

        public RdsDataStoreConfigProperties withUrl(final String url) {
            this.url = url;
            return RdsDataStoreConfigProperties.this;
        }

        public RdsDataStoreConfigProperties withReadUrl(final String readUrl) {
            this.readUrl = readUrl;
            return RdsDataStoreConfigProperties.this;
        }

        public RdsDataStoreConfigProperties withUserName(final String userName) {
            this.userName = userName;
            return RdsDataStoreConfigProperties.this;
        }

        public RdsDataStoreConfigProperties withEncryptedPassword(final String encryptedPassword) {
            this.encryptedPassword = encryptedPassword;
            return RdsDataStoreConfigProperties.this;
        }

        public RdsDataStoreConfigProperties withBatchSize(final int dbBatchSize) {
            // Stores the value with no range check, so 0 or negative sizes pass through unchanged.
            this.batchSize = dbBatchSize;
            return RdsDataStoreConfigProperties.this;
        }
    }

    /**
     * Connection-pool tuning values. Durations are in seconds except the checkout timeout, which
     * is in milliseconds. Nothing here checks that the values agree with each other, for example
     * that the minimum does not exceed the maximum.
     */
    public class PoolConfig {
        /**
         * Starts at 10. This is the only default constant declared public, so it can also be read
         * outside this class.
         */
        private int connInitialPoolSize = DEFAULT_INITIAL_POOL_SIZE;
        private int connMinPoolSize = DEFAULT_MIN_POOL_SIZE;
        private int connMaxPoolSize = DEFAULT_MAX_POOL_SIZE;
        /**
         * TimeUnit.HOURS.toSeconds(1) gives 3600L, and the int cast keeps it as 3600 seconds.
         */
        private int maxConnAgeSeconds = DEFAULT_MAX_CONNECTION_AGE_SECONDS;
        private int acquireConnIncrement = DEFAULT_ACQUIRE_CONNECTION_INCREMENT;
        /**
         * TimeUnit.MINUTES.toSeconds(5) gives 300 seconds between idle-connection tests.
         */
        private int idleConnectionTestPeriodSeconds = DEFAULT_IDLE_CONNECTION_TEST_PERIOD_SECONDS;
        private int connectionAcquireRetryAttempts = DEFAULT_CONNECTION_ACQUIRE_RETRY_ATTEMPTS;
        /**
         * 600 seconds, so a connection left unused for ten minutes becomes eligible to be
         * discarded.
         */
        private int maxIdleTimeSeconds = DEFAULT_MAX_IDLE_TIME_SECONDS;
        /**
         * TimeUnit.SECONDS.toMillis(30) gives 30000 milliseconds.
         */
        private int connectionCheckoutTimeoutMillis = DEFAULT_CONNECTION_CHECKOUT_TIMEOUT_MILLIS;
        /**
         * The only pool field without a DEFAULT_ constant, so it reads 0 until it is bound or set.
         */
        private int maxStatements;
        private int maxStatementsPerConnection = DEFAULT_MAX_STATEMENTS_PER_CONNECTION;
        private int numberOfHelperThreads = DEFAULT_NUMBER_OF_HELPER_THREADS;
        /**
         * A fully qualified class name held as a plain string. It is not loaded or checked here,
         * so a misspelt name is stored as is.
         */
        private String connectionTesterClassName = DEFAULT_CONNECTOR_TESTER_CLASS;

        public int getConnInitialPoolSize() {
            return connInitialPoolSize;
        }

        public int getConnMinPoolSize() {
            return connMinPoolSize;
        }

        public int getConnMaxPoolSize() {
            return connMaxPoolSize;
        }

        public int getMaxConnAgeSeconds() {
            return maxConnAgeSeconds;
        }

        public int getAcquireConnIncrement() {
            return acquireConnIncrement;
        }

        public int getIdleConnectionTestPeriodSeconds() {
            return idleConnectionTestPeriodSeconds;
        }

        public int getConnectionAcquireRetryAttempts() {
            return connectionAcquireRetryAttempts;
        }

        public int getMaxIdleTimeSeconds() {
            return maxIdleTimeSeconds;
        }

        public int getConnectionCheckoutTimeoutMillis() {
            return connectionCheckoutTimeoutMillis;
        }

        public int getMaxStatements() {
            return maxStatements;
        }

        public int getMaxStatementsPerConnection() {
            return maxStatementsPerConnection;
        }

        public int getNumberOfHelperThreads() {
            return numberOfHelperThreads;
        }

        public String getConnectionTesterClassName() {
            return connectionTesterClassName;
        }

        public void setConnInitialPoolSize(int connInitialPoolSize) {
            // Plain assignment with no validation; the same holds for every setter in this holder.
            this.connInitialPoolSize = connInitialPoolSize;
        }

        public void setConnMinPoolSize(int connMinPoolSize) {
            this.connMinPoolSize = connMinPoolSize;
        }

        public void setConnMaxPoolSize(int connMaxPoolSize) {
            this.connMaxPoolSize = connMaxPoolSize;
        }

        public void setMaxConnAgeSeconds(int maxConnAgeSeconds) {
            this.maxConnAgeSeconds = maxConnAgeSeconds;
        }

        public void setAcquireConnIncrement(int acquireConnIncrement) {
            this.acquireConnIncrement = acquireConnIncrement;
        }

        public void setIdleConnectionTestPeriodSeconds(int idleConnectionTestPeriodSeconds) {
            this.idleConnectionTestPeriodSeconds = idleConnectionTestPeriodSeconds;
        }

        public void setConnectionAcquireRetryAttempts(int connectionAcquireRetryAttempts) {
            this.connectionAcquireRetryAttempts = connectionAcquireRetryAttempts;
        }

        public void setMaxIdleTimeSeconds(int maxIdleTimeSeconds) {
            this.maxIdleTimeSeconds = maxIdleTimeSeconds;
        }

        public void setConnectionCheckoutTimeoutMillis(int connectionCheckoutTimeoutMillis) {
            this.connectionCheckoutTimeoutMillis = connectionCheckoutTimeoutMillis;
        }

        public void setMaxStatements(int maxStatements) {
            this.maxStatements = maxStatements;
        }

        public void setMaxStatementsPerConnection(int maxStatementsPerConnection) {
            this.maxStatementsPerConnection = maxStatementsPerConnection;
        }

        public void setNumberOfHelperThreads(int numberOfHelperThreads) {
            this.numberOfHelperThreads = numberOfHelperThreads;
        }

        public void setConnectionTesterClassName(String connectionTesterClassName) {
            this.connectionTesterClassName = connectionTesterClassName;
        }

        /*----------- Below fields use builder pattern ------------*/

        public RdsDataStoreConfigProperties withConnInitialPoolSize(final int dbConnInitialPoolSize) {
            // Like the JDBC with methods, this returns the outer instance. Switching holders
            // mid-chain works, as in
            // getPool().withConnMaxPoolSize(20).getPool().withConnMinPoolSize(5).
            this.connInitialPoolSize = dbConnInitialPoolSize;
            return RdsDataStoreConfigProperties.this;
        }

        public RdsDataStoreConfigProperties withConnMinPoolSize(final int dbConnMinPoolSize) {
            this.connMinPoolSize = dbConnMinPoolSize;
            return RdsDataStoreConfigProperties.this;
        }

        public RdsDataStoreConfigProperties withConnMaxPoolSize(final int dbConnMaxPoolSize) {
            this.connMaxPoolSize = dbConnMaxPoolSize;
            return RdsDataStoreConfigProperties.this;
        }

        public RdsDataStoreConfigProperties withMaxConnAgeSeconds(final int dbMaxConnAgeSeconds) {
            this.maxConnAgeSeconds = dbMaxConnAgeSeconds;
            return RdsDataStoreConfigProperties.this;
        }

        public RdsDataStoreConfigProperties withAcquireConnIncrement(final int dbAcquireConnIncrement) {
            this.acquireConnIncrement = dbAcquireConnIncrement;
            return RdsDataStoreConfigProperties.this;
        }

        public RdsDataStoreConfigProperties withIdleConnectionTestPeriodSeconds(final int dbIdleConnectionTestPeriodSeconds) {
            this.idleConnectionTestPeriodSeconds = dbIdleConnectionTestPeriodSeconds;
            return RdsDataStoreConfigProperties.this;
        }

        public RdsDataStoreConfigProperties withConnectionAcquireRetryAttempts(final int dbConnectionAcquireRetryAttempts) {
            this.connectionAcquireRetryAttempts = dbConnectionAcquireRetryAttempts;
            return RdsDataStoreConfigProperties.this;
        }

        public RdsDataStoreConfigProperties withMaxIdleTimeSeconds(final int dbMaxIdleTimeSeconds) {
            this.maxIdleTimeSeconds = dbMaxIdleTimeSeconds;
            return RdsDataStoreConfigProperties.this;
        }

        public RdsDataStoreConfigProperties withConnectionCheckoutTimeoutMillis(final int dbConnectionCheckoutTimeoutMillis) {
            // Takes milliseconds, unlike the neighbouring with methods, which take seconds.
            this.connectionCheckoutTimeoutMillis = dbConnectionCheckoutTimeoutMillis;
            return RdsDataStoreConfigProperties.this;
        }

        public RdsDataStoreConfigProperties withMaxStatements(final int dbMaxStatements) {
            // Sets the overall statement limit; the per-connection limit is held separately in
            // maxStatementsPerConnection.
            this.maxStatements = dbMaxStatements;
            return RdsDataStoreConfigProperties.this;
        }

        public RdsDataStoreConfigProperties withMaxStatementsPerConnection(final int dbMaxStatementsPerConnection) {
            this.maxStatementsPerConnection = dbMaxStatementsPerConnection;
            return RdsDataStoreConfigProperties.this;
        }

        public RdsDataStoreConfigProperties withNumberOfHelperThreads(final int dbNumberOfHelperThreads) {
            this.numberOfHelperThreads = dbNumberOfHelperThreads;
            return RdsDataStoreConfigProperties.this;
        }

        public RdsDataStoreConfigProperties withConnectionTesterClassName(final String connectionTesterClassName) {
            // Replaces the tester class name; passing null removes the default string.
            this.connectionTesterClassName = connectionTesterClassName;
            return RdsDataStoreConfigProperties.this;
        }
    }

    /**
     * Hibernate settings. All three fields start at Java defaults: a null dialect and both flags
     * false.
     */
    public class HibernateConfig {
        private String dialect;
        /**
         * Read through isSequenceGen and written through setSequenceGen or withIsSequenceGen.
         */
        private boolean isSequenceGen;
        private boolean debugEnabled;

        public String getDialect() {
            return dialect;
        }

        public boolean isSequenceGen() {
            return isSequenceGen;
        }

        public boolean isDebugEnabled() {
            return debugEnabled;
        }

        public void setDialect(String dialect) {
            this.dialect = dialect;
        }

        public void setSequenceGen(boolean sequenceGen) {
            // Assigns without this because the parameter name differs from the field name.
            isSequenceGen = sequenceGen;
        }

        public void setDebugEnabled(boolean debugEnabled) {
            this.debugEnabled = debugEnabled;
        }

        /*----------- Below fields use builder pattern ------------*/
        public RdsDataStoreConfigProperties withDialect(final String dialect) {
            this.dialect = dialect;
            return RdsDataStoreConfigProperties.this;
        }

        public RdsDataStoreConfigProperties withIsSequenceGen(final boolean isSequenceGen) {
            // Here the parameter shadows the field, so this is required; without it the assignment
            // would only change the parameter.
            this.isSequenceGen = isSequenceGen;
            return RdsDataStoreConfigProperties.this;
        }

        public RdsDataStoreConfigProperties withDebugEnabled(final boolean debugEnabled) {
            // Returns the outer instance, like the other with methods in this holder.
            this.debugEnabled = debugEnabled;
            return RdsDataStoreConfigProperties.this;
        }

    }

    /**
     * Liquibase settings; there is only the changelog location.
     */
    public class LiquibaseConfig {
        /**
         * Defaults to a classpath-prefixed path, so the changelog is used unless a property or
         * setter overrides it.
         */
        private String changeLogFilePath = "classpath:liquibase/changelog.xml";

        public String getChangeLogFilePath() {
            return changeLogFilePath;
        }

        public void setChangeLogFilePath(String changeLogFilePath) {
            this.changeLogFilePath = changeLogFilePath;
        }

        /*----------- Below fields use builder pattern ------------*/

        public RdsDataStoreConfigProperties withChangeLogFilePath(final String changeLogFilePath) {
            // Overrides the preset location and returns the outer instance for further chaining.
            this.changeLogFilePath = changeLogFilePath;
            return RdsDataStoreConfigProperties.this;
        }
    }
}
