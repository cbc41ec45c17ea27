/*
 * Shared support for calculator jobs: it turns job failures into an ABORTED outcome or a rethrown
 * exception, publishes exception metrics, and builds adapter clients after testing the outbound
 * connection. createAdapterClient gets an auth token and tests the connection. On success it
 * clears the ConnectionErrorSince attribute in the job's execution status; on failure it hands off
 * to onOutboundConnectionFailure. For qualifying connection failures, that attribute records when
 * errors began, and the metric is withheld until the configured ignore time (PT4H by default) has
 * passed. The failure is then rethrown wrapped in
 * ProvisioningConnectionFailureAlreadyHandledException.
 * handleExceptionsDuringCalculatorJobExecution unwraps that wrapper before logging or counting.
 */
package com.vmware.vidm.usergroup.calculator;

import com.google.common.annotations.VisibleForTesting;
import com.vmware.vidm.calculators.CalculationJobExecutionOutcome;
import com.vmware.vidm.calculators.CalculationJobExecutionReference;
import com.vmware.vidm.calculators.CalculationJobExecutionResult;
import com.vmware.vidm.calculators.CalculationJobExecutionStatus;
import com.vmware.vidm.calculators.CalculatorType;
import com.vmware.vidm.common.async.ContextPassingExecutor;
import com.vmware.vidm.common.exception.util.ExceptionUtils;
import com.vmware.vidm.common.http.client.ClientConfig;
import com.vmware.vidm.usergroup.CalculatorTypes;
import com.vmware.vidm.usergroup.TargetSystemName;
import com.vmware.vidm.usergroup.calculator.exceptions.ProvisioningConnectionFailureAlreadyHandledException;
import com.vmware.vidm.usergroup.exceptions.AbortedCalculationException;
import com.vmware.vidm.usergroup.exceptions.CalculationOneUserException;
import com.vmware.vidm.usergroup.model.business.ProvisioningConfig;
import com.vmware.vidm.usergroup.provisioning.auth.ProvisioningAuthProvider;
import com.vmware.vidm.usergroup.provisioning.connection.AdapterClient;
import com.vmware.vidm.usergroup.provisioning.connection.ConnectionTester;
import com.vmware.vidm.usergroup.provisioning.exceptions.ProvisioningConnectionFailedException;
import com.vmware.vidm.usergroup.provisioning.factory.AdapterFactoryProvider;
import com.vmware.vidm.usergroup.utils.MetricsPublisherService;

import jakarta.annotation.Nullable;

import java.time.Clock;
import java.time.Duration;
import java.time.LocalDateTime;
import java.time.format.DateTimeFormatter;
import java.time.format.DateTimeParseException;
import java.util.Optional;
import java.util.concurrent.CompletableFuture;
import java.util.concurrent.CompletionException;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.beans.factory.annotation.Qualifier;
import org.springframework.beans.factory.annotation.Value;
import org.springframework.stereotype.Component;

@Component
public class UserGroupCalculatorHelper {

	/**
	 * Key in the job status attributes; its value is a UTC LocalDateTime in ISO format that marks
	 * the first failure of the current run of connection failures.
	 */
	public static final String ATTRIBUTE_CONNECTION_ERROR_HAPPENING_SINCE = "ConnectionErrorSince";

	private static final Logger log = LoggerFactory.getLogger(UserGroupCalculatorHelper.class);

	private static final String ERROR_IN_CALCULATOR_JOB = "Error in {} Calculator Job {} : ";
	private static final String ERROR_IN_CALCULATOR_JOB_ONE_USER = "Error in {} Calculator Job {} for user with internalId {} : ";

	private final MetricsPublisherService metricsPublisherService;
	private final AdapterFactoryProvider adapterFactoryProvider;
	private final AdapterClientFactory adapterClientFactory;
	private final ProvisioningAuthProvider provisioningAuthProvider;
	/**
	 * Not final so tests can replace it through setConnectionFailureIgnoreTime. The constructor
	 * value comes from the property, with PT4H (four hours) as the fallback.
	 */
	private Duration connectionFailureIgnoreTime;
	private final ContextPassingExecutor executor;

	@Autowired
	public UserGroupCalculatorHelper(final MetricsPublisherService metricsPublisherService,
									 final AdapterFactoryProvider adapterFactoryProvider,
									 final AdapterClientFactory adapterClientFactory,
									 final ProvisioningAuthProvider provisioningAuthProvider,
									 @Value("${usergroup.calculator.downstream.connection.failure.ignore.time.duration:PT4H}") final Duration connectionFailureIgnoreTime,
									 @Qualifier("businessOperationsExecutorUgs") final ContextPassingExecutor executor) {

		this.metricsPublisherService = metricsPublisherService;
		this.adapterFactoryProvider = adapterFactoryProvider;
		this.adapterClientFactory = adapterClientFactory;
		this.provisioningAuthProvider = provisioningAuthProvider;
		this.connectionFailureIgnoreTime = connectionFailureIgnoreTime;
		this.executor = executor;
		log.info("Connection failure ignore time for calculators: {}", connectionFailureIgnoreTime);
	}

