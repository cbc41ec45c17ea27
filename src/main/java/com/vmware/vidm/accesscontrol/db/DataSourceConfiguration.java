/*
 * Builds the c3p0 connection pools that the application uses to reach the database: a primary
 * writer pool from the accesscontrol.datastore properties, and a read bean that is either a
 * separate reader pool or the writer pool itself. Both pools draw on one set of pool-sizing fields
 * and the same TLS truststore settings. They also follow the same password rule: no password under
 * passwordless authentication; a mounted file when BROKER_ENV is APPLIANCE; otherwise the
 * configured value, passed through ConfigEncrypter when it is flagged as encrypted. Spring injects
 * every field before either bean method runs, so the methods only read them.
 */
package com.vmware.vidm.accesscontrol.db;

import com.google.common.base.Preconditions;
import com.mchange.v2.c3p0.ComboPooledDataSource;
import com.mchange.v2.c3p0.PooledDataSource;
import com.vmware.horizon.api.ConfigEncrypter;

import java.beans.PropertyVetoException;
import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.Properties;

import javax.sql.DataSource;

import org.apache.commons.lang3.StringUtils;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.beans.factory.annotation.Value;
import org.springframework.context.annotation.Bean;
import org.springframework.context.annotation.Configuration;
import org.springframework.context.annotation.Primary;
import org.springframework.core.env.Environment;

@Configuration
public class DataSourceConfiguration {
    private static final Logger logger = LoggerFactory.getLogger(DataSourceConfiguration.class);
    /**
     * Name of the environment lookup that selects the appliance password path. It is compared
     * case-insensitively with APPLIANCE_EXECUTING_ENV_TYPE, so an unset value falls through to the
     * configured password.
     */
    private static final String BROKER_ENV = "BROKER_ENV";
    private static final String APPLIANCE_EXECUTING_ENV_TYPE = "APPLIANCE";
    /**
     * Pool names given to c3p0 through setDataSourceName. The reader name is also the Spring bean
     * name of the read data source.
     */
    public static final String DATA_SOURCE_NAME = "dataSourceUSG";
    public static final String READ_REPLICA_DATA_SOURCE = "dataSourceReadReplica";

    @Value("${accesscontrol.datastore.jdbc.driverClassName}")
    private String driverClassName;

    @Value("${accesscontrol.datastore.jdbc.url}")
    private String jdbcUrl;

    @Value("${accesscontrol.datastore.jdbc.userName}")
    private String userName;

    /**
     * Used for the writer pool and as the reader's fallback. It goes through the encrypter only
     * when isDbPasswordEncrypted holds.
     */
    @Value("${accesscontrol.datastore.jdbc.password:}")
    private String password;

    /**
     * Defaults to true, so a configured password is treated as cipher text unless this is set to
     * false. The appliance file path ignores it.
     */
    @Value("${accesscontrol.datastore.jdbc.password.encrypted:true}")
    private boolean isDbPasswordEncrypted;

    // c3p0 pooled datasource properties
    @Value("${accesscontrol.datastore.poolConfig.initialPoolSize:10}")
    private int dbConnInitialPoolSize;

    @Value("${accesscontrol.datastore.poolConfig.minPoolSize:10}")
    private int dbConnMinPoolSize;

    /**
     * Pool limits shared by both pools. With the defaults each pool opens 10 connections up front,
     * never drops below 10, grows 10 at a time and stops at 150.
     */
    @Value("${accesscontrol.datastore.poolConfig.maxPoolSize:150}")
    private int dbConnMaxPoolSize;

    @Value("${accesscontrol.datastore.poolConfig.maxConnectionAgeSeconds:3600}")
    private int dbMaxConnAgeSeconds;

    @Value("${accesscontrol.datastore.poolConfig.acquireConnIncrement:10}")
    private int dbAcquireConnIncrement;

    @Value("${accesscontrol.datastore.poolConfig.idleConnectionTestPeriodSeconds:300}")
    private int dbIdleConnectionTestPeriodSeconds;

    @Value("${accesscontrol.datastore.poolConfig.connectionAcquireRetryAttempts:2}")
    private int dbConnectionAcquireRetryAttempts;

    @Value("${accesscontrol.datastore.poolConfig.maxIdleTimeSeconds:300}")
    private int dbMaxIdleTimeSeconds;

    /**
     * Milliseconds a caller waits for a free connection before c3p0 gives up, 30.5 s by default.
     * The other timing values here are in seconds.
     */
    @Value("${accesscontrol.datastore.poolConfig.connectionCheckoutTimeoutMillis:30500}")
    private int dbConnectionCheckoutTimeoutMillis;

