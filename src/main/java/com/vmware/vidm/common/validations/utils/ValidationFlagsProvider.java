package com.vmware.vidm.common.validations.utils;

import com.google.common.annotations.VisibleForTesting;
import com.vmware.vidm.common.async.CompletableFutures;

import java.util.HashSet;
import java.util.Set;
import java.util.concurrent.CompletableFuture;
import java.util.concurrent.Executors;
import java.util.concurrent.ScheduledExecutorService;
import java.util.concurrent.ScheduledFuture;
import java.util.concurrent.TimeUnit;
import java.util.function.Supplier;
import java.util.stream.Collectors;

import javax.annotation.ParametersAreNonnullByDefault;

import org.apache.commons.lang3.StringUtils;
import org.apache.commons.lang3.concurrent.BasicThreadFactory;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * This class refreshes flags periodically which are used by enforcers. Instead of fetching the flags for each
 * enforcement, enforcers can use this class to check if enforcement is disabled.
 */
@ParametersAreNonnullByDefault
public class ValidationFlagsProvider {

    private static final Logger logger = LoggerFactory.getLogger(ValidationFlagsProvider.class);

    //time to refresh the data in this class - 5mins
    public static final long REFRESH_INTERVAL_MILLIS = TimeUnit.MINUTES.toMillis(5);

    public static final String HEADER_VALIDATION_FLAG = "headerValidation";

    /**
     * One daemon thread shared by all instances, so refreshes never keep the JVM alive.
     */
    protected static final ScheduledExecutorService scheduledExecutorService =
            Executors.newSingleThreadScheduledExecutor(
                    new BasicThreadFactory.Builder().daemon(true).namingPattern("validation-flag-refresher-%s").build());
    /**
     * The default header supplier yields this, so headerValidationEnabled stays false until
     * initializeHeaderValidationFlag supplies another value.
     */
    private static final Boolean HEADER_VALIDATION_DISABLED = false;
    private static final Boolean DEFAULT_DISABLE_ADDING_VALIDATION_FAILURES_TO_REQUEST_CONTEXT = false;
    @VisibleForTesting
    long refreshIntervalMillis = REFRESH_INTERVAL_MILLIS;
    @VisibleForTesting
    Set<String> validationFlagsDisabled = new HashSet<>();
    @VisibleForTesting
    ScheduledFuture<?> scheduledFuture;
    private Supplier<CompletableFuture<Set<String>>> disabledValidationFlagsSupplier;
    private Supplier<CompletableFuture<Boolean>> headerValidationFlagSupplier = () -> CompletableFuture.completedFuture(HEADER_VALIDATION_DISABLED);
    private boolean headerValidationEnabled = false;

    private boolean addValidationFailuresToRequestContext = DEFAULT_DISABLE_ADDING_VALIDATION_FAILURES_TO_REQUEST_CONTEXT;

    /**
     * Not final: resetInstance can swap in a fresh instance.
     */
    private static ValidationFlagsProvider instance = new ValidationFlagsProvider();

    private ValidationFlagsProvider() {

    }

    public static ValidationFlagsProvider getInstance() {
        return instance;
    }

    /**
     * This method gets the disabled validation flags. For the header validation flag, which is disabled by default,
     * use initializeHeaderValidationFlag below.
     *
     * @param disabledFlagsSupplier supplier which returns all the validation flags which are disabled
     */
    public synchronized void initializeDisabledFlags(Supplier<CompletableFuture<Set<String>>> disabledFlagsSupplier) {
        this.disabledValidationFlagsSupplier = disabledFlagsSupplier;
        initialize();
    }

    /**
     * This method gets the enableHeaderValidation flag which are used for header validation enablement.
     *
     * @param headerValidationFlagSupplier supplier which returns enableHeaderValidation flag
     */
    public synchronized void initializeHeaderValidationFlag(Supplier<CompletableFuture<Boolean>> headerValidationFlagSupplier) {
        this.headerValidationFlagSupplier = headerValidationFlagSupplier;
        initialize();
    }

    /**
     * Used by enforcers to check if enforcement can be skipped.
     *
     * @param enforcementFlag enforcement flag
     * @return True if enforce implementation can be skipped.
     * False if enforcement is configured as 'on' or if unable to fetch the flag.
     */
    public boolean shouldSkipEnforcement(String enforcementFlag) {
        // If enforcement flag is null or empty, enforce
        if (StringUtils.isBlank(enforcementFlag)) {
            return false;
        }

        // The header flag is answered by inverting the enablement switch. Every other flag is
        // skipped only if it is in the disabled set.
        return enforcementFlag.equals(HEADER_VALIDATION_FLAG) ? !isHeaderValidationEnabled() : validationFlagsDisabled.contains(enforcementFlag);
    }

    /**
     * Get headerValidationEnabled enablement flag.
     */
    public boolean isHeaderValidationEnabled() {
        return headerValidationEnabled;
    }

    /**
     * Whether validation failures of fields are saved in the request context.
     */
    public boolean isAddValidationFailuresToRequestContextEnabled() {
        return addValidationFailuresToRequestContext;
    }

    /**
     * Enable saving validation failures of fields in the request context.
     * Warning: The enforcement switch needs to be updated with the service that uses this.
     *
     * @param addValidationFailuresToRequestContext boolean value to change the behavior.
     */
    public void setAddValidationFailuresToRequestContext(boolean addValidationFailuresToRequestContext) {
        this.addValidationFailuresToRequestContext = addValidationFailuresToRequestContext;
    }

    /**
     * Fetches the disabled validation flags and headerValidation flag from the supplier.
     * Combines the futures of both the objects.
     */
    @VisibleForTesting
    public synchronized CompletableFuture<Void> refresh() {
        logger.debug("Refreshing data");
        return populateDisabledFlag()
                .thenCompose(ignored -> populateHeaderValidationFlag());
    }

    @VisibleForTesting
    public static void resetInstance() {
        // Only an instance that was initialized is replaced; an uninitialized one is kept with
        // whatever fields tests set. cancel(true) interrupts a refresh in progress.
        if (instance.scheduledFuture != null) {
            instance.scheduledFuture.cancel(true);
            instance = new ValidationFlagsProvider();
        }
    }

    private CompletableFuture<Void> populateDisabledFlag() {
        // A null supplier leaves the set unchanged. Blank and null names are dropped, and the
        // result replaces the whole set rather than adding to it.
        return disabledValidationFlagsSupplier == null ? CompletableFutures.COMPLETED_VOID_FUTURE :
                disabledValidationFlagsSupplier.get()
                        .thenAccept(disabledFlags -> validationFlagsDisabled = disabledFlags.stream()
                                .filter(StringUtils::isNotBlank)
                                .collect(Collectors.toSet()));
    }

    private CompletableFuture<Void> populateHeaderValidationFlag() {
        return headerValidationFlagSupplier == null ? CompletableFutures.COMPLETED_VOID_FUTURE : headerValidationFlagSupplier.get()
                .thenAccept(flag -> headerValidationEnabled = flag);
    }

    private void initialize() {
        // Fetch the flags once before scheduling the periodic refresh.
        refresh();

        scheduleRefresh();
    }

    private void scheduleRefresh() {
        // Only one schedule per instance. The first run waits a full interval because initialize
        // already fetched once. refreshIntervalMillis is read only here, so it must be set before
        // the first initialize call.
        if (scheduledFuture == null) {
            scheduledFuture =
                    scheduledExecutorService.scheduleAtFixedRate(this::refresh, refreshIntervalMillis, refreshIntervalMillis,
                            TimeUnit.MILLISECONDS);
        }
    }
}