	/**
	 * Order matters. The already-handled wrapper is checked first, so a connection failure whose
	 * metric decision was already made is neither error-logged nor counted again. An abort returns
	 * ABORTED without a metric. Every other throwable is logged, counted unless the type is
	 * migration reporting, and rethrown, so this method returns normally only for aborts.
	 */
	public CalculationJobExecutionResult handleExceptionsDuringCalculatorJobExecution(CalculationJobExecutionReference calculationJobExecutionReference,Throwable exception, CalculatorType calculatorType) {
        Throwable throwable = ExceptionUtils.cleanseTop(exception);

		if (throwable instanceof ProvisioningConnectionFailureAlreadyHandledException) {
			// Rethrows the original connection exception carried as the cause; the cast requires
			// that cause to be a RuntimeException.
			throw (RuntimeException) ((ProvisioningConnectionFailureAlreadyHandledException) throwable).getCause();
		}

		if (throwable instanceof AbortedCalculationException) {
			log.warn("{} job aborted for {}", calculationJobExecutionReference, calculatorType);
			return new CalculationJobExecutionResult(CalculationJobExecutionOutcome.ABORTED);
		}

		log.error(ERROR_IN_CALCULATOR_JOB, calculatorType, calculationJobExecutionReference, throwable);
		if(!CalculatorTypes.MIGRATION_REPORTING.equals(calculatorType)) {
			metricsPublisherService.publishCalculatorExceptionMetric();
		}
		if (throwable instanceof RuntimeException) {
			throw (RuntimeException) throwable;
		} else {
			return rethrowException(throwable);
		}
	}

	public Void onOutboundConnectionFailure(final Throwable ex, final Optional<CalculationJobExecutionStatus> calculationJobExecutionStatusOpt,
											final String targetSystem) {
		return onOutboundConnectionFailure(ex, calculationJobExecutionStatusOpt, connectionFailureIgnoreTime, targetSystem);
	}

	@VisibleForTesting
	protected Void onOutboundConnectionFailure(Throwable ex, Optional<CalculationJobExecutionStatus> calculationJobExecutionStatusOpt,
											   Duration timeToIgnoreConnectionErrors, String targetSystem) {

		calculationJobExecutionStatusOpt.ifPresent(calculationJobExecutionStatus -> {
			// The exception reaching an exceptionally stage may be wrapped in a
			// CompletionException, so the top is cleansed before the type check.
			Throwable throwable = ExceptionUtils.cleanseTop(ex);
			if (throwable instanceof ProvisioningConnectionFailedException) {
				handleProvisioningConnectionFailure((ProvisioningConnectionFailedException) throwable,
						calculationJobExecutionStatus, timeToIgnoreConnectionErrors, targetSystem);
			}
		});

		String errorString = ex.toString();
		log.warn("Outbound connection failed to target system: {} due to {}", targetSystem, errorString);
		return rethrowException(ex);
	}

	@VisibleForTesting
	protected void onOutboundConnectionSuccess(String targetSystemName, Optional<CalculationJobExecutionStatus> calculationJobExecutionStatusOpt) {

		calculationJobExecutionStatusOpt.filter(status -> status.getAttributes() != null)
				.filter(status -> status.getAttributes().containsKey(ATTRIBUTE_CONNECTION_ERROR_HAPPENING_SINCE))
				.ifPresent(status -> {
					final String connectionErrorSince = status.getAttributes().remove(ATTRIBUTE_CONNECTION_ERROR_HAPPENING_SINCE);
					log.info("Successful connection to {}. Clearing connection error since attribute. Current value: {}", targetSystemName, connectionErrorSince);
				});
	}

	/**
	 * Always throws a CalculationOneUserException carrying the cleansed cause. Unlike the
	 * job-level handler, it logs and counts the error for every calculator type, migration
	 * reporting included.
	 */
	public Void handleExceptionDuringOneUserCalculatorJobExecution(
			CalculationJobExecutionReference calculationJobExecutionReference, Throwable exception,
			Long userInternalId, CalculatorType calculatorType) {
        Throwable throwable = ExceptionUtils.cleanseTop(exception);
		log.error(ERROR_IN_CALCULATOR_JOB_ONE_USER, calculatorType, calculationJobExecutionReference, userInternalId, throwable);
		metricsPublisherService.publishCalculatorExceptionMetric();
        throw new CalculationOneUserException(
                "Error in " + calculatorType + " for userInternalId=" + userInternalId,
                throwable);
	}

	/**
	 * Treats a missing or unparsable value as absent. The caller then writes the current time into
	 * the attribute, so a corrupt value such as "abc" restarts the ignore window instead of
	 * failing the job.
	 */
	private Optional<LocalDateTime> safeDecodeLastConnErrorTime(@Nullable String lastConnErrorTime) {
		if (lastConnErrorTime == null) {
			return Optional.empty();
		}
		try {
			return Optional.of(LocalDateTime.parse(lastConnErrorTime, DateTimeFormatter.ISO_DATE_TIME));
		} catch (DateTimeParseException ex) {
			log.error("Invalid Local date time value for attribute {} on calculator job execution state",
					ATTRIBUTE_CONNECTION_ERROR_HAPPENING_SINCE, ex);
			return Optional.empty();
		}
	}

