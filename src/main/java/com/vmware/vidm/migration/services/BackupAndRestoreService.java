/*
 * Backs up one PostgreSQL schema's tables, a set of keystore files and two secret properties to an
 * SFTP server, and restores them into the configuration table and schema of another instance.
 * After a restore it rewrites stored settings and OAuth2 redirect URIs, then restarts a Kubernetes
 * deployment. performBackup and performRestore return an in-progress response at once while a
 * background task runs the steps in a fixed order. Each step writes status and progress percent
 * into the shared MigrationRun. Steps open their own SFTP clients and JDBC connections instead of
 * sharing them. checkPodRestartStatus is then polled to settle the restart as success or failure.
 */
package com.vmware.vidm.migration.services;

import com.fasterxml.jackson.databind.JsonNode;
import com.fasterxml.jackson.databind.ObjectMapper;
import com.fasterxml.jackson.databind.node.ArrayNode;
import com.fasterxml.jackson.databind.node.ObjectNode;
import com.vmware.horizon.api.ConfigEncrypter;
import com.vmware.vidm.accesscontrol.DeploymentType;
import com.vmware.vidm.accesscontrol.IdentityBrokerPropertiesService;
import com.vmware.vidm.accesscontrol.OAuth2ClientService;
import com.vmware.vidm.accesscontrol.VIDBPropertiesMedia;
import com.vmware.vidm.accesscontrol.exceptions.OAuth2ClientNotFoundException;
import com.vmware.vidm.accesscontrol.model.OAuth2Client;
import com.vmware.vidm.migration.MigrationExceptionResolver;
import com.vmware.vidm.migration.MigrationInvocationResponseMedia;
import com.vmware.vidm.migration.MigrationStatusMedia;
import com.vmware.vidm.migration.SftpClient;
import com.vmware.vidm.migration.SftpDetailsMedia;
import com.vmware.vidm.migration.datastore.MigrationRunDataService;
import com.vmware.vidm.migration.datastore.model.MigrationErrorType;
import com.vmware.vidm.migration.datastore.model.MigrationRun;
import com.vmware.vidm.migration.datastore.model.MigrationStatus;
import com.vmware.vidm.migration.exception.ConfigBackupException;
import com.vmware.vidm.migration.exception.ConfigRestoreException;
import com.vmware.vidm.migration.exception.DatabaseBackupException;
import com.vmware.vidm.migration.exception.DatabaseRestorationException;
import com.vmware.vidm.migration.exception.MigrationException;
import com.vmware.vidm.migration.exception.MigrationExecutionException;
import com.vmware.vidm.migration.exception.MigrationNotFoundException;
import com.vmware.vidm.migration.exception.SecretsBackupException;
import com.vmware.vidm.migration.exception.SecretsRestoreException;
import com.vmware.vidm.migration.exception.ServiceRestartException;
import com.vmware.vidm.migration.exception.SftpOperationException;

import io.kubernetes.client.openapi.ApiClient;
import io.kubernetes.client.openapi.ApiException;
import io.kubernetes.client.openapi.apis.AppsV1Api;
import io.kubernetes.client.openapi.apis.CoreV1Api;
import io.kubernetes.client.openapi.models.V1ContainerState;
import io.kubernetes.client.openapi.models.V1ContainerStatus;
import io.kubernetes.client.openapi.models.V1Deployment;
import io.kubernetes.client.openapi.models.V1Pod;
import io.kubernetes.client.openapi.models.V1PodList;
import io.kubernetes.client.util.Config;

import jakarta.annotation.PostConstruct;

import java.io.BufferedReader;
import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.io.UncheckedIOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.sql.Connection;
import java.sql.DatabaseMetaData;
import java.sql.DriverManager;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Statement;
import java.time.Duration;
import java.time.Instant;
import java.time.LocalDateTime;
import java.time.ZoneOffset;
import java.time.ZonedDateTime;
import java.time.format.DateTimeFormatter;
import java.time.format.DateTimeParseException;
import java.util.ArrayList;
import java.util.Base64;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Optional;
import java.util.Properties;
import java.util.Set;
import java.util.concurrent.CompletableFuture;
import java.util.concurrent.CompletionException;
import java.util.regex.Pattern;
import java.util.stream.Collectors;

import org.apache.commons.lang3.StringUtils;
import org.postgresql.copy.CopyManager;
import org.postgresql.core.BaseConnection;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.beans.factory.annotation.Value;
import org.springframework.core.env.Environment;
import org.springframework.stereotype.Service;

/**
 * A Spring singleton, so every migration run shares its fields, including the password field that
 * init and performRestore replace at run time.
 */
@Service
public class BackupAndRestoreService {

    private static final Logger logger = LoggerFactory.getLogger(BackupAndRestoreService.class);

    /**
     * Builds a PostgreSQL CopyManager for a given driver connection; both the COPY TO export and
     * the COPY FROM import go through it.
     */
    private final CopyManagerFactory copyManagerFactory;
    private final IdentityBrokerPropertiesService identityBrokerPropertiesService;
    private final MigrationRunDataService migrationRunDataService;
    /**
     * Used only to decrypt the configured database password when it is flagged as encrypted and
     * the environment is not the appliance.
     */
    private final ConfigEncrypter configEncrypter;
    private final Environment environment;
    private final ObjectMapper objectMapper;
    /**
     * Turns a caught Throwable into the error type and message stored on the MigrationRun.
     */
    private final MigrationExceptionResolver migrationExceptionResolver;
    private final OAuth2ClientService oAuth2ClientService;

    public BackupAndRestoreService(CopyManagerFactory copyManagerFactory, MigrationRunDataService migrationRunDataService,
                                   IdentityBrokerPropertiesService identityBrokerPropertiesService,
                                   ConfigEncrypter configEncrypter, Environment environment,
                                   ObjectMapper objectMapper, MigrationExceptionResolver migrationExceptionResolver,
                                   OAuth2ClientService oAuth2ClientService) {
        this.copyManagerFactory = copyManagerFactory;
        this.migrationRunDataService = migrationRunDataService;
        this.identityBrokerPropertiesService = identityBrokerPropertiesService;
        this.configEncrypter = configEncrypter;
        this.environment = environment;
        this.objectMapper = objectMapper;
        this.migrationExceptionResolver = migrationExceptionResolver;
        this.oAuth2ClientService = oAuth2ClientService;
    }

    /**
     * Pattern.matches() must match the whole name, so the leading ".*" lets any table name ending
     * in "eventlog", in any case, match. This pattern appears in all three skip lists, so such
     * tables are never exported, truncated or imported.
     */
    private static final Pattern EVENTLOG_PATTERN = Pattern.compile(".*eventlog$", Pattern.CASE_INSENSITIVE);
    /**
     * Tables matched here get no CSV file. On restore they are then neither truncated nor
     * imported, because both steps look for the table's CSV in the listing.
     */
    private static final Pattern[] SKIP_BACKUP_PATTERNS = { EVENTLOG_PATTERN };
    /**
     * Tables matched here are not imported even when a CSV exists. A table that is in this list
     * but not in the truncation list is emptied and left empty if its CSV was backed up. For
     * example, "distributedlockstate" matches here but not there, so its CSV causes truncation and
     * no import.
     */
    private static final Pattern[] SKIP_RESTORATION_PATTERNS = {
            Pattern.compile("^distributedlockstate$", Pattern.CASE_INSENSITIVE),
            Pattern.compile(".*_qrtz_.*", Pattern.CASE_INSENSITIVE),
            Pattern.compile("^calc_lib_calculatorConfiguration$", Pattern.CASE_INSENSITIVE),
            Pattern.compile("^migration_migrationrun$", Pattern.CASE_INSENSITIVE),
            Pattern.compile("^acs_databasechangeloglock$", Pattern.CASE_INSENSITIVE),
            Pattern.compile("^acs_databasechangelog$", Pattern.CASE_INSENSITIVE),
            Pattern.compile("^ACS_ReadOnlyInfo$", Pattern.CASE_INSENSITIVE),
            EVENTLOG_PATTERN
    };
    /**
     * Every pattern here also appears in the restoration skip list, so these tables keep the rows
     * the target already has. This includes the migration run table, so the current run's own row
     * survives the restore.
     */
    private static final Pattern[] SKIP_TRUNCATION_PATTERNS =  {
            Pattern.compile("^migration_migrationrun$", Pattern.CASE_INSENSITIVE),
            Pattern.compile("^acs_databasechangelog$", Pattern.CASE_INSENSITIVE),
            Pattern.compile("^ACS_ReadOnlyInfo$", Pattern.CASE_INSENSITIVE),
            EVENTLOG_PATTERN
    };
    /**
     * Clients looked up in the "HWS" tenant whose redirect URI host is replaced after a restore. A
     * lookup failure here fails the restore.
     */
    private static final String[] ROOT_TENANT_CLIENTS_NEED_PATCHING = {"vidb_ui_internal_client"};
    /**
     * Looked up in each tenant of EXISTING_TENANTS. A missing client, or any error while patching
     * it, is only logged.
     */
    private static final String TEST_LOGIN_FLOW_CLIENT = "vidb_ui_validate_login_internal_client";
    private static final String[] EXISTING_TENANTS = {"HWS", "CUSTOMER"};
    /**
     * A letter or underscore followed by letters, digits or underscores. "ACS_User" passes, while
     * "my-table" or "a;b" are rejected before being placed into TRUNCATE text.
     */
    private static final Pattern VALID_IDENTIFIER = Pattern.compile("^[a-zA-Z_][a-zA-Z0-9_]*$");

    /**
     * These three constants are used as column aliases in the sequence query and then read back by
     * name in processSequenceForSynchronization, so the two places must use the same strings.
     */
    private static final String COLUMN_SEQUENCE_NAME = "sequencename";
    private static final String TABLE_NAME = "table_name";
    private static final String COLUMN_NAME = "column_name";
    private static final String CLIENTID = "clientId";
    private static final String CLIENTS = "clients";
    private static final String VALUE = "value";

    @Value("${accesscontrol.datastore.jdbc.url}")
    private String jdbcUrl;
    @Value("${accesscontrol.datastore.jdbc.userName}")
    private String userName;
    /**
     * Defaults to null when unset. Unless passwordless authentication is enabled, init replaces
     * this value with a plaintext password that is read from a file or decrypted.
     */
    @Value("${accesscontrol.datastore.jdbc.password:#{null}}")
    private String password;
    @Value("${accesscontrol.datastore.schema}")
    private String schema;
    /**
     * When non-blank, this value takes priority over vidbFqdn as the host segment. It is used for
     * backup folder names, partial cleanup and redirect URI patching.
     */
    @Value("${accesscontrol.http.server.hostname:}")
    private String httpServerHostname;
    @Value("${vidb.fqdn:}")
    String vidbFqdn;
    @Value("${accesscontrol.datastore.jdbc.passwordlessAuthenticationEnabled:false}")
    private boolean passwordlessAuthenticationEnabled;
    /**
     * Defaults to true, so the configured password is passed through ConfigEncrypter.decrypt
     * unless this is explicitly turned off.
     */
    @Value("${accesscontrol.datastore.jdbc.password.encrypted:true}")
    private boolean isDbPasswordEncrypted;
    @Value("${vidb.jdbc.password.file.path:/opt/vmware/idm/secrets/vidb-jdbc-password}")
    private String vidbJdbcPasswordFilePath;
    /**
     * Directory holding the masterkeys and configkeystore files. When it is exactly the crypto
     * subfolder checked in isCryptoConfigStoreSeparate, the backup also includes the root folder's
     * keystores.
     */
    @Value("${crypto.configstore.path:/opt/vmware/idm/accesscontrol/config/}")
    private String cryptoConfigStorePath;

    @PostConstruct
    public void init() {
        if (!passwordlessAuthenticationEnabled) {
            this.password = getPostgresPassword(configEncrypter, environment);
        }
    }

    /**
     * Guarantees a trailing slash so that file names can be appended directly. For example "a/b"
     * becomes "a/b/" and "a/b/" stays unchanged. A blank or null path is returned unchanged.
     */
    private String getConfigStoreBasePath() {
        return (StringUtils.isNotBlank(cryptoConfigStorePath) && !cryptoConfigStorePath.endsWith("/"))
            ? cryptoConfigStorePath + "/" : cryptoConfigStorePath;
    }

