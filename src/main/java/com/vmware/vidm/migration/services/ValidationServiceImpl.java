/*
 * Runs the migration prechecks and returns each outcome as a MigrationValidationResult inside a
 * CompletableFuture, with one list builder for the source side and one for the target side. Two
 * more builders cover error paths by filling the same slots with FAILURE results, so callers see
 * the same check types in the same order either way. Most checks call the SFTP or appliance REST
 * client synchronously on the caller's thread and wrap the outcome in an already completed future.
 * The identity provider and deployment type checks instead chain onto futures from other services.
 * Collaborators are injected once through the constructors and never reassigned.
 */
package com.vmware.vidm.migration.services;

import static com.vmware.vidm.migration.PrecheckResponseMedia.ValidationStatus.FAILURE;
import static com.vmware.vidm.migration.PrecheckResponseMedia.ValidationStatus.SUCCESS;
import static java.util.concurrent.CompletableFuture.completedFuture;

import com.fasterxml.jackson.databind.JsonNode;
import com.vmware.vidm.federation.IIdentityProviderService;
import com.vmware.vidm.migration.ApplianceRestClient;
import com.vmware.vidm.migration.MigrationRequestMedia;
import com.vmware.vidm.migration.MigrationService;
import com.vmware.vidm.migration.PrecheckResponseMedia;
import com.vmware.vidm.migration.SftpClient;
import com.vmware.vidm.migration.exception.MigrationException;

import java.util.List;
import java.util.Locale;
import java.util.concurrent.CompletableFuture;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.context.MessageSource;

/**
 * Every field is final and set only by the constructors, so a call leaves nothing behind that
 * changes the outcome of a later call.
 */
public class ValidationServiceImpl {

    private static final Logger log = LoggerFactory.getLogger(ValidationServiceImpl.class);

    private final IIdentityProviderService identityProviderService;

    private final ApplianceRestClient applianceRestClient;

    private final SftpClient sftpClient;

    private final MigrationService migrationService;

    private final MessageSource messageSource;

    /**
     * Handed to migrationService.getPrecheckWriteTestPath to choose the SFTP write-test directory;
     * the five-argument constructor leaves it null, and the resulting path is then up to that
     * method.
     */
    private final String writableBasePath;

    /**
     * One message key shared by three failure paths of the target SFTP check: missing target
     * system, a reported SFTP failure, and a MigrationException.
     */
    private static final String MIGRATION_VALIDATION_TARGET_SYSTEM_SFTP_CONNECTIVITY_CHECK_FAILED = "migration.validation.target.system.sftp.connectivity.check.failed";


    public ValidationServiceImpl(
            IIdentityProviderService identityProviderService,
            ApplianceRestClient applianceRestClient,
            SftpClient sftpClient,
            MigrationService migrationService,
            MessageSource messageSource) {
        // Delegates with a null writable base path, so the SFTP write test gets whatever path
        // migrationService derives from null.
        this(identityProviderService, applianceRestClient, sftpClient, migrationService, messageSource, null);
    }

    public ValidationServiceImpl(
            IIdentityProviderService identityProviderService,
            ApplianceRestClient applianceRestClient,
            SftpClient sftpClient,
            MigrationService migrationService,
            MessageSource messageSource,
            String writableBasePath) {
        this.identityProviderService = identityProviderService;
        this.applianceRestClient = applianceRestClient;
        this.sftpClient = sftpClient;
        this.migrationService = migrationService;
        this.messageSource = messageSource;
        this.writableBasePath = writableBasePath;
    }

    /**
     * Get localized message, falling back to the key itself.
     * @param key The message key
     * @return The localized message
     */
    private String getMessage(String key) {
        // Passes the key as the default message, so a key missing from the bundle comes back as
        // the key text itself rather than throwing. The JVM default locale is used, not one taken
        // from a request.
        return messageSource.getMessage(key, null, key, Locale.getDefault());
    }