    /**
     * The connection tester is resolved from the config's adapter type before any async work
     * starts. After the token arrives, the connection test and client initialization run on the
     * shared executor. Because the failure handler always throws, initialize runs only after a
     * successful test; otherwise the returned future completes exceptionally.
     */
    public CompletableFuture<AdapterClient> createAdapterClient(final ProvisioningConfig provisioningConfig,
                                                                final Optional<CalculationJobExecutionStatus> calculationJobExecutionStatusOpt,
                                                                final Optional<ClientConfig.RetryConfig> retryConfig) {

        final ConnectionTester connectionTester = adapterFactoryProvider.getFactoryByType(provisioningConfig.getAdapterType()).getConnectionTester();
        return provisioningAuthProvider.getAuthorization(provisioningConfig)
                .thenComposeAsync(token -> connectionTester.testConnection(provisioningConfig, token)
                        .thenAccept(none -> onOutboundConnectionSuccess(provisioningConfig.getName(), calculationJobExecutionStatusOpt))
                        .exceptionally(ex -> onOutboundConnectionFailure(ex, calculationJobExecutionStatusOpt, connectionFailureIgnoreTime, provisioningConfig.getName()))
                        .thenApply(none -> adapterClientFactory.initialize(provisioningConfig, token, retryConfig)), executor);
	}


	private void handleProvisioningConnectionFailure(ProvisioningConnectionFailedException provisioningConnectionFailedException,
													 CalculationJobExecutionStatus calculationJobExecutionStatus,
													 Duration timeToIgnoreConnectionErrors,
													 String targetSystem) throws
			ProvisioningConnectionFailureAlreadyHandledException, ProvisioningConnectionFailedException {

		final int statusCode = provisioningConnectionFailedException.getHttpStatusCode();
		final String messageKey = provisioningConnectionFailedException.getKey();

		// Only status -1, server errors of 500 and above, and UEM 404s not caused by token
		// acquisition enter the ignore window. Everything else, such as a 401, is rethrown
		// unchanged and leaves the attribute untouched. The message key is read only in the UEM
		// 404 case.
		if (statusCode == -1
				|| statusCode >= 500
				|| (  // a 404 from UEM also counts, unless the token could not be acquired
				statusCode == 404
						&& targetSystem.equalsIgnoreCase(TargetSystemName.UEM.toString())
						&& !messageKey.equals("provisioning.config.connection.cannot.acquire.token") )) {

			final Optional<LocalDateTime> connectionErrorsSinceOpt = safeDecodeLastConnErrorTime(calculationJobExecutionStatus
					.getAttributes().get(ATTRIBUTE_CONNECTION_ERROR_HAPPENING_SINCE));

			// Example with the default PT4H: a first failure at 10:00 UTC stores 10:00 and only
			// warns, since the window ends at 14:00. A failure at 14:30 finds 10:00, and the
			// window end is not after now, so the metric is published. It is published again on
			// each later failure until a success clears the key. With a zero duration, the end
			// equals now and the metric fires at once.
			final LocalDateTime currentTime = LocalDateTime.now(Clock.systemUTC());
			// Update the last connection error happening since in attributes if not present
			if (! connectionErrorsSinceOpt.isPresent()) {
				calculationJobExecutionStatus.withAttribute(ATTRIBUTE_CONNECTION_ERROR_HAPPENING_SINCE,
						currentTime.format(DateTimeFormatter.ISO_DATE_TIME));
			}

			final LocalDateTime errorsSince = connectionErrorsSinceOpt.orElse(currentTime);
			final LocalDateTime ignoreErrorsUntil = errorsSince.plus(timeToIgnoreConnectionErrors);
			if (ignoreErrorsUntil.isAfter(currentTime)) {
				log.warn("Connection failure to target system {}. Ignoring until {}. Status code: {}", targetSystem, ignoreErrorsUntil,
						statusCode, provisioningConnectionFailedException);
			} else {
				log.error("Publishing metric. Connection failure to target system {} occurring since {}", targetSystem, errorsSince);
				metricsPublisherService.publishOutboundConnectionFailedExceptionMetric();
			}
		} else {
			throw provisioningConnectionFailedException;
		}

		// Reached from both logging branches; the wrapper tells
		// handleExceptionsDuringCalculatorJobExecution that this failure has already been dealt
		// with.
		throw new ProvisioningConnectionFailureAlreadyHandledException(provisioningConnectionFailedException);
	}

	/**
	 * The generic return type lets callers use this as a return expression of any type. It never
	 * returns; checked throwables leave wrapped in CompletionException.
	 */
	private <T> T rethrowException(Throwable ex) {
		if (ex instanceof RuntimeException) {
			throw (RuntimeException) ex;
		} else {
			throw new CompletionException(ex);
		}
	}

	@VisibleForTesting
	protected void setConnectionFailureIgnoreTime(Duration connectionFailureIgnoreTime) {
		this.connectionFailureIgnoreTime = connectionFailureIgnoreTime;
	}
}