    /**
     * Trailing slashes are stripped before comparing with one fixed crypto subfolder path. A null
     * value becomes "" and counts as not separate, as does any other folder.
     */
    private boolean isCryptoConfigStoreSeparate() {
        String normalized = cryptoConfigStorePath != null ? cryptoConfigStorePath.replaceAll("/+$", "") : "";
        return "/opt/vmware/idm/accesscontrol/config/crypto".equals(normalized);
    }

    /**
     * Resolves full paths for the masterkeys and configkeystore files under
     * the configured crypto config store path.
     */
    private List<String> getConfigFilePaths() {
        // The four names are concatenated directly onto the base, which relies on
        // getConfigStoreBasePath adding the slash. The list order is also the upload order in
        // backupConfigs.
        String base = getConfigStoreBasePath();
        return List.of(
                base + "masterkeys.pass",
                base + "masterkeys.bcfks",
                base + "configkeystore.pass",
                base + "configkeystore.bcfks");
    }

    /**
     * The background task runs on the common ForkJoinPool and its future is discarded. The
     * returned future is already complete and does not reflect the background work, so callers
     * follow progress and failures through the stored MigrationRun.
     */
    public CompletableFuture<MigrationInvocationResponseMedia> performBackup(final SftpDetailsMedia sftpDetails, final MigrationRun migrationRun) {
        CompletableFuture.runAsync(() -> performBackupInternal(sftpDetails, migrationRun));
        MigrationInvocationResponseMedia migrationInvocationResponseMedia = new MigrationInvocationResponseMedia();
        migrationInvocationResponseMedia.setMigrationRunId(migrationRun.getRunId());
        // Converts by constant name, so MigrationStatusMedia must declare a BACKUP_IN_PROGRESS
        // constant, or valueOf throws IllegalArgumentException.
        migrationInvocationResponseMedia.setStatus(MigrationStatusMedia.valueOf(MigrationStatus.BACKUP_IN_PROGRESS.toString()));
        return CompletableFuture.completedFuture(migrationInvocationResponseMedia);
    }

    /**
     * Runs the backup steps in order: tables, which move progress up to 90, then configs at 95 and
     * secrets on embedded deployments only, then 100 and BACKUP_SUCCESS. A failing step records
     * BACKUP_FAILED and throws, which stops the remaining steps.
     */
    public void performBackupInternal(final SftpDetailsMedia sftpDetails, final MigrationRun migrationRun) {
        migrationRun.setStatus(MigrationStatus.BACKUP_IN_PROGRESS);
        // The status is persisted before the long table export so that pollers see the run as in
        // progress. The call blocks until the update finishes.
        migrationRunDataService.updateMigrationRun(migrationRun).join();

        // Computed once, so tables, configs and secrets all land under the same timestamped folder
        // even if the backup spans several seconds.
        String baseRemotePath = getBaseRemotePath(sftpDetails.getPath());

        // The tables are exported before the deployment type is checked, so appliance deployments
        // also get a table backup.
        backupTables(sftpDetails, baseRemotePath, migrationRun);
        CompletableFuture<VIDBPropertiesMedia> propertiesMedia =
                this.identityBrokerPropertiesService.getIdentityBrokerProperties();

        try {
            if (propertiesMedia.join().getDeploymentType().equals(DeploymentType.EMBEDDED)) {
                logger.info("Proceeding with Configs and secrets backup as the deployment type is Embedded");
                backupConfigs(sftpDetails, baseRemotePath, migrationRun);
                backupSecrets(sftpDetails, baseRemotePath, migrationRun);
            } else {
                logger.info("Skipping Configs and secrets back up as the deployment type is Appliance");
            }
        } catch (RuntimeException e) {
            // join wraps failures in CompletionException, so the cause is unwrapped to record the
            // underlying error rather than the wrapper.
            Throwable ex = (e instanceof CompletionException) ? e.getCause() : e;
            logger.error("exception encountered while fetching VIDB deployment type", ex);
            // Restores the interrupt flag so that the interruption is not lost when the step fails
            // with a different exception.
            if(ex instanceof InterruptedException){
                Thread.currentThread().interrupt();
            }
            updateMigrationRunWithError(migrationRun, MigrationStatus.BACKUP_FAILED, ex);
            throw MigrationExecutionException.backUpStepFailed();
        }
        migrationRun.setMigrationProgressPercent(100);
        migrationRun.setStatus(MigrationStatus.BACKUP_SUCCESS);
        // Storing the full folder path in the payload is what lets a later restore without an
        // explicit path find this backup through getLatestMigrationRunBackupSuccess.
        migrationRun.getPayload().getSftpDetails().setPath(baseRemotePath);
        migrationRunDataService.updateMigrationRun(migrationRun).join();
    }

    /**
     * Builds prefix, then host, then a UTC timestamp in yyyyMMdd_HHmmss form. With a blank
     * writable base and host "h1" the result is "vcf/vidb/migration/h1/" followed by the
     * timestamp. Each call reads the clock again, so two calls within one second return the same
     * folder.
     */
    public String getBaseRemotePath(final String writableBasePath) {
        String timestamp = DateTimeFormatter.ofPattern("yyyyMMdd_HHmmss").format(LocalDateTime.now(ZoneOffset.UTC));

        // If both host settings are blank, the host segment is empty and the path contains two
        // consecutive slashes.
        String hostnamePart = StringUtils.isNotBlank(httpServerHostname)? httpServerHostname: vidbFqdn;
        String prefix = buildPrefixWithWritableBasePath(writableBasePath);
        // prefix has only the writableBasePath, appliance fqdn and timestamp will make folder per instance
        logger.info("Using SFTP base path prefix: {}", prefix);
        return (prefix + hostnamePart + "/" + timestamp);
    }

    /**
     * Blank input gives the bare default prefix. Otherwise SftpClient.toRelativePath converts the
     * path, and a trailing slash is ensured before the fixed suffix. If the converted value is
     * "upload", the result is "upload/vcf/vidb/migration/". extractWritableBasePath performs the
     * reverse split.
     */
    public static String buildPrefixWithWritableBasePath(final String writableBasePath) {
        if (StringUtils.isBlank(writableBasePath)) {
            return "vcf/vidb/migration/";
        }
        String relative = SftpClient.toRelativePath(writableBasePath);
        String normalizedBase = relative.endsWith("/")
                ? relative
                : relative + "/";
        return normalizedBase + "vcf/vidb/migration/";
    }


    /**
     * The BROKER_ENV property chooses the source. The appliance reads a mounted file and trims it,
     * which drops a trailing newline. Other environments use the configured value, decrypted when
     * flagged. A read failure becomes DatabaseRestorationException, also when this runs from init
     * during a backup.
     */
    private String getPostgresPassword(ConfigEncrypter configEncrypter, Environment environment) {
        String decryptedPassword;
        // On the appliance the password is read from the mounted file, otherwise the configured one is used
        if ("APPLIANCE".equalsIgnoreCase(environment.getProperty("BROKER_ENV"))) {
            logger.info("VIDB_JDBC_PASSWORD is being fetched from file system for Appliance");
            try {
                decryptedPassword = Files.readString(Path.of(vidbJdbcPasswordFilePath)).trim();
            } catch (IOException ex) {
                logger.error("Failed to read database password from mounted file: {}", vidbJdbcPasswordFilePath, ex);
                throw new DatabaseRestorationException(ex);
            }
        }else{
            decryptedPassword = decryptPasswordIfEncrypted(configEncrypter);
        }
        return decryptedPassword;
    }

    /**
     * Decrypts whatever the password field currently holds, so it is correct only while the field
     * still has the injected value. The only later refresh, in performRestore, uses the appliance
     * branch, which reads the file instead of calling this method.
     */
    private String decryptPasswordIfEncrypted(ConfigEncrypter configEncrypter) {
        return isDbPasswordEncrypted ? configEncrypter.decrypt(password) : password;
    }

    /**
     * Streams each table with COPY TO STDOUT as CSV with a header row straight into an SFTP output
     * stream, so no local file is written. Any exception marks the run BACKUP_FAILED and is
     * rethrown as DatabaseBackupException. Files already uploaded remain on the server.
     */
    public void backupTables(final SftpDetailsMedia sftpDetails, final String baseRemotePath, final MigrationRun migrationRun){
        ZonedDateTime start = ZonedDateTime.now(ZoneOffset.UTC);
        logger.info("Database backup started at {}", start);

        try (Connection conn = DriverManager.getConnection(jdbcUrl, userName, password)) {
            logger.info("Database connection established");

            // Only base tables of the configured schema are listed, not views. The order follows
            // the query result, which has no ORDER BY.
            List<String> tableNames = getTablesInSchema(conn, schema);
            logger.info("Found {} tables in schema '{}' to back up", tableNames.size(), schema);

            // The CopyManager is bound to this connection. unwrap requires the PostgreSQL driver's
            // connection, or it throws SQLException.
            CopyManager copyManager = copyManagerFactory.create(conn.unwrap(BaseConnection.class));

            try (SftpClient client = createAndConnectSftpClient(sftpDetails)) {
                String remotePath = baseRemotePath + "/tables/";
                // The folder is created up front because getOutputStream writes into it for every
                // table.
                client.ensureRemoteDirectoryExists(remotePath);
                int tablesProcessed = 0;
                for (String table : tableNames) {
                    if (matchesAnyPattern(table, SKIP_BACKUP_PATTERNS)) {
                        logger.info("Skipping backup for table: {}", table);
                        // A skipped table still counts toward the total, so progress can still
                        // reach 90 when the last table is exported. The progress update itself
                        // waits for the next exported table.
                        tablesProcessed++;
                        continue;
                    }
                    // The schema goes in unquoted, so PostgreSQL folds it to lower case. The table
                    // name is double-quoted to keep its exact case.
                    String copyQuery = "COPY " + schema + ".\"" + table + "\" TO STDOUT WITH CSV HEADER";
                    String filePath = remotePath + table + ".csv";

                    // Closing the stream finishes the remote file before progress is reported for
                    // it.
                    try (OutputStream sftpOutputStream = client.getOutputStream(filePath)) {
                        copyManager.copyOut(copyQuery, sftpOutputStream);
                        logger.info("Successfully streamed table {} to {}", table, filePath);
                        tablesProcessed++;
                        // Export is scaled to 90 percent. For example, 45 of 50 tables gives
                        // round(0.9 × 100 × 0.9) = 81, and the configs step later sets 95.
                        int migrationPercentage = (int) Math.round(((double) tablesProcessed / tableNames.size()) * 100 * 0.90);
                        migrationRun.setMigrationProgressPercent(migrationPercentage);
                        migrationRunDataService.updateMigrationRun(migrationRun).join();
                    }
                }
            }
        } catch (Exception ex) {
            logger.error("Backup failed due to exception", ex);
            updateMigrationRunWithError(migrationRun, MigrationStatus.BACKUP_FAILED, ex);
            throw new DatabaseBackupException(ex);
        }
        logDuration("database", start, "backup");
    }

    /**
     * Copies two properties from the local access control properties file into a JSON object and
     * uploads it as secrets.json. Any failure marks the run BACKUP_FAILED and throws
     * SecretsBackupException.
     */
    public void backupSecrets(final SftpDetailsMedia sftpDetails, final String baseRemotePath, final MigrationRun migrationRun) {

        ZonedDateTime start = ZonedDateTime.now(ZoneOffset.UTC);
        logger.info("Secrets backup started at {}", start);
        try (SftpClient client = createAndConnectSftpClient(sftpDetails)) {
            String secretsPath = baseRemotePath + "/secrets/";
            logger.info("Creating secrets directory: {}", secretsPath);
            client.ensureRemoteDirectoryExists(secretsPath);
            // Read secrets from application.properties
            Properties accessControlProps = new Properties();
            // The whole file is read into memory before loading. Properties.load with an
            // InputStream decodes it as ISO-8859-1.
            byte[] acBytes = Files.readAllBytes(Paths.get("/opt/vmware/idm/accesscontrol/config/application.properties"));
            InputStream in = new ByteArrayInputStream(acBytes);
            accessControlProps.load(in);
            ObjectNode secretsJson = objectMapper.createObjectNode();
            // A missing property makes getProperty return null, which Jackson's put stores as a
            // JSON null. updatePropertiesWithSecrets skips nulls on restore.
            secretsJson.put("accesscontrol.auth.client.secret.encrypted",accessControlProps.getProperty("accesscontrol.auth.client.secret.encrypted"));
            secretsJson.put("crypto.masterKeyStorePwd",accessControlProps.getProperty("crypto.masterKeyStorePwd"));
            byte[] jsonBytes = objectMapper.writeValueAsBytes(secretsJson);
            String remoteFilePath = secretsPath + "secrets.json";
            logger.info("Uploading secrets file to: {}", remoteFilePath);
            client.uploadFile(jsonBytes, remoteFilePath);
            logger.info("Successfully backed up secrets to {}", remoteFilePath);
        } catch (RuntimeException | IOException ex) {
            logger.error("error while backing up secrets ", ex);

            updateMigrationRunWithError(migrationRun, MigrationStatus.BACKUP_FAILED, ex);
            throw new SecretsBackupException(ex);
        }
        logDuration("secrets", start, "backup");
    }

