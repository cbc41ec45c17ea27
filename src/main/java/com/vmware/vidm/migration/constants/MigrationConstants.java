/*
 * Shared string and number constants for the migration code: remote and local paths and file names
 * for table data, configs and secrets, property keys, retry counts and timeouts, operation and
 * status labels, and field names for status updates and SFTP connection details. Reading each
 * value from one place keeps the text written by one part of the code equal to the text another
 * part reads or compares. The class only holds static values and cannot be instantiated.
 */
package com.vmware.vidm.migration.constants;

public class MigrationConstants {
    // File path constants
    public static final String PATH_DELIMITER = "/";
    /**
     * The prefix has no leading slash but has a trailing one. TABLE_DATA_DIR, CONFIGS_DIR and
     * SECRETS_DIR below start and end with PATH_DELIMITER, so joining segments puts a slash on
     * both sides of each directory name.
     */
    public static final String REMOTE_PATH_PREFIX = "vcf/vidb/migration/";
    public static final String TABLE_DATA_DIR = "/tables/";
    public static final String CONFIGS_DIR = "/configs/";
    public static final String SECRETS_DIR = "/secrets/";
    /**
     * This absolute directory ends in a slash, so a file name such as MASTER_KEYS_PASS can be
     * appended directly to form a full path.
     */
    public static final String ACCESS_CONTROL_BASE_PATH = "/opt/vmware/idm/accesscontrol/config/";
    /**
     * This is a compile-time join of the base path and crypto with no trailing slash, so a file
     * name needs PATH_DELIMITER before it. CRYPTO_SUFFIX holds the same last segment with a
     * leading slash.
     */
    public static final String CRYPTO_SUBDIR_PATH = ACCESS_CONTROL_BASE_PATH + "crypto";

    // File names
    public static final String ACCESS_CONTROL_PREFIX = "accesscontrol_";
    /**
     * The value includes the leading dot, so it is appended directly to a base name.
     */
    public static final String CSV = ".csv";
    public static final String MASTER_KEYS_PASS = "masterkeys.pass";
    public static final String MASTER_KEYS_BCFKS = "masterkeys.bcfks";
    public static final String CONFIG_KEYSTORE_PASS = "configkeystore.pass";
    public static final String CONFIG_KEYSTORE_BCFKS = "configkeystore.bcfks";
    /**
     * The crypto_ prefix gives these copies file names distinct from the plain keystore and
     * password names, so both sets can exist side by side.
     */
    public static final String CRYPTO_CONFIG_KEYSTORE_BCFKS = "crypto_configkeystore.bcfks";
    public static final String CRYPTO_CONFIG_KEYSTORE_PASS = "crypto_configkeystore.pass";
    public static final String SECRETS_JSON = "secrets.json";
    public static final String APP_PROPERTIES = "application.properties";
    public static final String CRYPTO_APPLICATION_PROPERTIES = "crypto_application.properties";
    public static final String ACCESS_CONTROL_AUTH_CLIENT_SECRET = "accesscontrol.auth.client.secret.encrypted";

    // Crypto-related
    public static final String CRYPTO_MASTER_KEYSTORE_PWD = "crypto.masterKeyStorePwd";
    public static final String CRYPTO_CONFIGSTORE_PATH_KEY = "crypto.configstore.path";
    public static final String CRYPTO_SUFFIX = "/crypto";

    // Retry and timeout constants
    public static final int MAX_RETRIES = 3;
    public static final int TOKEN_VALIDATION_MAX_RETRIES = 5;
    /**
     * Both values are in milliseconds: 60000 is one minute and TIMEOUT_IN_MILLIES is 10000, ten
     * seconds.
     */
    public static final int APPLIANCE_SUBSEQUENT_COMMUNICATIONS_DELAY_MS = 60000;
    public static final int TIMEOUT_IN_MILLIES = 10000;

    // Operation types
    public static final String DATABASE = "database";
    public static final String CONFIGS = "configs";
    public static final String SECRETS = "secrets";
    public static final String BACKUP = "backup";
    public static final String RESTORE = "restore";