    @Value("${accesscontrol.datastore.poolConfig.maxStatements:0}")
    private int dbMaxStatements;

    @Value("${accesscontrol.datastore.poolConfig.maxStatementsPerConnection:7}")
    private int dbMaxStatementsPerConnection;

    @Value("${accesscontrol.datastore.poolConfig.numberOfHelperThreads:3}")
    private int dbNumberOfHelperThreads;

    @Value("${accesscontrol.datastore.poolConfig.connectionTesterClassName:com.mchange.v2.c3p0.impl.DefaultConnectionTester}")
    private String connectionTesterClassName;

    @Value("${accesscontrol.datastore.jdbc.tlsEnabled:false}")
    private boolean isTlsEnabled;

    /**
     * Read only when isTlsEnabled. It is prefixed with "file:" to form the driver's
     * trustCertificateKeyStoreUrl, and the store is opened as type BCFKS.
     */
    @Value("${accesscontrol.datastore.jdbc.truststorePath:/opt/vmware/idm/token/config/trustStore.bcfks}")
    private String truststorePath;

    @Value("${accesscontrol.datastore.jdbc.truststoreEncryptedPassword:}")
    private String truststoreEncryptedPassword;

    /**
     * File that holds the plain database password on the appliance. Its whole content, trimmed of
     * surrounding whitespace such as a trailing newline, becomes the password.
     */
    @Value("${vidb.jdbc.password.file.path:/opt/vmware/idm/secrets/vidb-jdbc-password}")
    private String vidbJdbcPasswordFilePath;

    /**
     * When true, neither pool gets a password, and a configured password only triggers a warning
     * in setPassword.
     */
    @Value("${accesscontrol.datastore.jdbc.passwordlessAuthenticationEnabled:false}")
    private boolean passwordlessAuthenticationEnabled;

    /**
     * Null when unset, which makes the reader pool fall back to userName and password.
     */
    @Value("${usergroup.datastore.jdbc.readonly.userName:#{null}}")
    private String readerUsername;

    @Value("${usergroup.datastore.jdbc.readonly.password:#{null}}")
    private String readerPassword;

    /**
     * Used verbatim as the reader pool's URL, with no fallback to jdbcUrl when it is left empty.
     */
    @Value("${usergroup.datastore.jdbc.readUrl:}")
    private String readJdbcUrl;

    @Value("${usergroup.datastore.jdbc.readReplica.enabled:false}")
    private boolean isReadReplicaEnabled;

    @Bean
    @Primary
    public PooledDataSource dataSource(final ConfigEncrypter configEncrypter, final Environment environment) throws PropertyVetoException {
        ComboPooledDataSource pooledDataSource = new ComboPooledDataSource();
        setProperties(configEncrypter, pooledDataSource, environment);
        pooledDataSource.setInitialPoolSize(dbConnInitialPoolSize);
        pooledDataSource.setMinPoolSize(dbConnMinPoolSize);
        pooledDataSource.setMaxPoolSize(dbConnMaxPoolSize);
        pooledDataSource.setMaxConnectionAge(dbMaxConnAgeSeconds);
        pooledDataSource.setAcquireRetryAttempts(dbConnectionAcquireRetryAttempts);
        pooledDataSource.setMaxIdleTimeExcessConnections(dbMaxIdleTimeSeconds);
        pooledDataSource.setCheckoutTimeout(dbConnectionCheckoutTimeoutMillis);
        pooledDataSource.setAcquireIncrement(dbAcquireConnIncrement);
        pooledDataSource.setIdleConnectionTestPeriod(dbIdleConnectionTestPeriodSeconds);
        pooledDataSource.setMaxStatements(dbMaxStatements);
        pooledDataSource.setMaxStatementsPerConnection(dbMaxStatementsPerConnection);
        pooledDataSource.setNumHelperThreads(dbNumberOfHelperThreads);
        pooledDataSource.setConnectionTesterClassName(connectionTesterClassName);

        pooledDataSource.setDataSourceName(DATA_SOURCE_NAME);
        logger.info("JDBC Url used {} : ", jdbcUrl);
        pooledDataSource.setJdbcUrl(jdbcUrl);
        pooledDataSource.setDriverClass(driverClassName);
        pooledDataSource.setUser(userName);

        return pooledDataSource;
    }