    /**
     * The schema is bound as a parameter instead of being concatenated. An empty schema yields an
     * empty list, and the export loop then uploads nothing.
     */
    private List<String> getTablesInSchema(Connection conn, String schema) throws SQLException {
        List<String> tables = new ArrayList<>();
        String sql = "SELECT table_name FROM information_schema.tables WHERE table_schema = ? AND table_type = 'BASE TABLE'";

        try (PreparedStatement stmt = conn.prepareStatement(sql)) {
            stmt.setString(1, schema);
            try (ResultSet rs = stmt.executeQuery()) {
                while (rs.next()) {
                    String tableName = rs.getString("table_name");
                    tables.add(tableName);
                }
            }
        }

        return tables;
    }


    /**
     * Uploads the keystore files as base64 text. Restore stores that text unchanged in the
     * configuration table's value column. A missing local file raises NoSuchFileException, which
     * is an IOException and leads to BACKUP_FAILED. Progress becomes 95 only after every file is
     * uploaded.
     */
    public void backupConfigs(final SftpDetailsMedia sftpDetails, final String baseRemotePath, final MigrationRun migrationRun) {

        ZonedDateTime start = ZonedDateTime.now(ZoneOffset.UTC);
        logger.info("Config files backup started at {}", start);

        try(SftpClient client = createAndConnectSftpClient(sftpDetails)){
            String accessControlPath = baseRemotePath + "/configs/";
            client.ensureRemoteDirectoryExists(accessControlPath);

            // Read only the required config files, located under the configured crypto config store path,
            // and write them base64 encoded to the sftp server

            for (String configFile : getConfigFilePaths()) {
                logger.info("Processing config file: {}", configFile);
                // Keeps the part after the last slash, so "a/b/masterkeys.pass" is stored remotely
                // as "masterkeys.pass".
                String fileName = configFile.substring(configFile.lastIndexOf('/') + 1);
                // accessControlPath already ends with a slash, so remote paths contain a doubled
                // slash. processConfigFile builds the same form when reading them back.
                String remoteFilePath = accessControlPath + "/" + fileName;
                byte[] fileData = Files.readAllBytes(Paths.get(configFile));
                byte[] base64EncodedData = Base64.getEncoder().encode(fileData);
                logger.info("Uploading config file to: {}", remoteFilePath);
                client.uploadFile(base64EncodedData, remoteFilePath);
                logger.info("Successfully uploaded config file {} to {}", configFile, remoteFilePath);
            }

            // When crypto.configstore.path points to the crypto subfolder, also back up
            // the keystore files of the root config folder.
            if (isCryptoConfigStoreSeparate()) {
                // Files uploaded with the accesscontrol_ prefix are what updateConfigsInDatabase
                // uses to detect separate mode on restore.
                backupRootConfigKeystoreFiles(client, accessControlPath);
            }
        } catch (RuntimeException | IOException ex) {
            logger.error("config files back up failed {}", ex.getMessage(), ex);

            updateMigrationRunWithError(migrationRun, MigrationStatus.BACKUP_FAILED, ex);
            throw new ConfigBackupException(ex);
        }
        migrationRun.setMigrationProgressPercent(95);
        migrationRunDataService.updateMigrationRun(migrationRun).join();
        logDuration("configs", start, "backup");
    }

    /**
     * Backs up the keystore files of the root config folder under an accesscontrol_ prefixed
     * name, so they can be told apart from the crypto folder keystores on restore.
     */
    private void backupRootConfigKeystoreFiles(SftpClient client, String accessControlPath) throws IOException {
        // Only the two configkeystore files are taken from the root folder. Their remote names
        // gain the accesscontrol_ prefix that isRootLevelKeystoreBackup looks for.
        String rootConfigDir = "/opt/vmware/idm/accesscontrol/config/";
        String[] keystoreFiles = {
                "configkeystore.bcfks",
                "configkeystore.pass"
        };
        for (String fileName : keystoreFiles) {
            String localPath = rootConfigDir + fileName;
            String remoteFileName = "accesscontrol_" + fileName;
            String remoteFilePath = accessControlPath + "/" + remoteFileName;
            logger.info("Backing up root-level config file {} as {}", localPath, remoteFileName);
            byte[] fileData = Files.readAllBytes(Paths.get(localPath));
            byte[] base64EncodedData = Base64.getEncoder().encode(fileData);
            client.uploadFile(base64EncodedData, remoteFilePath);
            logger.info("Successfully uploaded root-level config file {} to {}", localPath, remoteFilePath);
        }
    }

    /**
     * Uses the hour, minute and second parts, so days are dropped. For example, 3725 seconds is
     * logged as 1h 2m 5s, while 25 hours shows as 1h.
     */
    private void logDuration(String label, ZonedDateTime startTime, String action) {
        Duration duration = Duration.between(startTime, ZonedDateTime.now(ZoneOffset.UTC));
        logger.info("{} {} completed in: {}h {}m {}s", label, action,
                duration.toHoursPart(), duration.toMinutesPart(), duration.toSecondsPart());
    }

    /**
     * Needs a full-string match and stops at the first pattern that matches. An empty pattern
     * array returns false.
     */
    private boolean matchesAnyPattern(String tableName, Pattern[] patterns) {
        for (Pattern pattern : patterns) {
            if (pattern.matcher(tableName).matches()) {
                return true;
            }
        }
        return false;
    }

    /**
     * Synchronously marks the run RESTORE_IN_PROGRESS, works out the backup folder and may reload
     * the password. It then starts a background chain: tables, configs, secrets, redirect
     * patching, seed-data cleanup, RESTORE_SUCCESS and finally restartService. An exception in one
     * step ends the chain there.
     */
    public CompletableFuture<MigrationInvocationResponseMedia> performRestore(final SftpDetailsMedia sftpDetails, final MigrationRun migrationRun) throws MigrationException {
        logger.info("Perform restore operation started for runId: {}", migrationRun.getRunId());
        migrationRun.setStatus(MigrationStatus.RESTORE_IN_PROGRESS);
        migrationRunDataService.updateMigrationRun(migrationRun).join();
        String baseRemotePath = null;
        // An explicit path selects a backup written elsewhere, such as by another instance. A
        // blank path falls back to the newest successful backup recorded in the datastore.
        if (StringUtils.isNotBlank(sftpDetails.getPath())) {
            baseRemotePath = sftpDetails.getPath();
            logger.info("Embedded to Appliance restore triggered with the backup path provided in sftpDetails {}", baseRemotePath);
        } else {
            CompletableFuture<Optional<MigrationRun>> latestBackupSuccessMigration = migrationRunDataService.getLatestMigrationRunBackupSuccess();
            try {
                Optional<MigrationRun> latestBackupSuccessRunOptional = latestBackupSuccessMigration.join();
                if (latestBackupSuccessRunOptional.isEmpty()) {
                    logger.info("Could not find migrationRun entry with a successful Appliance backup to perform restore.");
                    throw new MigrationNotFoundException();
                } else {
                    logger.info("Found migrationRun entry with successful Appliance backup to perform restore.");
                }
                MigrationRun latestBackupSuccessRun = latestBackupSuccessRunOptional.get();
                // This is the folder path that performBackupInternal stored in the payload when
                // that backup succeeded.
                baseRemotePath = latestBackupSuccessRun.getPayload().getSftpDetails().getPath();
            } catch (RuntimeException e) {
                Throwable ex = (e instanceof CompletionException) ? e.getCause() : e;
                logger.error("exception encountered while fetching the latest successful backup migration run", ex);
                if(ex instanceof InterruptedException){
                    Thread.currentThread().interrupt();
                }
                updateMigrationRunWithError(migrationRun, MigrationStatus.RESTORE_FAILED, ex);
                throw MigrationExecutionException.restoreStepFailed();
            }
        }
        final String finalBaseRemotePath = baseRemotePath;
        // On the appliance the password file is read again, so the restore uses the file content
        // present now rather than what init read at startup.
        if (!passwordlessAuthenticationEnabled && "APPLIANCE".equalsIgnoreCase(environment.getProperty("BROKER_ENV"))) {
            this.password = getPostgresPassword(configEncrypter, environment);
        }
        // Runs on the common ForkJoinPool. Each step handles its own error recording, and the
        // returned future is not kept.
        CompletableFuture.runAsync(() -> {
            restoreTables(sftpDetails, finalBaseRemotePath, migrationRun);
            restoreConfigs(sftpDetails, finalBaseRemotePath, migrationRun);
            restoreSecrets(sftpDetails, finalBaseRemotePath, migrationRun);
            replaceEmbeddedReferencesInData(migrationRun);
            removeAccessControlClientIdFromSeedData();
            migrationRun.setMigrationProgressPercent(100);
            migrationRun.setStatus(MigrationStatus.RESTORE_SUCCESS);
            migrationRunDataService.updateMigrationRun(migrationRun).join();
            restartService(migrationRun);
        });
        // The background task mutates the same MigrationRun instance, so this persist may run
        // concurrently with the task's own updates.
        migrationRunDataService.updateMigrationRun(migrationRun).join();

        MigrationInvocationResponseMedia migrationInvocationResponseMedia = new MigrationInvocationResponseMedia();
        migrationInvocationResponseMedia.setMigrationRunId(migrationRun.getRunId());
        // Requires a RESTORE_IN_PROGRESS constant in MigrationStatusMedia, as valueOf matches by
        // name.
        migrationInvocationResponseMedia.setStatus(MigrationStatusMedia.valueOf(MigrationStatus.RESTORE_IN_PROGRESS.toString()));
        return CompletableFuture.completedFuture(migrationInvocationResponseMedia);
    }

    /**
     * Writes the backed-up config files into the configuration table. An empty configs folder
     * still sets progress to 95 and returns. Runtime failures mark the run RESTORE_FAILED and are
     * rethrown as ConfigRestoreException.
     */
    public void restoreConfigs(final SftpDetailsMedia sftpDetails, final String path, final MigrationRun migrationRun) throws ConfigRestoreException {
        ZonedDateTime start = ZonedDateTime.now(ZoneOffset.UTC);
        logger.info("Configs restore started at {}", start);
        try (   SftpClient client = createAndConnectSftpClient(sftpDetails)
        ) {
            String configsRemoteDir = path + "/configs/";
            // Creating the folder when it is absent lets a backup without configs, such as one
            // from an appliance, list as empty instead of failing.
            client.ensureRemoteDirectoryExists(configsRemoteDir);
            List<String> fileNames = client.listFiles(configsRemoteDir);

            if (fileNames.isEmpty()) {
                logger.info("No configuration files found in SFTP directory: {}", configsRemoteDir);
                migrationRun.setMigrationProgressPercent(95);
                migrationRunDataService.updateMigrationRun(migrationRun).join();
                logDuration("configs", start, "restore");
                return;
            }
            // Whether the listing contains the accesscontrol_ keystore names decides separate or
            // same mode inside this call.
            updateConfigsInDatabase(fileNames, client, configsRemoteDir);
        } catch (RuntimeException ex) {
            logger.error("failed while restoring config files into the database {}", ex.getMessage(), ex);

            updateMigrationRunWithError(migrationRun, MigrationStatus.RESTORE_FAILED, ex);
            throw new ConfigRestoreException(ex);
        }
        migrationRun.setMigrationProgressPercent(95);
        migrationRunDataService.updateMigrationRun(migrationRun).join();
        logDuration("configs", start, "restore");
    }

    /**
     * The caller owns the returned client and closes it with try-with-resources. A connection
     * failure is logged and rethrown unchanged.
     */
    private  SftpClient createAndConnectSftpClient(SftpDetailsMedia details) throws SftpOperationException {
        try {
            SftpClient client = new SftpClient(details.getHost(), details.getPort(), details.getUsername(), details.getPassword());
            client.connectWithRetry(3, 10_000);
            return client;
        } catch (SftpOperationException ex) {
            logger.error("Failed to create or connect SFTP client", ex);
            throw ex;
        }
    }

