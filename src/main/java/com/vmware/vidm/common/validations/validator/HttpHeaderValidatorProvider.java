/*
 * Builds one shared lookup from lower-cased header name to the validator for that header, and
 * hands it out through a single instance. The constructor pairs each known header with a boolean
 * check taken from the validation runner, the hostname checker or an always-true function, and
 * wraps each pair in HttpHeaderValidatorImpl. It then adds the User-Agent validator, which
 * sanitizes instead of checking. Lookups lower-case the requested name as well, so matching
 * ignores case. The finished map is frozen as an immutable copy and is only read afterwards.
 */
package com.vmware.vidm.common.validations.validator;

import static com.vmware.vidm.common.validations.validator.KnownHttpHeaders.*;

import com.google.common.collect.ImmutableMap;
import com.vmware.vidm.common.validations.runner.HttpHeaderValidationRunner;
import com.vmware.vidm.common.validations.utils.UserAgentSanitizer;
import com.vmware.vidm.common.validations.validator.impl.HostnameValidationUtil;
import com.vmware.vidm.common.validations.validator.impl.HttpHeaderValidatorImpl;
import com.vmware.vidm.common.validations.validator.impl.UserAgentHeaderValidator;

import java.util.HashMap;
import java.util.Map;
import java.util.Optional;
import java.util.function.Function;
import java.util.stream.Collectors;

import javax.annotation.ParametersAreNonnullByDefault;

/**
 * Contains the map of all validators.
 */
@ParametersAreNonnullByDefault
public class HttpHeaderValidatorProvider {

    private final Map<String, HttpHeaderValidator> headerValidators;

    /**
     * Created eagerly, so the whole map is built once when the class is initialized, before any
     * caller can reach getInstance.
     */
    private static final HttpHeaderValidatorProvider INSTANCE = new HttpHeaderValidatorProvider();

    public static HttpHeaderValidatorProvider getInstance() {
        return INSTANCE;
    }

    /**
     * Get validator for target header
     *
     * @param headerName name of target header
     * @return Optional of HttpHeaderValidator based on inner map
     */
    public Optional<HttpHeaderValidator> getValidator(final String headerName) {
        // Lower-cases the name the same way as the map keys, so "Content-Type" and "content-type"
        // find the same validator.
        final var normalizedHeaderName = normalizeHeaderName(headerName);
        // A header with no entry, such as any name outside the map, gives an empty Optional rather
        // than null.
        return Optional.ofNullable(headerValidators.get(normalizedHeaderName));
    }

    private HttpHeaderValidatorProvider() {
        final var httpHeaderValidationRunner = HttpHeaderValidationRunner.getInstance();
        final var hostnameValidationUtil = new HostnameValidationUtil();
        // Keyed by each header's own spelling; the keys are lower-cased only when the validators
        // are built below.
        final Map<String, Function<String, Boolean>> validatorFunctions = new HashMap<>();
        final Map<String, HttpHeaderValidator> validators;

        validatorFunctions.put(X_TENANT_ID.getHeaderName(), httpHeaderValidationRunner::isValidTenantId);
        validatorFunctions.put(ACCEPT.getHeaderName(), httpHeaderValidationRunner::isValidAccept);
        validatorFunctions.put(CONTENT_TYPE.getHeaderName(), httpHeaderValidationRunner::isValidContentType);
        validatorFunctions.put(X_FORWARDED_FOR.getHeaderName(),httpHeaderValidationRunner::isValidXff);
        validatorFunctions.put(X_REAL_IP.getHeaderName(), httpHeaderValidationRunner::isValidRealIp);
        validatorFunctions.put(X_AMAZON_TRACE_ID.getHeaderName(), httpHeaderValidationRunner::isValidAmazonTraceId);
        validatorFunctions.put(X_HOST.getHeaderName(), hostnameValidationUtil::isValidHostName);
        validatorFunctions.put(HOST.getHeaderName(), hostnameValidationUtil::isValidHostName);
        // Headers below are accepted without validation
        validatorFunctions.put(AUTHORIZATION.getHeaderName(), this::noOp);
        validatorFunctions.put(X_FORWARDED_PORT.getHeaderName(), this::noOp);
        validatorFunctions.put(X_FORWARDED_PROTO.getHeaderName(), this::noOp);
        validatorFunctions.put(X_VIDM_EECACHE_ENABLED.getHeaderName(), this::noOp);
        validatorFunctions.put(X_XSRF_TOKEN.getHeaderName(), this::noOp);
        validatorFunctions.put(VMWARE_FORWARDED_AUDIT_CONTEXT.getHeaderName(), this::noOp);
        validatorFunctions.put(VMWARE_FORWARDED_REQUEST_CONTEXT.getHeaderName(), this::noOp);
        validatorFunctions.put(X_B3_TRACE_ID.getHeaderName(), this::noOp);
        validatorFunctions.put(CSP_REQUEST_ID.getHeaderName(), this::noOp);

        // Each validator keeps the original-case name as its target header, and that name is what
        // failure logs and BadHeaderException report. If two names lower-case to the same key,
        // toMap throws IllegalStateException and construction fails.
        validators = validatorFunctions.entrySet().stream().collect(Collectors.toMap(entry -> normalizeHeaderName(
                entry.getKey()), entry -> new HttpHeaderValidatorImpl(entry.getKey(), entry.getValue())));
        // Added separately because User-Agent has no boolean check; its validator sanitizes the
        // value when validation is on.
        validators.put(normalizeHeaderName(USER_AGENT.getHeaderName()),
                new UserAgentHeaderValidator(new UserAgentSanitizer()));

        // The immutable copy means the map cannot change after construction, so every later lookup
        // reads the same entries.
        this.headerValidators = ImmutableMap.copyOf(validators);
    }

    /**
     * @param unused any value
     * @return always true
     */
    private Boolean noOp(String unused) {
        // Because this always returns true, HttpHeaderValidatorImpl returns these header values
        // unchanged and never reaches handleFailure.
        return true;
    }

    private String normalizeHeaderName(String entry) {
        // For example, "X-Host" becomes "x-host".
        return entry.toLowerCase();
    }
}