    /**
     * Perform all source-side prechecks
     * @return List of validation results
     */
    public List<CompletableFuture<PrecheckResponseMedia.MigrationValidationResult>> getSourceValidations() {
        // The SFTP check runs to completion here, including its connect retries and the write
        // test, before the identity provider future is requested; this method blocks for the SFTP
        // part.
        CompletableFuture<PrecheckResponseMedia.MigrationValidationResult> sftpResult = checkSFTPConnectivity();
        CompletableFuture<PrecheckResponseMedia.MigrationValidationResult> sourceVIDBConfigured = checkIfSourceVIDBConfigured();
        // Fixed order, SFTP first and identity providers second, matching
        // getSourceValidationsOnSFTPException so both lists line up slot for slot.
        return List.of(sftpResult, sourceVIDBConfigured);
    }

    /**
     * Perform source-side prechecks on SFTP exception
     * @return List of validation results
     */
    public List<CompletableFuture<PrecheckResponseMedia.MigrationValidationResult>> getSourceValidationsOnSFTPException(String errorMsg) {
        // The live SFTP check is replaced by a completed FAILURE. errorMsg is treated as a message
        // key, and null falls back to the generic connectivity key; a key missing from the bundle
        // is shown as written.
        CompletableFuture<PrecheckResponseMedia.MigrationValidationResult> sftpResult = CompletableFuture
                .completedFuture(new PrecheckResponseMedia.MigrationValidationResult(
                        FAILURE,
                        PrecheckResponseMedia.ValidationType.SourceVIDBSftpConnectivity,
                        getMessage(errorMsg == null ? "migration.validation.sftp.connectivity.check.failed" : errorMsg)));
        // The identity provider check still runs for real, because it does not depend on SFTP.
        CompletableFuture<PrecheckResponseMedia.MigrationValidationResult> sourceVIDBConfigured = checkIfSourceVIDBConfigured();
        return List.of(sftpResult, sourceVIDBConfigured);
    }

    /**
     * Perform all target-side prechecks
     * @param migrationRequestMedia the migration request containing target system and SFTP details
     * @return List of validation results
     */
    public List<CompletableFuture<PrecheckResponseMedia.MigrationValidationResult>> getTargetValidations(final MigrationRequestMedia migrationRequestMedia) {
        // The five checks start one after another on this thread. Several make blocking REST
        // calls, so the list is returned only after they finish, except the version check, which
        // may still be waiting on the deployment type future.
        CompletableFuture<PrecheckResponseMedia.MigrationValidationResult> targetVIDBConnectivity = checkTargetVIDBConnectivity(migrationRequestMedia);
        CompletableFuture<PrecheckResponseMedia.MigrationValidationResult> targetVIDBClientValid = checkIfTargetVIDBClientValid(migrationRequestMedia);
        CompletableFuture<PrecheckResponseMedia.MigrationValidationResult> targetVIDBConfigured = checkTargetVIDBConfigured(migrationRequestMedia);
        CompletableFuture<PrecheckResponseMedia.MigrationValidationResult> targetSFTPConnectivity = checkTargetSFTPConnectivity(migrationRequestMedia);
        CompletableFuture<PrecheckResponseMedia.MigrationValidationResult> checkVersion = checkVersion();
        // This order matches getTargetValidationsDefaultErrorResponse: line of sight, client, not
        // configured, SFTP, version.
        return List.of(
                targetVIDBConnectivity,
                targetVIDBClientValid,
                targetVIDBConfigured,
                targetSFTPConnectivity,
                checkVersion);
    }