    /**
     * Prepares the three statements once on one connection and reuses them for every file. In
     * separate mode the stored config store path gains /crypto. Otherwise the crypto_ keystore
     * rows are deleted and /crypto is stripped. With autocommit on, a failure partway through
     * leaves the earlier files already updated.
     */
    private void updateConfigsInDatabase(List<String> fileNames, SftpClient client, String remoteDir) throws ConfigRestoreException {
        // For example, a listing containing "accesscontrol_configkeystore.pass" turns separate
        // mode on.
        boolean backupHasRootLevelKeystores = fileNames.stream()
                .anyMatch(this::isRootLevelKeystoreBackup);
        logger.info("Backup contains root-level keystore files: {}", backupHasRootLevelKeystores);

        try (Connection conn = DriverManager.getConnection(jdbcUrl, userName, password);
             PreparedStatement updatePs = conn.prepareStatement(
                     "UPDATE vidb_init_service_configuration set value = ? WHERE key = ?");
             PreparedStatement insertPs = conn.prepareStatement(
                     "INSERT INTO vidb_init_service_configuration (key, value) VALUES (?, ?)");
             PreparedStatement deletePs = conn.prepareStatement(
                     "DELETE FROM vidb_init_service_configuration WHERE key = ?")) {
            logger.info("Database connection established");
            for (String fileName : fileNames) {
                processConfigFile(fileName, client, remoteDir, updatePs, insertPs, backupHasRootLevelKeystores);
            }
            // Post-restore fixups depending on backup scenario
            if (backupHasRootLevelKeystores) {
                appendCryptoSuffixToConfigStorePath(conn);
            } else {
                deleteCryptoKeystoreKeys(deletePs);
                removeCryptoSuffixFromConfigStorePath(conn);
            }
        } catch (SQLException ex) {
            logger.error("Error while connecting to database", ex);
            throw new ConfigRestoreException(ex);
        } catch (IOException ex) {
            logger.error("Error while updating crypto.configstore.path in application.properties", ex);
            throw new ConfigRestoreException(ex);
        }
    }

    private void processConfigFile(String fileName, SftpClient client, String remoteDir,
                                   PreparedStatement updatePs, PreparedStatement insertPs,
                                   boolean backupHasRootLevelKeystores) throws ConfigRestoreException {
        // remoteDir already ends with a slash, matching the doubled slash used when backupConfigs
        // uploaded the file.
        String remoteFilePath = remoteDir + "/" + fileName;
        try (InputStream fileStream = client.getInputStream(remoteFilePath)) {
            logger.info("Downloaded config file from SFTP: {}", remoteFilePath);
            // The content is the base64 text as uploaded and is stored without being decoded.
            String fileContent = new String(fileStream.readAllBytes(), StandardCharsets.UTF_8);

            if (backupHasRootLevelKeystores) {
                restoreConfigFileSeparateMode(fileName, fileContent, updatePs, insertPs);
            } else {
                restoreConfigFileSameMode(fileName, fileContent, updatePs);
            }
        } catch (SQLException | IOException ex) {
            logger.error("Exception while updating the configs in the database.", ex);
            throw new ConfigRestoreException(ex);
        } catch (SftpOperationException ex) {
            logger.error("Exception while downloading the config files", ex);
            throw new ConfigRestoreException(ex);
        }
    }

    /**
     * Handles file restore when the backup contains root-level keystore files
     * (accesscontrol_*). Those are restored under their own key, the crypto folder
     * keystores under crypto_ keys and all other files under accesscontrol_ keys.
     */
    private void restoreConfigFileSeparateMode(String fileName, String fileContent,
                                                PreparedStatement updatePs,
                                                PreparedStatement insertPs) throws SQLException, ConfigRestoreException {
        // Mapping for separate mode: "accesscontrol_configkeystore.pass" keeps its name as key,
        // "configkeystore.bcfks" becomes "crypto_configkeystore.bcfks" and is upserted, and
        // "masterkeys.pass" becomes "accesscontrol_masterkeys.pass", which must already exist as a
        // row.
        if (isRootLevelKeystoreBackup(fileName)) {
            String dbKey = fileName; // fileName already has accesscontrol_ prefix
            updateConfigInDb(updatePs, dbKey, fileContent, fileName);
        } else if ("configkeystore.bcfks".equals(fileName)
                || "configkeystore.pass".equals(fileName)) {
            // Keystores from the crypto folder are stored as crypto_ configs
            String cryptoDbKey = "configkeystore.bcfks".equals(fileName)
                    ? "crypto_configkeystore.bcfks" : "crypto_configkeystore.pass";
            upsertConfigInDb(updatePs, insertPs, cryptoDbKey, fileContent, fileName);
        } else {
            String dbKey = "accesscontrol_" + fileName;
            updateConfigInDb(updatePs, dbKey, fileContent, fileName);
        }
    }

    /**
     * Handles file restore when the backup has no root-level keystore files:
     * every file is restored under its accesscontrol_ key.
     */
    private void restoreConfigFileSameMode(String fileName, String fileContent,
                                            PreparedStatement updatePs) throws SQLException, ConfigRestoreException {
        // For example "configkeystore.pass" updates the row "accesscontrol_configkeystore.pass". A
        // missing row aborts the restore of the remaining files.
        String dbKey = "accesscontrol_" + fileName;
        updateConfigInDb(updatePs, dbKey, fileContent, fileName);
    }

    /**
     * Exact, case-sensitive comparison against the two prefixed names written by
     * backupRootConfigKeystoreFiles.
     */
    private boolean isRootLevelKeystoreBackup(String fileName) {
        return "accesscontrol_configkeystore.bcfks".equals(fileName)
                || "accesscontrol_configkeystore.pass".equals(fileName);
    }

    /**
     * Updates only, never inserts. Zero affected rows throws a ConfigRestoreException without a
     * cause.
     */
    private void updateConfigInDb(PreparedStatement updatePs, String dbKey, String fileContent,
                                   String fileName) throws SQLException, ConfigRestoreException {
        updatePs.setString(1, fileContent);
        updatePs.setString(2, dbKey);
        int updated = updatePs.executeUpdate();
        if (updated > 0) {
            logger.info("Updated config '{}' in the database with DB key '{}'.", fileName, dbKey);
        } else {
            logger.error("No DB row found to update for config '{}' with DB key '{}'", fileName, dbKey);
            throw new ConfigRestoreException();
        }
    }

    /**
     * Inserts or updates a crypto_ config key in the database.
     * Used when writing crypto_configkeystore.bcfks / .pass during separate-mode restore.
     */
    private void upsertConfigInDb(PreparedStatement updatePs, PreparedStatement insertPs,
                                   String dbKey, String fileContent,
                                   String fileName) throws SQLException, ConfigRestoreException {
        // Try UPDATE first
        updatePs.setString(1, fileContent);
        // A separate UPDATE followed by INSERT on zero rows. The crypto_ rows may be missing on
        // the target, and an insert in that case avoids failing.
        updatePs.setString(2, dbKey);
        int updated = updatePs.executeUpdate();
        if (updated > 0) {
            logger.info("Updated config '{}' in the database with DB key '{}'.", fileName, dbKey);
        } else {
            // Row doesn't exist — INSERT it
            logger.info("No existing row for DB key '{}', inserting new row.", dbKey);
            insertPs.setString(1, dbKey);
            insertPs.setString(2, fileContent);
            insertPs.executeUpdate();
            logger.info("Inserted config '{}' in the database with DB key '{}'.", fileName, dbKey);
        }
    }

    /**
     * Appends the /crypto suffix to crypto.configstore.path in accesscontrol_application.properties,
     * unless it already ends with it. Called when the backup had separate mode.
     */
    private void appendCryptoSuffixToConfigStorePath(Connection conn) throws SQLException, IOException {
        // For example "x/config/" is normalised to "x/config" and stored as "x/config/crypto",
        // while "x/config/crypto/" is left unchanged. A missing property becomes "" and is stored
        // as "/crypto". Re-encoding through Properties.store drops the original comments and
        // ordering.
        String configKey = "accesscontrol_application.properties";
        String encodedProperties = fetchOptionalConfigValue(conn, configKey);
        if (encodedProperties == null) {
            logger.warn("accesscontrol_application.properties not found in DB; skipping crypto.configstore.path update.");
            return;
        }
        Properties props = decodeProperties(encodedProperties);
        String currentPath = props.getProperty("crypto.configstore.path", "");
        String normalizedPath = currentPath.replaceAll("/+$", "");
        if (!normalizedPath.endsWith("/crypto")) {
            String newPath = normalizedPath + "/crypto";
            props.setProperty("crypto.configstore.path", newPath);
            String encoded = encodeProperties(props);
            persistConfigValue(conn, configKey, encoded);
            logger.info("Updated {} from '{}' to '{}' in accesscontrol_application.properties",
                    "crypto.configstore.path", currentPath, newPath);
        } else {
            logger.info("{} already ends with /crypto: '{}'",
                    "crypto.configstore.path", currentPath);
        }
    }

    /**
     * Deletes crypto_ keystore keys from vidb_init_service_configuration.
     * Used when restoring a default-path backup.
     */
    private void deleteCryptoKeystoreKeys(PreparedStatement deletePs) throws SQLException {
        // Rows that do not exist are only logged, so this is safe to run against a target with no
        // crypto_ rows.
        String[] cryptoKeys = {"crypto_configkeystore.bcfks", "crypto_configkeystore.pass"};
        for (String key : cryptoKeys) {
            deletePs.setString(1, key);
            int deleted = deletePs.executeUpdate();
            if (deleted > 0) {
                logger.info("Deleted DB key '{}' from vidb_init_service_configuration.", key);
            } else {
                logger.info("DB key '{}' did not exist; nothing to delete.", key);
            }
        }
    }

    /**
     * Removes /crypto suffix from crypto.configstore.path in accesscontrol_application.properties.
     * Called when restoring a default-path backup.
     */
    private void removeCryptoSuffixFromConfigStorePath(Connection conn) throws SQLException, IOException {
        String configKey = "accesscontrol_application.properties";
        String encodedProperties = fetchOptionalConfigValue(conn, configKey);
        if (encodedProperties == null) {
            logger.warn("accesscontrol_application.properties not found in DB; skipping crypto.configstore.path update.");
            return;
        }
        Properties props = decodeProperties(encodedProperties);
        String currentPath = props.getProperty("crypto.configstore.path", "");
        String normalizedPath = currentPath.replaceAll("/+$", "");
        if (normalizedPath.endsWith("/crypto")) {
            // For example "x/config/crypto/" is normalised, has "/crypto" cut off, and is stored
            // as "x/config".
            String newPath = normalizedPath.substring(0, normalizedPath.length() - "/crypto".length());
            props.setProperty("crypto.configstore.path", newPath);
            String encoded = encodeProperties(props);
            persistConfigValue(conn, configKey, encoded);
            logger.info("Updated {} from '{}' to '{}' in accesscontrol_application.properties",
                    "crypto.configstore.path", currentPath, newPath);
        } else {
            logger.info("{} does not end with /crypto: '{}'; no change needed.",
                    "crypto.configstore.path", currentPath);
        }
    }

    /**
     * Reads secrets.json from the secrets folder and merges it into the stored properties. An
     * empty folder returns early without logging a duration. Failures mark the run RESTORE_FAILED
     * and throw SecretsRestoreException without a cause.
     */
    public void restoreSecrets(final SftpDetailsMedia sftpDetails, final String path, final MigrationRun migrationRun) throws SecretsRestoreException {
        ZonedDateTime start = ZonedDateTime.now(ZoneOffset.UTC);
        logger.info("Secrets restore started at {}", start);
        try (SftpClient client = createAndConnectSftpClient(sftpDetails)) {
            String secretsDir = path + "/secrets/";
            client.ensureRemoteDirectoryExists(secretsDir);
            List<String> fileNames = client.listFiles(secretsDir);
            if (fileNames.isEmpty()) {
                logger.info("No secrets json file found in SFTP directory: {}", secretsDir);
                return;
            }
            String secretsFilePath = secretsDir + "secrets.json";
            try (InputStream fileStream = client.getInputStream(secretsFilePath)) {
                logger.info("Downloaded secrets JSON file from: {}", secretsFilePath);
                Map<String, String> secrets = parseSecrets(fileStream);
                // Both property sets are updated on a fresh connection opened inside
                // updateSecretsInDatabase.
                updateSecretsInDatabase(secrets);
                logger.info("Secrets successfully restored into database.");
            }
        } catch (RuntimeException | IOException ex) {
            logger.error("Unexpected failure during secrets restore.", ex);
            updateMigrationRunWithError(migrationRun, MigrationStatus.RESTORE_FAILED, ex);
            throw new SecretsRestoreException();
        }
        logDuration("secrets", start, "restore");
    }