    // Environment type
    public static final String BROKER_ENV = "BROKER_ENV";
    public static final String APPLIANCE_EXECUTING_ENV_TYPE = "APPLIANCE";

    // Primary DB environment variables
    public static final String VIDB_JDBC_PASSWORD = "VIDB_JDBC_PASSWORD";

    // HTTP/REST constants
    public static final String ADMIN = "admin";
    public static final String SCOPE = "scope";
    public static final String TENANT_CUSTOMER = "CUSTOMER";
    public static final String TENANT_ROOT = "HWS";
    public static final String ACCESS_TOKEN = "access_token";

    // Messages
    public static final String MIGRATION_CANCEL_MSG = "Migration cancel in progress.";
    public static final String STALE_MIGRATION_ERROR_MSG = "Migration has exceeded max idle time";
    public static final String SFTP_CLEAN_UP_MSG = "Sftp cleanup is successful";

    // Pod restart constants
    public static final String DEPLOYMENT_NAME          = "vidb-service";
    public static final String NAMESPACE                = "vidb-external";
    /**
     * This is the standard Kubernetes annotation that kubectl sets on a pod template to trigger a
     * rolling restart; it is paired with DEPLOYMENT_NAME and NAMESPACE.
     */
    public static final String RESTARTED_AT_ANNOTATION = "kubectl.kubernetes.io/restartedAt";

    /**
     * These are case-sensitive Kubernetes status strings: ContainerCreating and PodInitializing
     * are container waiting reasons, and Running is a phase.
     */
    public static final String CONTAINER_CREATING = "ContainerCreating";
    public static final String POD_INITIALIZING = "PodInitializing";
    public static final String RUNNING = "Running";

    // update to CRD
    public static final String STATUS = "status";
    /**
     * These are field names for status updates of the custom resource; their spellings must stay
     * exact.
     */
    public static final String MIGRATION_PROGRESS_PERCENT = "migration_progress_percent";
    public static final String STEP = "step";
    public static final String REASON = "reason";
    public static final String MESSAGE = "message";
    public static final String CODE = "code";

    /**
     * These idle limits are in minutes (45 and 1), unlike the millisecond values above, so they
     * must be converted before they are compared with those.
     */
    public static final int MIGRATION_MAX_IDLE_TIME_IN_MINUTES = 45;
    public static final int STATUS_UPDATE_MAX_IDLE_TIME_IN_MINUTES = 1;

    // Status constants
    public static final String CANCEL = "CANCEL";
    public static final String SUCCESS = "success";
    public static final String FAILURE = "failure";
    public static final String WAITING = "waiting";
    /**
     * ERROR_MSG has the same text as the error_message parameter name used in
     * MigrationValidationException.
     */
    public static final String ERROR_TYPE = "error_type";
    public static final String ERROR_MSG = "error_message";

    // CR params
    public static final String MIGRATION_RUN_ID = "migration_run_id";

    //SFTP and Server connectivity details
    public static final String SFTP_DETAILS = "sftp_details";
    public static final String HOST = "host";
    public static final String PORT = "port";
    public static final String USERNAME = "username";
    public static final String PASSWORD = "password";

    //SSH
    public static final String FINGERPRINT = "fingerprint";
    /**
     * The key text is path, not sftp_path.
     */
    public static final String SFTP_PATH = "path";

    /**
     * This path lies under ACCESS_CONTROL_BASE_PATH but is written as a full literal rather than
     * built from it, so changing the base path does not move it.
     */
    public static final String KNOWN_HOSTS="/opt/vmware/idm/accesscontrol/config/known_hosts";

    //Precheck validation
    public static final String VALIDATION_TYPE = "validationType";
    public static final String VALIDATION = "validation";
    /**
     * This is a message key, whereas MIGRATION_FAILED_WITH_UNKNOWN_ERROR is already readable text.
     */
    public static final String MIGRATION_VALIDATION_TARGET_SYSTEM_CLIENT_INVALID = "migration.validation.target.system.client.invalid";
    public static final String MIGRATION_FAILED_WITH_UNKNOWN_ERROR = "Migration failed due to an unexpected error";

    /**
     * The private constructor prevents instantiation, so members are only reached statically.
     */
    private MigrationConstants() {
    }
}