    /**
     * Build target precheck results that all fail with the given error, except the version match
     * on non-embedded deployments, which succeeds
     * @param errorKey The message key for the error
     * @return List of validation results
     */
    public List<CompletableFuture<PrecheckResponseMedia.MigrationValidationResult>> getTargetValidationsDefaultErrorResponse(String errorKey) {
        // The first four slots are built without contacting any remote system and all carry the
        // same localized errorKey message.
        return List.of(
                completedFuture(new PrecheckResponseMedia.MigrationValidationResult(
                        FAILURE,
                        PrecheckResponseMedia.ValidationType.VIDBLineOfSite,
                        getMessage(errorKey))),
                completedFuture(new PrecheckResponseMedia.MigrationValidationResult(
                        FAILURE,
                        PrecheckResponseMedia.ValidationType.TargetVIDBClientValidation,
                        getMessage(errorKey))),
                completedFuture(new PrecheckResponseMedia.MigrationValidationResult(
                        FAILURE,
                        PrecheckResponseMedia.ValidationType.TargetVIDBNotConfigured,
                        getMessage(errorKey))),
                completedFuture(new PrecheckResponseMedia.MigrationValidationResult(FAILURE, PrecheckResponseMedia.ValidationType.TargetVIDBSftpConnectivity, getMessage(errorKey))),
                migrationService.isDeploymentTypeEmbedded()
                        .thenCompose(embedded -> {
                            // Only a non-null FALSE counts as non-embedded, so TRUE and null both
                            // lead to FAILURE. checkVersion applies the same rule, so a
                            // non-embedded deployment reports VersionMatch SUCCESS on both paths.
                            if (Boolean.FALSE.equals(embedded)) {
                                return completedFuture(new PrecheckResponseMedia.MigrationValidationResult(
                                        SUCCESS,
                                        PrecheckResponseMedia.ValidationType.VersionMatch,
                                        null));
                            }
                            return completedFuture(new PrecheckResponseMedia.MigrationValidationResult(
                                    FAILURE,
                                    PrecheckResponseMedia.ValidationType.VersionMatch,
                                    getMessage(errorKey)));
                        })

        );
    }

    /**
     * Verify connectivity by running a health check
     * @param migrationRequestMedia the migration request containing target system and SFTP details
     * @return ValidationResult with status
     */
    private CompletableFuture<PrecheckResponseMedia.MigrationValidationResult> checkTargetVIDBConnectivity(final MigrationRequestMedia migrationRequestMedia) {
        // Without target system details the check fails before the REST client is touched.
        if (migrationRequestMedia.getTargetSystem() == null) {
            return completedFuture(new PrecheckResponseMedia.MigrationValidationResult(
                    FAILURE,
                    PrecheckResponseMedia.ValidationType.VIDBLineOfSite,
                    getMessage("migration.validation.target.system.details.missing")));
        }
        try {
            // The request is used only for the null check above; checkHealth receives no arguments
            // from it.
            boolean isHealthy = applianceRestClient.checkHealth();
            if (isHealthy) {
                log.info("VIDB appliance Health check PASSED.");
                return completedFuture(new PrecheckResponseMedia.MigrationValidationResult(
                        SUCCESS,
                        PrecheckResponseMedia.ValidationType.VIDBLineOfSite,
                        null));
            } else {
                log.info("VIDB appliance Health check FAILED.");
                return completedFuture(new PrecheckResponseMedia.MigrationValidationResult(
                        FAILURE,
                        PrecheckResponseMedia.ValidationType.VIDBLineOfSite,
                        getMessage("migration.validation.target.system.health.check.failed")));
            }
        } catch (MigrationException e) {
            // Only MigrationException is turned into a result; any other exception thrown by the
            // client leaves this method and stops getTargetValidations before its list is built.
            log.error("Error during checking target VIDB connectivity: ", e);
            return completedFuture(new PrecheckResponseMedia.MigrationValidationResult(
                    FAILURE,
                    PrecheckResponseMedia.ValidationType.VIDBLineOfSite,
                    getMessage("migration.validation.target.system.connection.error")));
        }
    }