    /**
     * Replaces the host part of redirect URIs for the fixed root-tenant clients and the optional
     * test login client. The host is httpServerHostname when set, otherwise vidbFqdn. A
     * root-tenant failure marks the run RESTORE_FAILED and throws restoreStepFailed.
     */
    public void replaceEmbeddedReferencesInData(final MigrationRun migrationRun){
        logger.info("Started data patching for embedded references.");
        try {
            //For now only FQDN part is being updated , the rest of the URI is as is.
            String hostName = StringUtils.isNotBlank(httpServerHostname)? httpServerHostname: vidbFqdn;
            // Update redirect uris for vIDB UI in root tenant (and replace embedded FQDN with appliance FQDN)
            patchRootTenantClients(hostName);
            // Update redirect uri for the Test Login Flow client, only if it exists.
            patchTestLoginFlowClient(hostName);
            logger.info("Data patching done for embedded references.");
        } catch (RuntimeException e) {
            Throwable ex = (e instanceof CompletionException) ? e.getCause() : e;
            logger.info("Error during data patching:", ex);
            migrationRun.setErrorType(MigrationErrorType.DATA_PATCHING_ERROR);
            updateMigrationRunWithError(migrationRun, MigrationStatus.RESTORE_FAILED, ex);
            throw MigrationExecutionException.restoreStepFailed();
        }
    }

    private void patchRootTenantClients(final String hostName) {
        logger.info("Root tenant clients patching started.");
        for(String client: ROOT_TENANT_CLIENTS_NEED_PATCHING) {
            //These clients will be present in root tenant
            OAuth2Client oAuth2Client = oAuth2ClientService.getOAuth2ClientByClientId("HWS",client).join();
            updateRedirectUriInAppliance(oAuth2Client, hostName);
        }
        logger.info("Root tenant clients patched successfully.");
    }

    /**
     * Checks both tenants in turn. Errors from lookup or update are logged and the loop moves to
     * the next tenant, so this method does not fail the restore.
     */
    private void patchTestLoginFlowClient(final String hostName) {
        logger.info("Trying to patch Test Login Flow client if exists.");
        for(String tenant: EXISTING_TENANTS) {
            try {
                OAuth2Client oAuth2Client = oAuth2ClientService.getOAuth2ClientByClientId(tenant, TEST_LOGIN_FLOW_CLIENT).join();
                updateRedirectUriInAppliance(oAuth2Client, hostName);
                logger.info("Successfully patched Test Login Flow client for tenant : {}", tenant);
            } catch (OAuth2ClientNotFoundException ex) {
                logger.info("No Test login flow client found for patching data for tenant: {}", tenant);
            } catch (RuntimeException ex) {
                logger.error("Failure during patching of Test login flow client: ", ex);
            }
        }
        logger.info("Test Login Flow client patched if exists.");
    }

    private void updateRedirectUriInAppliance(final OAuth2Client oAuth2Client, final String hostName) {
        String redirectUri = oAuth2Client.getRedirectUri();
        //For now only FQDN part is being updated , the rest of the URI is as is.
        String updatedUrl = redirectUri.replaceFirst("(?<=://)[^/]+", hostName);
        oAuth2Client.setRedirectUri(updatedUrl);
        oAuth2ClientService.updateOAuth2Client(oAuth2Client, false, false).join();
    }

    /**
     * Reads into a raw Map, so a JSON null is returned as a null value that
     * updatePropertiesWithSecrets then ignores.
     */
    private Map<String, String> parseSecrets(InputStream fileStream) throws SecretsRestoreException {
        ObjectMapper localObjectMapper = new ObjectMapper();
        try {
            return localObjectMapper.readValue(fileStream, Map.class);
        } catch (IOException ex) {
            logger.error("Failed to parse secrets JSON file", ex);
            throw new SecretsRestoreException(ex);
        }
    }

    /**
     * Both encoded values are computed before anything is written, so a missing access control
     * properties row aborts with no write. Crypto properties are written only when their row
     * exists and the secret is non-blank.
     */
    private void updateSecretsInDatabase(Map<String, String> secrets) throws SecretsRestoreException {
        try (Connection conn = DriverManager.getConnection(jdbcUrl, userName, password)) {
            logger.info("Database connection established for secrets restore.");

            String encodedAccessControlProps = applySecretsToAccessControlProperties(conn, secrets);
            String encodedCryptoPropsToPersist = applyCryptoMasterKeyStorePwdFromSecrets(conn, secrets);

            // - Restore application properties first
            // - Then restore crypto properties in a separate statement
            persistConfigValue(conn, "accesscontrol_application.properties", encodedAccessControlProps);
            if (encodedCryptoPropsToPersist != null) {
                persistConfigValue(conn, "crypto_application.properties", encodedCryptoPropsToPersist);
            }
        } catch (SQLException ex) {
            logger.error("Database connection failed during secrets restore.", ex);
            throw new SecretsRestoreException(ex);
        } catch (IOException ex) {
            logger.error("Failed to encode the access properties before updating in the database", ex);
            throw new SecretsRestoreException(ex);
        }

    }

    /**
     * Fetches the stored base64 properties, applies the secrets and re-encodes them. The result
     * replaces the whole stored value.
     */
    private String applySecretsToAccessControlProperties(Connection conn, Map<String, String> secrets) throws SecretsRestoreException, IOException {
        String encodedProperties = fetchExistingProperties(conn);
        Properties accessControlProps = decodeProperties(encodedProperties);
        updatePropertiesWithSecrets(accessControlProps, secrets);
        return encodeProperties(accessControlProps);
    }

    /**
     * The number of updated rows is not checked, so a missing key is a silent no-op.
     */
    private void persistConfigValue(Connection conn, String configKey, String encodedValue) throws SQLException {
        try (PreparedStatement ps = conn.prepareStatement(
                "UPDATE vidb_init_service_configuration set value = ? WHERE key = ?")) {
            ps.setString(1, encodedValue);
            ps.setString(2, configKey);
            ps.executeUpdate();
        }
    }

    /**
     * Returns null, meaning nothing to write, when the crypto_application.properties row is absent
     * or the secret is null or blank.
     */
    private String applyCryptoMasterKeyStorePwdFromSecrets(Connection conn, Map<String, String> secrets) throws SQLException, IOException {
        String encodedCryptoProps = fetchOptionalConfigValue(conn, "crypto_application.properties");
        if (encodedCryptoProps == null) {
            return null;
        }

        String masterKeyStorePwd = secrets.get("crypto.masterKeyStorePwd");
        if (masterKeyStorePwd == null || masterKeyStorePwd.isBlank()) {
            return null;
        }

        Properties cryptoProps = decodeProperties(encodedCryptoProps);
        cryptoProps.setProperty("crypto.masterKeyStorePwd", masterKeyStorePwd);
        logger.info("Restored crypto.masterKeyStorePwd from secrets for crypto_application.properties.");
        return encodeProperties(cryptoProps);
    }

    /**
     * Returns null both when there is no row and when the value column is SQL NULL.
     */
    private String fetchOptionalConfigValue(Connection conn, String configKey) throws SQLException {
        try (PreparedStatement ps = conn.prepareStatement(
                "SELECT value FROM vidb_init_service_configuration WHERE key = ?")) {
            ps.setString(1, configKey);
            try (ResultSet rs = ps.executeQuery()) {
                return rs.next() ? rs.getString(VALUE) : null;
            }
        }
    }

    /**
     * Unlike fetchOptionalConfigValue, a missing row here is an error, because the secrets restore
     * has no other properties to merge into.
     */
    private String fetchExistingProperties(Connection conn) throws SecretsRestoreException {
        String key = "accesscontrol_application.properties";
        try (PreparedStatement ps = conn.prepareStatement(
                "SELECT value FROM vidb_init_service_configuration WHERE key = ?")) {
            ps.setString(1, key);
            try (ResultSet rs = ps.executeQuery()) {
                if (rs.next()) {
                    return rs.getString(VALUE);
                } else {
                    logger.error("access control properties not found in the appliance postgres database");
                    throw new SecretsRestoreException();
                }
            }
        } catch (SQLException ex) {
            logger.error("error while fetching existing properties from the database ", ex);
            throw new SecretsRestoreException(ex);
        }
    }

    /**
     * The basic base64 decoder throws IllegalArgumentException on invalid characters. Loading from
     * an InputStream decodes the bytes as ISO-8859-1.
     */
    private Properties decodeProperties(String base64Encoded) throws IOException {
        Properties props = new Properties();
        try (InputStream in = new ByteArrayInputStream(Base64.getDecoder().decode(base64Encoded))) {
            props.load(in);
        }
        return props;
    }

    /**
     * Only non-null secrets overwrite values, so keys missing from secrets.json keep the target's
     * values. crypto.masterKeyStorePwd is also written into the access control properties.
     */
    private void updatePropertiesWithSecrets(Properties props, Map<String, String> secrets) {
        if (secrets.get("accesscontrol.auth.client.secret.encrypted") != null) {
            props.setProperty("accesscontrol.auth.client.secret.encrypted", secrets.get("accesscontrol.auth.client.secret.encrypted"));
        }
        if (secrets.get("crypto.masterKeyStorePwd") != null) {
            props.setProperty("crypto.masterKeyStorePwd", secrets.get("crypto.masterKeyStorePwd"));
        }
    }

    /**
     * store writes a timestamp comment line and escapes characters outside ISO-8859-1 before
     * base64 encoding. The IOException is wrapped because writing to memory has no checked failure
     * to report.
     */
    private String encodeProperties(Properties props){
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        try {
            props.store(out, null);
        } catch (IOException ex) {
            throw new UncheckedIOException(ex);
        }
        return Base64.getEncoder().encodeToString(out.toByteArray());
    }

    /**
     * Removes the 'accesscontrol_client_id' entry from the clients array of
     * accesscontrol_seed-data.json in vidb_init_service_configuration.
     */
    public void removeAccessControlClientIdFromSeedData() throws MigrationException {
        // Decodes the base64 JSON, removes the first client whose clientId equals
        // "accesscontrol_client_id" and writes the re-encoded JSON back. It writes even when
        // nothing matched. A missing row or an SQL or parse error becomes
        // DatabaseRestorationException.
        logger.info("Starting removal of 'accesscontrol_client_id' from accesscontrol_seed-data.json");
        try (Connection conn = DriverManager.getConnection(jdbcUrl, userName, password)) {
            String base64EncodedJson = fetchAccessControlSeedData(conn);

            String decodedJson = new String(Base64.getDecoder().decode(base64EncodedJson), StandardCharsets.UTF_8);
            ObjectMapper localObjectMapper = new ObjectMapper();
            JsonNode rootNode = localObjectMapper.readTree(decodedJson);
            if (rootNode == null) {
                logger.error("objectMapper.readTree returned null for decoded JSON: {}", decodedJson);
                throw new DatabaseRestorationException("Failed to remove 'accesscontrol_client_id' from accesscontrol_seed-data.json");
            }

            // Handle "clients" array as root
            if (rootNode.has(CLIENTS)) {
                ArrayNode clientsNode = (ArrayNode) rootNode.get(CLIENTS);
                for (int i = 0; i < clientsNode.size(); i++) {
                    JsonNode client = clientsNode.get(i);
                    if (client.has(CLIENTID)
                            && "accesscontrol_client_id".equals(client.get(CLIENTID).asText())) {
                        // Stopping right after the removal keeps index i from skipping the element
                        // that shifts into its place.
                        clientsNode.remove(i);
                        logger.info("Removed 'accesscontrol_client_id' entry from clients array.");
                        break;
                    }
                }
            }

            String updatedJson = localObjectMapper.writeValueAsString(rootNode);
            updateAccessControlSeedData(conn, updatedJson);

        } catch (SQLException | IOException e) {
            logger.error("Error during removal of 'accesscontrol_client_id' from accesscontrol_seed-data.json", e);
            throw new DatabaseRestorationException("Failed to remove 'accesscontrol_client_id' from accesscontrol_seed-data.json", e);
        }
    }