    /*
     * Setting following properties to c3p0 datasource:
     *   trustCertificateKeyStoreUrl, trustCertificateKeyStorePassword: Specifies the url and password for a java KeyStore used to store certificates
     *   verifyServerCertificate: If set, clients will validate the server certificate.
     *   useSSL: If set, establishes an SSL/TLS encrypted connection with the server.
     *   trustCertificateKeyStoreType: Specifies the type of the trustCertificateKeyStoreUrl
     */
    private void setProperties(ConfigEncrypter configEncrypter, ComboPooledDataSource pooledDataSource, Environment environment) {
        // Driver connection properties for the writer pool. When TLS is off and passwordless
        // authentication is on, this set stays empty but is still applied.
        Properties connectionProperties = new Properties();
        if (isTlsEnabled) {
            connectionProperties.setProperty("trustCertificateKeyStoreUrl", "file:" + truststorePath);
            connectionProperties.setProperty("verifyServerCertificate", "true");
            connectionProperties.setProperty("useSSL", "true");
            // Logs the three TLS entries added so far. The truststore password is added only after
            // this line, which keeps it out of the log.
            connectionProperties.forEach((k, v) -> logger.info("JDBC connection TLS enabled: key={}; value={};", k, v));
            connectionProperties.setProperty("trustCertificateKeyStorePassword",
                    configEncrypter.decrypt(truststoreEncryptedPassword));
            connectionProperties.setProperty("trustCertificateKeyStoreType", "BCFKS");
        }

        if (!passwordlessAuthenticationEnabled) {
            String decryptedPassword;
            // getProperty returns null when BROKER_ENV is unset, and equalsIgnoreCase(null) is
            // false. So only an explicit APPLIANCE, in any case, takes the file path.
            if (APPLIANCE_EXECUTING_ENV_TYPE.equalsIgnoreCase(environment.getProperty(BROKER_ENV))) {
                logger.info("VIDB_JDBC_PASSWORD is being fetched from file system for Appliance");
                try {
                    // On the appliance the file content is used as is, without decryption,
                    // whatever isDbPasswordEncrypted says.
                    decryptedPassword = Files.readString(Path.of(vidbJdbcPasswordFilePath)).trim();
                } catch (IOException e) {
                    logger.error("Failed to read database password from mounted file: {}", vidbJdbcPasswordFilePath, e);
                    // Wrapping the IOException aborts creation of the dataSource bean, so the
                    // context cannot start without the password.
                    throw new RuntimeException("Could not load database password from file.", e);
                }
            } else {
                decryptedPassword = decryptPasswordIfEncrypted(configEncrypter);
            }
            // The writer password travels in the driver properties, while the reader pool receives
            // its password through setPassword instead.
            connectionProperties.setProperty("password", decryptedPassword);
        }
        pooledDataSource.setProperties(connectionProperties);
    }

    /**
     * Example: with the default flag true, the configured value goes through
     * configEncrypter.decrypt; with false, it is returned unchanged.
     */
    private String decryptPasswordIfEncrypted(final ConfigEncrypter configEncrypter) {
        return isDbPasswordEncrypted ? configEncrypter.decrypt(password) : password;
    }

    @Bean(READ_REPLICA_DATA_SOURCE)
    public DataSource dataSourceReadReplica(DataSource dataSource, final ConfigEncrypter configEncrypter, final Environment environment) throws PropertyVetoException {
        if(isReadReplicaEnabled) {
            logger.info("Read replica enabled. Creating reader datasource");
            return createDataSource(configEncrypter, environment, true);
        }
        logger.info("Read replica disabled. Re-using writer datasource as reader");
        return dataSource;
    }