    /**
     * Check if the target VIDB client is valid by getting an access token and checking it has admin scope
     * @param migrationRequestMedia the migration request containing target system and SFTP details
     * @return ValidationResult with the status
     */
    private CompletableFuture<PrecheckResponseMedia.MigrationValidationResult> checkIfTargetVIDBClientValid(final MigrationRequestMedia migrationRequestMedia) {
        // A missing target system is reported with the same key as a rejected or null token, so
        // the message alone does not say which one happened.
        if (migrationRequestMedia.getTargetSystem() == null) {
            return completedFuture(new PrecheckResponseMedia.MigrationValidationResult(
                    FAILURE,
                    PrecheckResponseMedia.ValidationType.TargetVIDBClientValidation,
                    getMessage("migration.validation.target.system.client.invalid")));
        }
        // Declared outside the try so the scope test below can read it; the null branch inside the
        // try guarantees that it is non-null once the try completes normally.
        JsonNode accessToken = null;
        try {
            accessToken = applianceRestClient.getToken(migrationRequestMedia);
            if (accessToken == null) {
                log.error("Access token from target VIDB is null.");
                return completedFuture(new PrecheckResponseMedia.MigrationValidationResult(
                        FAILURE,
                        PrecheckResponseMedia.ValidationType.TargetVIDBClientValidation,
                        getMessage("migration.validation.target.system.client.invalid")));
            }
        } catch (MigrationException e) {
            log.error("Error during generating access token from target VIDB", e);
            return completedFuture(new PrecheckResponseMedia.MigrationValidationResult(
                    FAILURE,
                    PrecheckResponseMedia.ValidationType.TargetVIDBClientValidation,
                    getMessage("migration.validation.target.system.client.invalid")));
        }
        // This is a plain substring test on the scope text. For example, "openid admin" passes,
        // "user" fails, and any longer word that contains "admin" also passes.
        if (!accessToken.get("scope").asText().contains("admin")) {
            return completedFuture(new PrecheckResponseMedia.MigrationValidationResult(
                    FAILURE,
                    PrecheckResponseMedia.ValidationType.TargetVIDBClientValidation,
                    getMessage("migration.validation.target.system.client.validation.failed")));
        }

        return completedFuture(new PrecheckResponseMedia.MigrationValidationResult(
                SUCCESS,
                PrecheckResponseMedia.ValidationType.TargetVIDBClientValidation,
                null));
    }

    /**
     * Check if the source VIDB configured with at least one IDP
     * @return ValidationResult with status
     */
    private CompletableFuture<PrecheckResponseMedia.MigrationValidationResult> checkIfSourceVIDBConfigured() {
        // The mapping runs when the service future completes. If that future fails, the failure
        // propagates as an exceptional completion rather than becoming a FAILURE result.
        return identityProviderService.getIdentityProviderListMedia("CUSTOMER")
            .thenApply(identityProviderListMedia -> {
               // An empty item list means the source has nothing to migrate, so the check fails;
               // one or more providers succeeds.
               if (identityProviderListMedia.getItems().isEmpty()) {
                   log.info("Source VIDB is not configured with any Identity Providers.");
                   return new PrecheckResponseMedia.MigrationValidationResult(
                           FAILURE,
                           PrecheckResponseMedia.ValidationType.SourceVIDBConfigured,
                           getMessage("migration.validation.source.system.no.identity.providers"));
               }
               log.info("Source VIDB appliance is configured with Identity Providers.");
               return new PrecheckResponseMedia.MigrationValidationResult(
                       SUCCESS,
                       PrecheckResponseMedia.ValidationType.SourceVIDBConfigured,
                       null);
        });
    }