    public String fetchAccessControlSeedData(Connection conn) throws SQLException, MigrationException {
        // The key is a literal in the SQL text, so no parameter is bound.
        String sql = "SELECT value FROM vidb_init_service_configuration WHERE key = 'accesscontrol_seed-data.json'";
            try (PreparedStatement ps = conn.prepareStatement(sql);
                 ResultSet rs = ps.executeQuery()) {
                if (rs.next()) {
                    return rs.getString(VALUE);
                } else {
                    logger.error("accesscontrol_seed-data.json not found in the database.");
                    throw new DatabaseRestorationException("accesscontrol_seed-data.json not found.");
                }
            }
    }

    private void updateAccessControlSeedData(Connection conn, String updatedJson) throws SQLException {
        // Encoded as UTF-8 bytes, matching the UTF-8 decoding in
        // removeAccessControlClientIdFromSeedData.
        String updatedBase64EncodedJson = Base64.getEncoder().encodeToString(updatedJson.getBytes(StandardCharsets.UTF_8));
        String sql = "UPDATE vidb_init_service_configuration set value = ? WHERE key = ?";
        try (PreparedStatement ps = conn.prepareStatement(sql)) {
            ps.setString(1, updatedBase64EncodedJson);
            ps.setString(2, "accesscontrol_seed-data.json");
            ps.executeUpdate();
            logger.info("Successfully updated accesscontrol_seed-data.json in the database after removing 'accesscontrol_client_id'.");
        }
    }


    /**
     * Opens and connects its own SFTP client and lists the tables folder. Each file name stands
     * for one table, for example "ACS_User.csv". Runtime failures are unwrapped from
     * CompletionException, recorded as RESTORE_FAILED and rethrown as restoreStepFailed.
     */
    private void restoreTables(final SftpDetailsMedia sftpDetails, final String baseRemotePath, final MigrationRun migrationRun){
        try {
            ZonedDateTime start = ZonedDateTime.now(ZoneOffset.UTC);
            logger.info("Database restoration started at {} for runId: {}", start, migrationRun.getRunId());
            try (SftpClient client = new SftpClient(sftpDetails.getHost(), sftpDetails.getPort(), sftpDetails.getUsername(), sftpDetails.getPassword())) {
                client.connectWithRetry(3, 10_000);
                String remoteTableDataPath = baseRemotePath + "/tables/";
                List<String> fileNames = client.listFiles(remoteTableDataPath);
                logger.info("Found {} files in remote path '{}' for restoration", fileNames.size(), remoteTableDataPath);
                restoreTables(fileNames, remoteTableDataPath, client, migrationRun);
            }
        } catch (RuntimeException e) {
            Throwable ex = (e instanceof CompletionException) ? e.getCause() : e;
            logger.error("Unexpected failure during restore of tables in database.", ex);
            updateMigrationRunWithError(migrationRun, MigrationStatus.RESTORE_FAILED, ex);
            throw MigrationExecutionException.restoreStepFailed();
        }
    }

    private void restoreTables(List<String> fileNames, String remoteTableDataPath, SftpClient client, MigrationRun migrationRun) throws DatabaseRestorationException {
        // One connection serves truncation, every COPY and the sequence reset, so the autocommit
        // switches in performTableRestoration affect all the later statements.
        try (Connection conn = DriverManager.getConnection(jdbcUrl, userName, password)) {
            restoreTables(fileNames, remoteTableDataPath, client, conn, migrationRun);
        } catch (SQLException e) {
            logger.error("Failed to get table dependencies: {}", e.getMessage(), e);
            throw new DatabaseRestorationException(e);
        }
    }

    private void restoreTables(
            List<String> fileNames,
            String remoteTableDataPath,
            SftpClient client,
            Connection conn,
            MigrationRun migrationRun
    ) throws SQLException, DatabaseRestorationException {

        // Keys are the target schema's tables and values the tables they reference. Tables that
        // exist only in the backup are therefore never imported.
        Map<String, Set<String>> dependencies = getTableDependencies(conn, schema);

        // Truncation is children first and restoration parents first. For example, if B references
        // A, A is restored before B and B is truncated before A.
        List<String> truncationOrder = getTableProcessingOrder(new ArrayList<>(dependencies.keySet()), dependencies, true);
        List<String> restorationOrder = getTableProcessingOrder(new ArrayList<>(dependencies.keySet()), dependencies, false);

        logger.info("Tables will be truncated in this order: {}", truncationOrder);
        logger.info("Tables will be restored in this order: {}", restorationOrder);

        truncateTables(truncationOrder, fileNames, conn, migrationRun);
        restoreDataToTables(restorationOrder, fileNames, remoteTableDataPath, client, conn, migrationRun);
        // Runs after every import, so sequences reset by TRUNCATE … RESTART IDENTITY are moved
        // back past the imported ids.
        synchronizeSequences(conn);
    }

    private void synchronizeSequences(Connection conn) throws DatabaseRestorationException {
        logger.info("Starting sequence synchronization for all sequences");
        // Index 0 counts synchronized sequences and index 1 skipped ones. An array lets the helper
        // methods increment them.
        int[] counters = new int[]{0, 0};

        // Maps every sequence to its table by naming convention and looks up the table's primary key column
        String query = """
                WITH seq_info AS (
                    SELECT\s
                        ps.schemaname AS sequence_schema,
                        ps.%s,
                        COALESCE(
                            CASE\s
                                WHEN ps.sequencename ~ '^LDAP_' AND ps.sequencename ~ 'Directory_Sync_Profile_id_seq$' THEN\s
                                    'UGS_' || REGEXP_REPLACE(ps.sequencename, 'Directory_Sync_Profile_id_seq$', 'Directory\
                Sync\
                Profile')
                                WHEN ps.sequencename ~ '^LDAP_' AND ps.sequencename ~ '_Profile_id_seq$' THEN\s
                                    'UGS_' || REGEXP_REPLACE(ps.sequencename, '_Profile_id_seq$', 'Profile')
                                WHEN ps.sequencename ~ '^LDAP_' AND ps.sequencename ~ '_Schedule_id_seq$' THEN\s
                                    'UGS_' || REGEXP_REPLACE(ps.sequencename, '_Schedule_id_seq$', 'Schedule')
                                WHEN ps.sequencename ~ '_internalId_seq$' THEN\s
                                    REGEXP_REPLACE(ps.sequencename, '_internalId_seq$', '')
                                WHEN ps.sequencename ~ '_id_seq$' THEN\s
                                    REGEXP_REPLACE(ps.sequencename, '_id_seq$', '')
                                WHEN ps.sequencename ~ '_legacyId_seq$' THEN\s
                                    REGEXP_REPLACE(ps.sequencename, '_legacyId_seq$', '')
                                ELSE NULL
                            END
                        ) AS %s
                    FROM pg_sequences AS ps
                )
                SELECT\s
                    s.sequence_schema,
                    s.%s,
                    s.%s,
                    kcu.%s AS %s
                FROM\s
                    seq_info s
                LEFT JOIN information_schema.table_constraints tc
                    ON tc.table_schema = s.sequence_schema
                    AND tc.table_name = s.%s
                    AND tc.constraint_type = 'PRIMARY KEY'
                LEFT JOIN information_schema.key_column_usage kcu
                    ON kcu.constraint_name = tc.constraint_name
                    AND kcu.table_schema = tc.table_schema
                ORDER BY s.%s ASC;""".formatted(COLUMN_SEQUENCE_NAME, TABLE_NAME, COLUMN_SEQUENCE_NAME, TABLE_NAME, COLUMN_NAME, COLUMN_NAME, TABLE_NAME, COLUMN_SEQUENCE_NAME);
        try (PreparedStatement ps = conn.prepareStatement(query);
             ResultSet rs = ps.executeQuery()) {

            while (rs.next()) {
                processSequenceForSynchronization(conn, rs, counters);
            }
        } catch (SQLException e) {
            logger.error("Failed to query sequence metadata {}", e.getMessage(), e);
            throw new DatabaseRestorationException(e);
        }
        logger.info("Sequence synchronization complete: {} synchronized, {} skipped.", counters[0], counters[1]);
    }

    /**
     * A row whose table name could not be derived, or whose table has no primary key, is counted
     * as skipped and only logged.
     */
    private void processSequenceForSynchronization(Connection conn, ResultSet rs, int[] counters) throws SQLException {
        String sequenceName = rs.getString(COLUMN_SEQUENCE_NAME);
        String tableName = rs.getString(TABLE_NAME);
        String columnName = rs.getString(COLUMN_NAME);

        if (tableName == null || columnName == null) {
            logger.warn("Unable to map sequence {} to a table/column - skipping synchronization. This may indicate an orphaned sequence or non-standard naming convention.", sequenceName);
            counters[1]++;
            return;
        }

        // Perform synchronization
        synchronizeSingleSequence(conn, tableName, columnName, sequenceName, counters);
    }

    /**
     * setval with is_called true makes the next nextval return MAX+1. An empty table sets the
     * sequence to 1, so the next value is 2. For example, schema "public" and sequence
     * "Foo_id_seq" are quoted as "public"."Foo_id_seq". SQL failures are logged and counted
     * instead of aborting the restore.
     */
    private void synchronizeSingleSequence(Connection conn, String tableName, String columnName, String sequenceName, int[] counters) {
        try {
            String fullSequenceName = schema + "." + sequenceName;
            // Quote the schema and sequence name parts separately when the name splits into exactly two
            String[] parts = fullSequenceName.split("\\.");
            String quotedSequenceName;
            // A sequence name containing a dot splits into more than two parts, and then the whole
            // name is quoted as one identifier.
            if(parts.length == 2 ) {
                quotedSequenceName = String.format("\"%s\".\"%s\"", parts[0], parts[1]);
            }else{
                quotedSequenceName ="\""+ fullSequenceName +"\"";
            }
            String syncQuery = String.format("SELECT setval('%s', COALESCE((SELECT MAX(\"%s\") FROM \"%s\".\"%s\"), 1), true)", quotedSequenceName, columnName, schema, tableName);
            try (Statement stmt = conn.createStatement()) {
                stmt.execute(syncQuery);
                logger.info("Synchronized sequence {} for table {}.{} (column: {})", fullSequenceName, schema, tableName, columnName);
                counters[0]++;
            }
        } catch (SQLException e) {
            logger.warn("Failed to synchronize sequence {} for table {}.{} (column: {}): {}", sequenceName, schema, tableName, columnName, e.getMessage());
            counters[1]++;
        }
    }

    /**
     * Truncates only tables that have a CSV in the listing and are not excluded by pattern.
     * Progress is scaled to 40. Excluded tables do not advance the counter, so with 50 tables and
     * 3 excluded, progress ends at round(47/50 × 40) = 38.
     */
    private void truncateTables(List<String> truncationOrder, List<String> fileNames, Connection conn, MigrationRun migrationRun) throws DatabaseRestorationException {
        int tablesProcessed = 0;
        for (String tableNameToTruncate : truncationOrder) {
            if (matchesAnyPattern(tableNameToTruncate, SKIP_TRUNCATION_PATTERNS)) {
                continue;
            }
            String fileNameForTruncation = tableNameToTruncate + ".csv";
            if (fileNames.contains(fileNameForTruncation)) {
                // A table without a CSV is not truncated here. CASCADE from a truncated parent can
                // still empty it.
                performTableTruncation(tableNameToTruncate, conn);
            } else {
                logger.info("Skipping truncation for table {} as it's not in the provided fileNames for restoration.", tableNameToTruncate);
            }
            tablesProcessed++;
            int migrationPercentage = (int) Math.round(((double) tablesProcessed / truncationOrder.size()) * 100 * 0.40);
            migrationRun.setMigrationProgressPercent(migrationPercentage);
            migrationRunDataService.updateMigrationRun(migrationRun).join();
        }
    }

    private void performTableTruncation(String tableName, Connection conn) throws DatabaseRestorationException {
        // Both names are checked because they are concatenated into the TRUNCATE text.
        if (!VALID_IDENTIFIER.matcher(tableName).matches()) {
            throw new DatabaseRestorationException(new IllegalArgumentException("Invalid table name: " + tableName));
        }
        if (!VALID_IDENTIFIER.matcher(schema).matches()) {
            throw new DatabaseRestorationException(new IllegalArgumentException("Invalid schema name: " + schema));
        }
        // RESTART IDENTITY resets sequences owned by the table. synchronizeSequences later moves
        // them forward again. CASCADE also empties tables that reference this one.
        String truncateQuery = "TRUNCATE TABLE " + schema + ".\"" + tableName + "\" RESTART IDENTITY CASCADE";
        try (Statement stmt = conn.createStatement()) {
            stmt.executeUpdate(truncateQuery);
            logger.info("Successfully truncated table {}.{}", schema, tableName);
        } catch (SQLException e) {
            logger.error("Failed to truncate table {}.{}: {}", schema, tableName, e.getMessage(), e);
            throw new DatabaseRestorationException(e);
        }
    }