    /**
     * Builds a complete pool for either role: isReader switches the user, password, URL and pool
     * name, while TLS and sizing come from the same fields the writer uses. The only call here
     * passes isReader as true.
     */
    private ComboPooledDataSource createDataSource(ConfigEncrypter configEncrypter, Environment environment, boolean isReader) throws PropertyVetoException {
        Properties connectionProperties = new Properties();
        if (isTlsEnabled) {
            connectionProperties.setProperty("trustCertificateKeyStoreUrl", "file:" + truststorePath);
            connectionProperties.setProperty("verifyServerCertificate", "true");
            connectionProperties.setProperty("useSSL", "true");
            connectionProperties.setProperty("trustCertificateKeyStorePassword",
                    configEncrypter.decrypt(truststoreEncryptedPassword));
            connectionProperties.setProperty("trustCertificateKeyStoreType", "BCFKS");
        } else {
            //disable SSL for read replica when TLS is not configured
            connectionProperties.setProperty("sslMode", "DISABLED");
            // Without TLS, this pool turns SSL off explicitly through both sslMode and useSSL. The
            // writer sets no SSL property in that case.
            connectionProperties.setProperty("useSSL", "false");
        }
        ComboPooledDataSource pooledDataSource = new ComboPooledDataSource();
        pooledDataSource.setProperties(connectionProperties);
        pooledDataSource.setDriverClass(driverClassName);
        // Example: a configured reader user "ro" gives user "ro"; an unset reader user gives the
        // writer's userName.
        if (isReader && readerUsername != null) {
            pooledDataSource.setUser(readerUsername);
        } else {
            pooledDataSource.setUser(userName);
        }
        setPassword(pooledDataSource, configEncrypter, environment, isReader);

        if (isReader) {
            pooledDataSource.setJdbcUrl(readJdbcUrl);
        } else {
            pooledDataSource.setJdbcUrl(jdbcUrl);
        }
        // Same sizing as the writer, so with a reader pool enabled this process can hold up to
        // twice maxPoolSize connections.
        pooledDataSource.setInitialPoolSize(dbConnInitialPoolSize);
        pooledDataSource.setMinPoolSize(dbConnMinPoolSize);
        pooledDataSource.setMaxPoolSize(dbConnMaxPoolSize);
        pooledDataSource.setMaxConnectionAge(dbMaxConnAgeSeconds);
        pooledDataSource.setAcquireRetryAttempts(dbConnectionAcquireRetryAttempts);
        pooledDataSource.setMaxIdleTimeExcessConnections(dbMaxIdleTimeSeconds);
        pooledDataSource.setCheckoutTimeout(dbConnectionCheckoutTimeoutMillis);
        pooledDataSource.setAcquireIncrement(dbAcquireConnIncrement);
        pooledDataSource.setIdleConnectionTestPeriod(dbIdleConnectionTestPeriodSeconds);
        pooledDataSource.setMaxStatements(dbMaxStatements);
        pooledDataSource.setConnectionTesterClassName(connectionTesterClassName);
        pooledDataSource.setMaxStatementsPerConnection(dbMaxStatementsPerConnection);
        pooledDataSource.setNumHelperThreads(dbNumberOfHelperThreads);
        pooledDataSource.setDataSourceName(isReader ? READ_REPLICA_DATA_SOURCE : DATA_SOURCE_NAME);

        return pooledDataSource;
    }

    /**
     * Sets one pool's password according to its role. Passwordless mode leaves it unset, and the
     * appliance path reads the one shared file for writer and reader alike. Otherwise the role's
     * configured value is checked for null and decrypted when flagged.
     */
    private void setPassword(ComboPooledDataSource pooledDataSource, ConfigEncrypter configEncrypter, Environment environment, boolean isReader) {
        // Check if passwordless authentication is enabled
        if (passwordlessAuthenticationEnabled) {
            // Warns when either configured password is non-empty, whichever role is being built.
            if (StringUtils.isNotEmpty(password) || StringUtils.isNotEmpty(readerPassword)) {
                logger.warn("The datastore jdbc password should not be provided when passwordless authentication is enabled");
            }
            // Skip password setting when passwordless authentication is enabled
            return;
        }
        // Example: a reader with readerPassword set uses that value; a reader with it unset, or
        // the writer, uses password.
        String passwordToUse = (isReader && readerPassword != null) ? readerPassword : password;
        String decryptedPassword;

        if (APPLIANCE_EXECUTING_ENV_TYPE.equalsIgnoreCase(environment.getProperty(BROKER_ENV))) {
            logger.info("VIDB_JDBC_PASSWORD is being fetched from file system for Appliance");
            try {
                decryptedPassword = Files.readString(Path.of(vidbJdbcPasswordFilePath)).trim();
            } catch (IOException e) {
                logger.error("Failed to read database password from mounted file: {}", vidbJdbcPasswordFilePath, e);
                throw new RuntimeException("Could not load database password from file.", e);
            }
        } else {
            // Throws IllegalArgumentException when the chosen password is null, which stops pool
            // creation.
            Preconditions.checkArgument(passwordToUse != null,
                    "Datastore jdbc password is required when passwordless authentication is not enabled.");
            // The same encryption flag governs the reader password too.
            decryptedPassword = isDbPasswordEncrypted ? configEncrypter.decrypt(passwordToUse) : passwordToUse;
        }

        pooledDataSource.setPassword(decryptedPassword);
    }
}