    /**
     * Check the SFTP connectivity by connecting to the SFTP server and performing write permission test
     * @return ValidationResult with status
     */
    private CompletableFuture<PrecheckResponseMedia.MigrationValidationResult> checkSFTPConnectivity() {
        // Verify SFTP client is not null
        if (sftpClient == null) {
            // Checked before any SFTP use, so a service built without a client reports a
            // missing-details failure instead of failing on a null reference.
            return completedFuture(new PrecheckResponseMedia.MigrationValidationResult(
                    FAILURE,
                    PrecheckResponseMedia.ValidationType.SourceVIDBSftpConnectivity,
                    getMessage("migration.validation.sftp.client.details.missing")));
        }

        // Check basic connectivity
        try {
            // Connect to SFTP with retries
            sftpClient.connectWithRetry(3, 10000);
        } catch (MigrationException e) {
            // Returning here means the write test below runs only after a successful connect.
            log.error("Error during validating SFTP connectivity: ", e);
            return completedFuture(new PrecheckResponseMedia.MigrationValidationResult(
                    FAILURE,
                    PrecheckResponseMedia.ValidationType.SourceVIDBSftpConnectivity,
                    getMessage("migration.validation.sftp.connectivity.check.failed")));
        }

        // Verify the SFTP path is writable by attempting to create a test directory
        try {
            // The directory name comes from migrationService and writableBasePath. Create and
            // delete both use this same path, so the test removes only what it created.
            String testDir = migrationService.getPrecheckWriteTestPath(writableBasePath);
            log.info("Checking SFTP write permission by attempting to create test directory: {}", testDir);

            // Try to create the test directory using ensureRemoteDirectoryExists
            sftpClient.ensureRemoteDirectoryExists(testDir);

            // Deletion shares the try with creation, so if creation succeeds but deletion throws,
            // the check still reports a write-permission failure.
            sftpClient.deleteDirectoryRecursive(testDir);
            log.info("SFTP write permission check passed for path: {}", testDir);
        } catch (Exception e) {
            // Catches Exception, not only MigrationException, so any error from path lookup,
            // creation or deletion becomes a FAILURE result instead of escaping.
            log.error("SFTP write permission check failed: ", e);
            return completedFuture(new PrecheckResponseMedia.MigrationValidationResult(
                    FAILURE,
                    PrecheckResponseMedia.ValidationType.SourceVIDBSftpConnectivity,
                    getMessage("migration.validation.sftp.write.permission.failed")));
        }

        // Reached only when connect, directory creation and deletion all completed without
        // throwing.
        return completedFuture(new PrecheckResponseMedia.MigrationValidationResult(
                SUCCESS,
                PrecheckResponseMedia.ValidationType.SourceVIDBSftpConnectivity,
                null));
    }

    /**
     * Check if the target VIDB is not configured with any IDP using the API
     * @param migrationRequestMedia the migration request containing target system and SFTP details
     * @return ValidationResult with status
     */
    private CompletableFuture<PrecheckResponseMedia.MigrationValidationResult> checkTargetVIDBConfigured(final MigrationRequestMedia migrationRequestMedia) {
        // Verify target system details are available
        if (migrationRequestMedia.getTargetSystem() == null) {
            // Fails early, before any token request, when no target system is given.
            return completedFuture(new PrecheckResponseMedia.MigrationValidationResult(
                    FAILURE,
                    PrecheckResponseMedia.ValidationType.TargetVIDBNotConfigured,
                    getMessage("migration.validation.target.system.details.missing")));
        }

        // The token and the provider list are requested without passing the request object; only
        // the null check above reads it.
        try {
            // Get an access token for the target system
            String accessToken = applianceRestClient.getAccessToken();

            // Get the identity providers from the target system
            JsonNode identityProviders = applianceRestClient.getIdentityProviders(accessToken);

            // A null body is reported separately from a thrown MigrationException, under a key
            // that names both possible causes.
            if (identityProviders == null) {
                log.error("Identity providers from target VIDB is null.");
                return completedFuture(new PrecheckResponseMedia.MigrationValidationResult(
                        FAILURE,
                        PrecheckResponseMedia.ValidationType.TargetVIDBNotConfigured,
                        getMessage("migration.validation.target.system.unreachable.or.client.invalid")));
            }

            // Check if the response contains a non-empty items array
            JsonNode items = identityProviders.get("items");
            // The sense is inverted: SUCCESS means the target is empty. A missing "items" field, a
            // non-array value or [] gives SUCCESS, while an array of one provider gives size 1 and
            // therefore FAILURE.
            boolean isNotConfigured = (items == null || !items.isArray() || items.size() == 0);

            // If the target is not configured with any IDP, the check is successful
            return completedFuture(new PrecheckResponseMedia.MigrationValidationResult(
                    isNotConfigured ? SUCCESS : FAILURE,
                    PrecheckResponseMedia.ValidationType.TargetVIDBNotConfigured,
                    isNotConfigured ? null : getMessage("migration.validation.target.system.should.not.have.identity.providers")));
        } catch (MigrationException e) {
            // Connection problems use the connection.error key, unlike the null-body case above.
            log.error("Error during checking target VIDB configuration: ", e);
            return completedFuture(new PrecheckResponseMedia.MigrationValidationResult(
                    FAILURE,
                    PrecheckResponseMedia.ValidationType.TargetVIDBNotConfigured,
                    getMessage("migration.validation.target.system.connection.error")));
        }
    }