    /**
     * Progress starts again from 0 up to 40 for this phase. Tables skipped for a missing file or a
     * pattern still advance the counter, so this phase ends at 40.
     */
    private void restoreDataToTables(List<String> restorationOrder, List<String> fileNames, String remoteTableDataPath, SftpClient client, Connection conn,
                                     MigrationRun migrationRun) throws DatabaseRestorationException {
        int tablesProcessed = 0;
        for (String tableNameToRestore : restorationOrder) {
            String fileName = tableNameToRestore + ".csv";
            tablesProcessed++;
            int migrationPercentage = (int) Math.round(((double) tablesProcessed / restorationOrder.size()) * 100 * 0.40);
            migrationRun.setMigrationProgressPercent(migrationPercentage);
            migrationRunDataService.updateMigrationRun(migrationRun).join();
            boolean fileMissing = !fileNames.contains(fileName);
            boolean isAutoGenerating = matchesAnyPattern(tableNameToRestore, SKIP_RESTORATION_PATTERNS);

            if (fileMissing || isAutoGenerating) {
                if (fileMissing) {
                    logger.info("Skipping restoration for table {} as its file {} was not provided.", tableNameToRestore, fileName);
                } else {
                    logger.info("Skipping restoration for auto-generating table: {}", tableNameToRestore);
                }
                continue;
            }
            performTableRestoration(tableNameToRestore, fileName, remoteTableDataPath, client, conn);
        }
    }


    /**
     * Each table is imported in its own transaction. Autocommit is turned off first because SET
     * LOCAL only lasts inside a transaction, where it lifts the statement timeout for a long COPY.
     * Failures roll back, and autocommit is turned back on in the finally block for the statements
     * that follow.
     */
    private void performTableRestoration(final String tableName, final String fileName, final String remoteTableDataPath, final SftpClient client, Connection conn) throws DatabaseRestorationException {
        String remoteFilePath = remoteTableDataPath + fileName;
        try {
            conn.setAutoCommit(false);

            try (Statement stmt = conn.createStatement()) {
                stmt.execute("SET LOCAL statement_timeout = 0");
            }

            // The header is read through a separate SFTP stream. The data stream opened next
            // starts again at the first line, which COPY's HEADER option skips.
            String copyQuery = buildCopyQueryFromCSVHeader(tableName, remoteFilePath, client);

            try (InputStream dataStream = client.getInputStream(remoteFilePath)) {
                logger.info("Started restoration of table {}.{} from {}", schema, tableName, remoteFilePath);
                CopyManager copyManager = copyManagerFactory.create(conn.unwrap(BaseConnection.class));
                long rowsAffected = copyManager.copyIn(copyQuery, dataStream);
                logger.info("Successfully restored table {}.{} from {} ({} rows affected)", schema, tableName, remoteFilePath, rowsAffected);
            }
            conn.commit();
        } catch (RuntimeException|SQLException | IOException e) {
            try {
                conn.rollback();
            } catch (SQLException ex) {
                logger.error("Rollback failed for table restoration of {}", tableName, ex);
            }
            logger.error("Failed to restore table {}.{} from {}: {}", schema, tableName, remoteFilePath, e.getMessage(), e);
            // A DatabaseRestorationException, for example an empty CSV, is rethrown as is rather
            // than being wrapped a second time.
            if(e instanceof DatabaseRestorationException exception) {
                throw exception;
            }else {
                throw new DatabaseRestorationException(e);
            }
        } finally {
            try {
                conn.setAutoCommit(true);
            } catch (SQLException e) {
                logger.error("Failed to reset autocommit after restoring table {}", tableName, e);
            }
        }
    }

    /**
     * Naming the columns lets COPY map CSV fields by name even when the target column order
     * differs. Target columns missing from the CSV get their defaults. For example, header
     * id,"name" gives ("id", "name"). A CSV column that is absent from the table makes COPY fail.
     */
    private String buildCopyQueryFromCSVHeader(final String tableName, final String remoteFilePath, final SftpClient client) throws DatabaseRestorationException, IOException {
        try (InputStream headerStream = client.getInputStream(remoteFilePath);
             BufferedReader reader = new BufferedReader(new InputStreamReader(headerStream, StandardCharsets.UTF_8))) {
            String headerLine = reader.readLine();
            if (headerLine == null || headerLine.trim().isEmpty()) {
                throw new DatabaseRestorationException("CSV file is empty or has no header: " + remoteFilePath);
            }
            List<String> csvColumnNames = extractColumnsFromCSVHeader(headerLine);
            logger.debug("CSV columns for table {}: {}", tableName, csvColumnNames);
            String columnList = csvColumnNames.stream()
                    .map(col -> "\"" + col + "\"")
                    .collect(Collectors.joining(", "));
            String copyQuery =   "COPY " + schema + ".\"" + tableName + "\" (" + columnList + ") FROM STDIN WITH CSV HEADER";
            logger.debug("COPY query for table {}: {}", tableName, copyQuery);
            return copyQuery;
        }
    }

    /**
     * A quote toggles the quoted state and is itself dropped. Commas split fields only outside
     * quotes, and each field is trimmed. For example, id,"a,b", c gives [id, a,b, c], while "a,b,"
     * gives [a, b] because an empty final field is not added.
     */
    private List<String> extractColumnsFromCSVHeader(String headerLine) {
        List<String> columns = new ArrayList<>();
        StringBuilder currentColumn = new StringBuilder();
        boolean insideQuotes = false;
        for (int charIndex = 0; charIndex < headerLine.length(); charIndex++) {
            char currentChar = headerLine.charAt(charIndex);
            if (currentChar == '"') {
                insideQuotes = !insideQuotes;
            } else if (currentChar == ',' && !insideQuotes) {
                columns.add(currentColumn.toString().trim());
                currentColumn = new StringBuilder();
            } else {
                currentColumn.append(currentChar);
            }
        }
        if (!currentColumn.isEmpty()) {
            columns.add(currentColumn.toString().trim());
        }
        return columns;
    }

    /**
     * First puts every table of the schema into the map with an empty set, then adds each
     * referenced table from the same schema. A table that references itself appears in its own
     * set, which dfsVisit ignores. Several rows for one multi-column foreign key collapse in the
     * Set.
     */
    private Map<String, Set<String>> getTableDependencies(Connection conn, String schema) throws SQLException {
        Map<String, Set<String>> dependencies = new HashMap<>();
        DatabaseMetaData metaData = conn.getMetaData();
        try (ResultSet tablesRs = metaData.getTables(null, schema, "%", new String[]{"TABLE"})) {
            while (tablesRs.next()) {
                String tableName = tablesRs.getString("TABLE_NAME");
                dependencies.put(tableName, new HashSet<>());
            }
        }
        for (String tableName : dependencies.keySet()) {
            try (ResultSet foreignKeysRs = metaData.getImportedKeys(conn.getCatalog(), schema, tableName)) {
                while (foreignKeysRs.next()) {
                    String pkTableName = foreignKeysRs.getString("PKTABLE_NAME");
                    String fkTableName = foreignKeysRs.getString("FKTABLE_NAME");
                    if (schema.equals(foreignKeysRs.getString("PKTABLE_SCHEM"))) {
                        dependencies.get(fkTableName).add(pkTableName);
                    }
                }
            }
        }
        return dependencies;
    }

    /**
     * Depth-first post-order adds a table only after all its parents, which gives the restore
     * order. Reversing it gives the truncation order. The dependency sets are copied, so the
     * caller's map is not changed.
     */
    private List<String> getTableProcessingOrder(
            List<String> allTables,
            Map<String, Set<String>> dependencies,
            boolean forTruncation
    ) throws DatabaseRestorationException {
        List<String> orderedTables = new ArrayList<>();
        Set<String> visited = new HashSet<>();
        Set<String> visiting = new HashSet<>();

        Map<String, Set<String>> remainingDependencies = new HashMap<>();
        for (String table : allTables) {
            remainingDependencies.put(table, new HashSet<>(dependencies.getOrDefault(table, Collections.emptySet())));
        }

        for (String tableName : allTables) {
            if (!visited.contains(tableName)) {
                dfsVisit(tableName, remainingDependencies, orderedTables, visited, visiting);
            }
        }

        if (forTruncation) {
            Collections.reverse(orderedTables);
        }
        return orderedTables;
    }

    /**
     * visiting holds the tables on the current path. Meeting one of them again means a cycle, for
     * example A→B→A, and throws, which stops the restore. A table that references only itself is
     * allowed.
     */
    private void dfsVisit(
            String tableName,
            Map<String, Set<String>> dependencies,
            List<String> orderedTables,
            Set<String> visited,
            Set<String> visiting
    ) throws DatabaseRestorationException {
        visited.add(tableName);
        visiting.add(tableName);
        Set<String> currentTableParents = dependencies.getOrDefault(tableName, Collections.emptySet());

        for (String parentTable : currentTableParents) {
            if (!parentTable.equals(tableName) && visiting.contains(parentTable)) {
                throw new DatabaseRestorationException("Circular dependency detected involving: " + tableName + " -> " + parentTable);
            }
            if (!visited.contains(parentTable)) {
                dfsVisit(parentTable, dependencies, orderedTables, visited, visiting);
            }
        }
        visiting.remove(tableName);
        orderedTables.add(tableName);
    }

    /**
     * Extracts the writable base path from the fully resolved SFTP path.
     * Given path like "ftp-validation/vcf/vidb/migration/vidb-service-xxx/20251123_102020",
     * returns "ftp-validation".
     */
    public static String extractWritableBasePath(String fullyResolvedSftpPath) {
        if (StringUtils.isBlank(fullyResolvedSftpPath)) {
            return null;
        }
        int remotePathPrefixIndex = fullyResolvedSftpPath.indexOf("vcf/vidb/migration/");
        // A negative index means the prefix is absent. Zero means the path starts with the prefix,
        // as buildPrefixWithWritableBasePath produces for a blank base. Both cases return null.
        if (remotePathPrefixIndex <= 0) {
            return null;
        }
        String writableBasePath = fullyResolvedSftpPath.substring(0, remotePathPrefixIndex);
        // Remove trailing slash if present
        if (writableBasePath.endsWith("/")) {
            writableBasePath = writableBasePath.substring(0, writableBasePath.length() - 1);
        }
        return StringUtils.isNotBlank(writableBasePath) ? writableBasePath : null;
    }

    public void cleanupMigrationBackup(SftpDetailsMedia sftpDetails, boolean isFullCleanup) throws SftpOperationException {
        cleanupMigrationBackup(sftpDetails, isFullCleanup, null);
    }

    /**
     * A full cleanup deletes the whole migration prefix, including other hosts' folders. Otherwise
     * only this host's folder is deleted. If toRelativePath turns "upload" into "upload", a host
     * "h1" cleans "upload/vcf/vidb/migration/h1/".
     */
    public void cleanupMigrationBackup(SftpDetailsMedia sftpDetails, boolean isFullCleanup, String writableBasePath) throws SftpOperationException {
        logger.info("Started cleanup of migration backup with isFullCleanup: {}, writableBasePath: {}", isFullCleanup, writableBasePath);
        String basePrefixWithPath = buildPrefixWithWritableBasePath(writableBasePath);
        String cleanupFolderPath;
        if (isFullCleanup) {
            cleanupFolderPath = basePrefixWithPath;
        } else {
            String hostnamePart = StringUtils.isNotBlank(httpServerHostname)? httpServerHostname: vidbFqdn;
            cleanupFolderPath = (basePrefixWithPath + hostnamePart + "/");
        }
        try (SftpClient client = createAndConnectSftpClient(sftpDetails)) {
            client.deleteDirectoryRecursive(cleanupFolderPath);
            logger.info("Successfully cleaned up migration backup for path: {}", cleanupFolderPath);
        } catch (SftpOperationException ex) {
            logger.error("Exception during backup folders cleanup {}", ex.getMessage(), ex);
            throw ex;
        }
    }