    /**
     * Check target SFTP connectivity by checking if target VIDB can be reached with SFTP
     * @param migrationRequestMedia the migration request containing target system and SFTP details
     * @return ValidationResult with status
     */
    private CompletableFuture<PrecheckResponseMedia.MigrationValidationResult> checkTargetSFTPConnectivity(final MigrationRequestMedia migrationRequestMedia) {
        // Only check if SFTP details are provided
        if (migrationRequestMedia.getSftpDetails() == null) {
            // With no SFTP details the check passes without looking at the target system or
            // calling anything, so it can be SUCCESS while the other target checks fail for a
            // missing target.
            return completedFuture(new PrecheckResponseMedia.MigrationValidationResult(
                    SUCCESS,
                    PrecheckResponseMedia.ValidationType.TargetVIDBSftpConnectivity,
                    null));
        }

        // Verify target system details are available
        if (migrationRequestMedia.getTargetSystem() == null) {
            // SFTP details are tested before the target system, so the order of these two guards
            // decides which result a request missing both gets.
            return completedFuture(new PrecheckResponseMedia.MigrationValidationResult(
                    FAILURE,
                    PrecheckResponseMedia.ValidationType.TargetVIDBSftpConnectivity,
                    getMessage(MIGRATION_VALIDATION_TARGET_SYSTEM_SFTP_CONNECTIVITY_CHECK_FAILED)));
        }

        // The target runs its own prechecks against the supplied SFTP details, and this code reads
        // the report that comes back.
        try {
            // Get an access token for the target system
            String accessToken = applianceRestClient.getAccessToken();

            // Get the migration prechecks from the target system
            JsonNode migrationPrechecks = applianceRestClient.getMigrationPrechecks(
                    accessToken,
                    migrationRequestMedia.getSftpDetails());

            // A null report is a failure under the unreachable or invalid-client key, not the SFTP
            // key.
            if (migrationPrechecks == null) {
                log.error("Migration prechecks from target VIDB is null.");
                return completedFuture(new PrecheckResponseMedia.MigrationValidationResult(
                        FAILURE,
                        PrecheckResponseMedia.ValidationType.TargetVIDBSftpConnectivity,
                        getMessage("migration.validation.target.system.unreachable.or.client.invalid")));
            }

            // Check if the response contains a SourceVIDBSftpConnectivity validation with FAILURE
            JsonNode validations = migrationPrechecks.get("validations");

            // On the target side the SFTP entry is named SourceVIDBSftpConnectivity. For example,
            // a validations array holding
            // {"validationType":"SourceVIDBSftpConnectivity","validation":"FAILURE"} fails this
            // check, while a missing entry or a missing "validations" field counts as SUCCESS.
            boolean hasFailedSftpConnectivity = hasValidation(validations,
                    PrecheckResponseMedia.ValidationType.SourceVIDBSftpConnectivity, FAILURE);

            // If the target can't reach the SFTP server, the check fails
            return completedFuture(new PrecheckResponseMedia.MigrationValidationResult(
                    hasFailedSftpConnectivity ? FAILURE : SUCCESS,
                    PrecheckResponseMedia.ValidationType.TargetVIDBSftpConnectivity,
                    hasFailedSftpConnectivity ? getMessage(MIGRATION_VALIDATION_TARGET_SYSTEM_SFTP_CONNECTIVITY_CHECK_FAILED) : null));

        } catch (MigrationException e) {
            // Only MigrationException is caught; other exceptions propagate to
            // getTargetValidations.
            log.error("Error during checking target SFTP connectivity: ", e);
            return completedFuture(new PrecheckResponseMedia.MigrationValidationResult(
                    FAILURE,
                    PrecheckResponseMedia.ValidationType.TargetVIDBSftpConnectivity,
                    getMessage(MIGRATION_VALIDATION_TARGET_SYSTEM_SFTP_CONNECTIVITY_CHECK_FAILED)));
        }
    }