    /**
     * Writes the current time into the pod template's restartedAt annotation and replaces the
     * deployment, which makes Kubernetes roll the pods. It then checks that the annotation
     * persisted and moves the run to SERVICE_RESTART_IN_PROGRESS at 50. checkPodRestartStatus
     * later settles the outcome.
     */
    public void restartService(final MigrationRun migrationRun) throws MigrationException {
        logger.info("Starting service restart step for runId {}", migrationRun.getRunId());
        try {

            ApiClient client = Config.fromCluster();
            AppsV1Api appsV1Api = new AppsV1Api(client);
            V1Deployment deployment = appsV1Api
                    .readNamespacedDeployment("vidb-service", "vidb-external")
                    .execute();
            // Instant.toString writes ISO-8601, which getDeploymentRestartTime reads back with
            // Instant.parse and which verifyDeploymentAnnotationUpdate compares as a string.
            Instant restartTime = Instant.now();
            // getAnnotations returns null when the template has none. The resulting
            // NullPointerException is caught below and marks the run SERVICE_RESTART_FAILED.
            deployment.getSpec().getTemplate().getMetadata().getAnnotations()
                    .put("kubectl.kubernetes.io/restartedAt", restartTime.toString());
            appsV1Api.replaceNamespacedDeployment("vidb-service", "vidb-external", deployment).execute();

            verifyDeploymentAnnotationUpdate(restartTime);
            migrationRun.setStatus(MigrationStatus.SERVICE_RESTART_IN_PROGRESS);
            migrationRun.setMigrationProgressPercent(50);
            migrationRunDataService.updateMigrationRun(migrationRun).join();
        } catch (RuntimeException| IOException | ApiException ex) { // runtime exception may occurs if completable future .join() fails.
            logger.error("Restart of services failed :",ex);
            updateMigrationRunWithError(migrationRun, MigrationStatus.SERVICE_RESTART_FAILED, ex);
            throw new ServiceRestartException(ex);
        }
    }

    /**
     * Meant to be polled. It does nothing unless the caller is on the appliance and the run is
     * restarting. A failing pod sets SERVICE_RESTART_FAILED. A ready-pod count equal to
     * spec.replicas sets success. Otherwise the run stays unchanged. For example, with 3 replicas,
     * 2 ready and 1 still creating, it waits for the next poll.
     */
    public CompletableFuture<MigrationRun> checkPodRestartStatus(final MigrationRun migrationRun, final boolean isAppliance) {
        if(!shouldCheckStatus(isAppliance, migrationRun)){
            return CompletableFuture.completedFuture(migrationRun);
        }
        try{
            AppsV1Api appsApi = new AppsV1Api(Config.defaultClient());
            V1Deployment deployment = appsApi
                    .readNamespacedDeployment("vidb-service", "vidb-external")
                    .execute();
            List<V1Pod> pods = getRestartedPods(getDeploymentRestartTime(deployment), getLabelSelector());

            int successfullyRestartedPodsCount = 0;
            for (V1Pod pod: pods) {
                String podStatus = evaluatePodStatus(pod);
                if (podStatus.equalsIgnoreCase("failure")) {
                    logger.error("pod {} restart failed", pod);
                    updateAndReturn(migrationRun, MigrationStatus.SERVICE_RESTART_FAILED);
                    return CompletableFuture.completedFuture(migrationRun);
                } else if (podStatus.equals("success")) {
                    ++successfullyRestartedPodsCount;
                }
            }

            if (successfullyRestartedPodsCount == getReplicas(deployment)) {
                logger.info("Total Pods started successfully {}", successfullyRestartedPodsCount);
                updateAndReturn(migrationRun, MigrationStatus.SERVICE_RESTART_SUCCESS);
                logger.info("service restart is successful");
                return CompletableFuture.completedFuture(migrationRun);
            }
        } catch (IOException | ApiException e) {
            // Kubernetes API and IO errors are only logged, and the run is returned unchanged for
            // a later retry.
            logger.error("Failed to check pod restart status", e);
        }
        return CompletableFuture.completedFuture(migrationRun);
    }

    /**
     * Blanks only the username and password, keeping host, port and path. A missing payload or
     * missing SFTP details returns without persisting.
     */
    public void cleanupSftpCredentials(MigrationRun migrationRun){
        logger.info("Cleaning up sftp credentials for migration {}", migrationRun.getRunId());
        if(migrationRun.getPayload() == null || migrationRun.getPayload().getSftpDetails() == null) return;
        migrationRun.getPayload().getSftpDetails().setUsername(null);
        migrationRun.getPayload().getSftpDetails().setPassword(null);
        migrationRunDataService.updateMigrationRun(migrationRun).join();
        logger.info("Successfully cleaned up sftp credentials for migration {}", migrationRun.getRunId());
    }

    private boolean shouldCheckStatus(boolean isAppliance, MigrationRun migrationRun) {
        return isAppliance && (migrationRun != null &&
                migrationRun.getStatus() ==  MigrationStatus.SERVICE_RESTART_IN_PROGRESS);
    }

    /**
     * Expects the ISO-8601 value that restartService wrote into the template annotation.
     */
    private Instant getDeploymentRestartTime(V1Deployment deployment) {
        return Instant.parse(deployment.getSpec().getTemplate().getMetadata().getAnnotations().get("kubectl.kubernetes.io/restartedAt"));
    }

    /**
     * Unboxes spec.replicas, so an unset value throws NullPointerException.
     */
    private int getReplicas(V1Deployment deployment){
        return  deployment.getSpec().getReplicas();
    }


    /**
     * Reads the deployment again and joins its matchLabels as key=value pairs, for example
     * "app=a,tier=b". That string is the label selector format the pod list accepts.
     */
    private String getLabelSelector() throws IOException, ApiException {
        AppsV1Api appsApi = new AppsV1Api(Config.defaultClient());

        V1Deployment deployment = appsApi
                .readNamespacedDeployment("vidb-service", "vidb-external")
                .execute();
        return deployment.getSpec().getSelector().getMatchLabels().entrySet().stream()
                .map(e -> e.getKey() + "=" + e.getValue())
                .collect(Collectors.joining(","));
    }


    /**
     * Pods inherit the template annotation, so pods created after the restart carry a value at or
     * after the deployment's. Older pods, pods without the annotation and pods with an unparseable
     * value are left out.
     */
    private List<V1Pod> getRestartedPods(Instant deploymentRestartedAt, String labelSelector) throws IOException, ApiException {
        CoreV1Api coreApi = new CoreV1Api(Config.defaultClient());

        V1PodList pods = coreApi
                .listNamespacedPod("vidb-external")
                .labelSelector(labelSelector)
                .execute();

        return pods.getItems().stream()
                .filter(pod -> {
                    Map<String, String> annotations = pod.getMetadata().getAnnotations();

                    if (annotations != null && annotations.containsKey("kubectl.kubernetes.io/restartedAt")) {
                        try {
                            logger.info("Pod {} restarted at {}", pod.getMetadata().getName(), annotations.get("kubectl.kubernetes.io/restartedAt"));
                            logger.info("Deployment restarted at {}", deploymentRestartedAt);
                            Instant podRestartedAt = Instant.parse(annotations.get("kubectl.kubernetes.io/restartedAt"));

                            return !podRestartedAt.isBefore(deploymentRestartedAt);
                        } catch (DateTimeParseException e) {
                            return false;
                        }
                    }
                    return false;
                })
                .collect(Collectors.toList());
    }

    /**
     * Returns "success" when the phase is Running and the Ready condition is True. It returns
     * "failure" when any container is waiting for a reason other than the two startup reasons, for
     * example CrashLoopBackOff. Every other case, including terminated containers, returns
     * "waiting".
     */
    private String evaluatePodStatus(V1Pod pod) {
        if (pod.getStatus() != null && "Running".equalsIgnoreCase(pod.getStatus().getPhase())
                && pod.getStatus().getConditions() != null &&
                pod.getStatus().getConditions().stream().anyMatch(c -> "Ready".equalsIgnoreCase(c.getType()) && "True".equalsIgnoreCase(c.getStatus()))) {
            return "success";
        }

        // No container statuses reported yet, the pod is still starting
        if (pod.getStatus() == null || pod.getStatus().getContainerStatuses() == null) {
            return "waiting";
        }

        for (V1ContainerStatus containerStatus : pod.getStatus().getContainerStatuses()) {
            V1ContainerState state = containerStatus.getState();
            if (state != null && state.getWaiting() != null) {
                String reason = state.getWaiting().getReason();
                boolean fatal = isWaitingReasonFatal(reason);
                if (fatal) {
                    logger.error("Pod {} is waiting: {}", pod.getMetadata().getName(), reason);
                    return "failure";
                }
            }
        }

        return "waiting";
    }
    /**
     * A null or empty reason counts as not fatal, and so do the two normal startup reasons.
     */
    private boolean isWaitingReasonFatal(String reason) {
        return reason != null && !reason.isEmpty()
                && !"ContainerCreating".equals(reason)
                && !"PodInitializing".equals(reason);
    }

    /**
     * Sets the status, and progress 100 only on success, then persists. Nothing is returned to the
     * caller.
     */
    private void updateAndReturn(MigrationRun migrationRun, MigrationStatus status) {
        migrationRun.setStatus(status);
        if(status == MigrationStatus.SERVICE_RESTART_SUCCESS){
            migrationRun.setMigrationProgressPercent(100);
        }
        migrationRunDataService.updateMigrationRun(migrationRun).join();
    }

    private void updateMigrationRunWithError(final MigrationRun migrationRun, final MigrationStatus status, final Throwable ex) {
        migrationRun.setStatus(status);
        // Only the first failure's type and message are kept, while the status is always
        // overwritten. If a database step records its error and a later step records another, the
        // database message stays.
        if(StringUtils.isBlank(migrationRun.getErrorMsg())){ // keep the first recorded error
            migrationRun.setErrorType(migrationExceptionResolver.resolveErrorType(ex));
            migrationRun.setErrorMsg(migrationExceptionResolver.resolveErrorMessage(ex));
        }
        migrationRunDataService.updateMigrationRun(migrationRun).join();
    }

    /**
     * Reads the deployment up to 20 times, 500 ms apart (about 10 s), and needs 3 matches in a
     * row. For example, matches on attempts 4, 5 and 6 return after about 3 s. A mismatch or API
     * error resets the count. An API error on the last attempt is thrown as the cause. Otherwise a
     * generic failure is thrown after the loop.
     */
    private void verifyDeploymentAnnotationUpdate(Instant expectedRestartTime) throws ServiceRestartException, IOException {
        final int maxRetries = 20;
        final int retryDelay = 500;
        final int requiredContinuousMatches = 3; // Verify multiple times to ensure consistency
        int continuousMatchCount = 0;
        ApiClient client = Config.fromCluster();
        AppsV1Api appsV1Api = new AppsV1Api(client);
        for (int attempt = 0; attempt < maxRetries; attempt++) {
            try {
                Thread.sleep(retryDelay);

                V1Deployment verifyDeployment = appsV1Api
                        .readNamespacedDeployment("vidb-service", "vidb-external")
                        .execute();

                String annotationValue = verifyDeployment.getSpec()
                        .getTemplate()
                        .getMetadata()
                        .getAnnotations()
                        .get("kubectl.kubernetes.io/restartedAt");

                if (annotationValue != null && annotationValue.equals(expectedRestartTime.toString())) {
                    continuousMatchCount++;
                    logger.info("Deployment annotation matched on attempt {} (continuous matches: {}/{}): {}",
                            attempt + 1, continuousMatchCount, requiredContinuousMatches, annotationValue);

                    if (continuousMatchCount >= requiredContinuousMatches) {
                        logger.info("Deployment annotation verified successfully after {} continuous matches", continuousMatchCount);
                        return;
                    }
                } else {
                    continuousMatchCount = 0; // Reset counter on mismatch
                    logger.info("Deployment annotation not yet updated on attempt {}. Expected: {}, Found: {}",
                            attempt + 1, expectedRestartTime, annotationValue);
                }

            } catch (InterruptedException e) {
                // The interrupt flag is set again before failing, so callers can still see the
                // interruption.
                Thread.currentThread().interrupt();
                throw new ServiceRestartException(e);
            } catch (ApiException e) {
                logger.error("Failed to verify deployment annotation on attempt {}", attempt + 1, e);
                continuousMatchCount = 0;
                if (attempt == maxRetries - 1) {
                    throw new ServiceRestartException(e);
                }
            }
        }

        throw new ServiceRestartException(
                new RuntimeException("Failed to verify deployment annotation update after " + maxRetries + " attempts"));
    }

}