    /**
     * A non-embedded deployment passes without any remote call. TRUE or null goes to
     * validateWithClient, which runs on the thread that completes the deployment type future, or
     * on this thread if it has already completed.
     */
    private CompletableFuture<PrecheckResponseMedia.MigrationValidationResult> checkVersion() {
        return migrationService.isDeploymentTypeEmbedded()
                .thenCompose(embedded -> {
                    if (Boolean.FALSE.equals(embedded)) {
                        return completedFuture(new PrecheckResponseMedia.MigrationValidationResult(SUCCESS,
                                PrecheckResponseMedia.ValidationType.VersionMatch,
                                null));
                    }
                    return validateWithClient();
                });
    }

    /**
     * Asks the target for its prechecks with null SFTP details and reads only the VersionMatch
     * entry from the report.
     */
    private CompletableFuture<PrecheckResponseMedia.MigrationValidationResult> validateWithClient() {
        try {
            String accessToken = applianceRestClient.getAccessToken();
            JsonNode migrationPrechecks = applianceRestClient.getMigrationPrechecks(accessToken, null);

            // A null report uses the versions.mismatch key, while a failed match and a
            // MigrationException both use version.check.error.
            if (migrationPrechecks == null) {
                log.error("Migration prechecks for version check from target VIDB is null.");
                return completedFuture(new PrecheckResponseMedia.MigrationValidationResult(
                        FAILURE,
                        PrecheckResponseMedia.ValidationType.VersionMatch,
                        getMessage("migration.validation.source.target.system.versions.mismatch")));
            }

            JsonNode validations = migrationPrechecks.get("validations");
            // Unlike the SFTP check, absence counts against success here: only an explicit
            // VersionMatch entry with SUCCESS passes, so a missing entry or a missing
            // "validations" field gives FAILURE.
            boolean versionCheckPassed = isVersionMatchSuccess(validations);

            if (versionCheckPassed) {
                return completedFuture(new PrecheckResponseMedia.MigrationValidationResult(SUCCESS,
                        PrecheckResponseMedia.ValidationType.VersionMatch,
                        null));
            }
            return completedFuture(new PrecheckResponseMedia.MigrationValidationResult(
                    FAILURE,
                    PrecheckResponseMedia.ValidationType.VersionMatch,
                    getMessage("migration.validation.source.target.system.version.check.error")));
        } catch (MigrationException e) {
            log.error("Error during check version in target VIDB", e);
            return completedFuture(new PrecheckResponseMedia.MigrationValidationResult(
                    FAILURE,
                    PrecheckResponseMedia.ValidationType.VersionMatch,
                    getMessage("migration.validation.source.target.system.version.check.error")));
        }
    }

    /**
     * Fixes the type and status for the version check, so validateWithClient needs only the
     * validations node.
     */
    private boolean isVersionMatchSuccess(JsonNode validations) {
        return hasValidation(validations, PrecheckResponseMedia.ValidationType.VersionMatch, SUCCESS);
    }

    /**
     * Whether the array holds an entry whose "validationType" and "validation" fields name the given
     * type and status exactly. An entry with a missing field, or with a name that is no enum
     * constant, matches nothing. Scanning stops at the first match.
     */
    private static boolean hasValidation(JsonNode validations, PrecheckResponseMedia.ValidationType type,
                                         PrecheckResponseMedia.ValidationStatus status) {
        // A null or non-array node yields false. The SFTP caller reads false as SUCCESS, while the
        // version caller reads it as FAILURE.
        if (validations == null || !validations.isArray()) {
            return false;
        }
        for (JsonNode validation : validations) {
            // The comparison is case-sensitive against the enum constant name, so "success" does
            // not match SUCCESS; array elements that are not objects never match either.
            if (type.name().equals(validation.path("validationType").asText())
                    && status.name().equals(validation.path("validation").asText())) {
                return true;
            }
        }
        return false;
    }
}
