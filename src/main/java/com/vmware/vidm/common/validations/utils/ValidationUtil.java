package com.vmware.vidm.common.validations.utils;

import com.fasterxml.jackson.databind.ObjectMapper;
import com.vmware.vidm.common.logging.RequestContextThreadLocal;

import jakarta.annotation.Nullable;
import jakarta.validation.ConstraintValidatorContext;

import java.nio.charset.StandardCharsets;
import java.util.Base64;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.regex.Pattern;

import org.apache.commons.collections4.CollectionUtils;
import org.hibernate.validator.internal.engine.constraintvalidation.ConstraintValidatorContextImpl;
import org.hibernate.validator.internal.engine.constraintvalidation.ConstraintViolationCreationContext;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Utility class for logging failed validations.
 */
public class ValidationUtil {

    protected static Logger logger = LoggerFactory.getLogger(ValidationUtil.class);

    /**
     * Request-context attribute that holds a JSON map from field path to failure.
     */
    protected static final String VALIDATIONS = "_failedVALs";

    /**
     * Shared across threads; ObjectMapper is safe for concurrent reads and writes once configured.
     */
    private static ObjectMapper objectMapper = new ObjectMapper();

    private ValidationUtil() {
    }

    /**
     * Adds to the request context if flag is on.
     *
     * @param actualLength   actual length of the input
     * @param context        ConstraintValidatorContext used to get the validated field name
     * @param disableEnforce enforcement on/off
     */
    public static void logMaxLengthFailure(int actualLength, ConstraintValidatorContext context,
            boolean disableEnforce) {
        logFailedValidation("length exceeded", actualLength, context, disableEnforce);
    }

    /**
     * Adds to the request context if flag is on.
     *
     * @param invalidValue       invalid input value
     * @param allowedCharPattern allowedCharPattern to replace with
     * @param context            ConstraintValidatorContext used to get the validated field name
     * @param disableEnforce     enforcement on/off
     */
    public static void logInvalidCharacters(String invalidValue, Pattern allowedCharPattern,
            ConstraintValidatorContext context, boolean disableEnforce) {
        // Every match of the allowed pattern is removed, so only the part the pattern did not
        // match is logged.
        logFailedValidation("bad chars", invalidValue.replaceAll(allowedCharPattern.pattern(), ""), context,
                disableEnforce);
    }

    /**
     * Adds to the request context if flag is on.
     *
     * @param invalidUrl     invalid url
     * @param context        ConstraintValidatorContext used to get the validated field name
     * @param disableEnforce enforcement on/off
     */
    public static void logInvalidUrl(String invalidUrl, ConstraintValidatorContext context, boolean disableEnforce) {
        logFailedValidation("invalid url", invalidUrl, context, disableEnforce);
    }

    /**
     * Adds to the request context if flag is on.
     *
     * @param errorMessage   message specific to the validation failure.
     * @param parameter      parameter which failed the validation.
     * @param context        ConstraintValidatorContext used to get the validated field name
     * @param disableEnforce enforcement on/off
     */
    public static void logInvalidValue(String errorMessage, String parameter, ConstraintValidatorContext context, boolean disableEnforce) {
        logFailedValidation(errorMessage, parameter, context, disableEnforce);
    }

    /**
     * Adds to the request context if flag is on.
     *
     * @param errorMessage   failed validation error message
     * @param context        ConstraintValidatorContext used to get the validated field name
     * @param disableEnforce enforcement on/off
     */
    public static void logFailedValidation(String errorMessage, ConstraintValidatorContext context,
            boolean disableEnforce) {
        logFailedValidation(errorMessage, null, context, disableEnforce);
    }

    /**
     * Logs failed validations and adds to the request context if flag is on.
     */
    private static void logFailedValidation(String errorMessage, @Nullable Object parameter, ConstraintValidatorContext context,
            boolean disableEnforce) {
        String validatedField = getValidatedFieldName(context);
        // String values are Base64-encoded from UTF-8 before logging or storing, e.g. "a b"
        // becomes "YSBi". Non-strings such as a length of 600 are logged as they are.
        if (parameter instanceof String) {
            parameter = Base64.getEncoder().encodeToString(((String) parameter).getBytes(StandardCharsets.UTF_8));
        }
        logger.warn("Enforcement is {}. Invalid value for field: {}, {}: {}", disableEnforce ? "OFF" : "ON",
                validatedField, errorMessage, parameter);
        // Failures are stored only when enforcement is off and the opt-in switch is set.
        if (disableEnforce && ValidationFlagsProvider.getInstance().isAddValidationFailuresToRequestContextEnabled()) {
            addFailureToRequestContext(validatedField, errorMessage, parameter);
        }
    }

    /**
     * Reads the existing failed validation from the request context and adds to it.
     */
    private static void addFailureToRequestContext(String validatedField, String errorMessage, @Nullable Object parameter) {
        // Outside a request there is nowhere to store the failure, so it is dropped after the
        // warning.
        if (RequestContextThreadLocal.get() == null) {
            logger.warn("Unable to add validation failures to request context because request context is not present");
            return;
        }
        String savedFailures = RequestContextThreadLocal.getAttribute(VALIDATIONS);
        Map<String, String> validationFailuresMap;
        // If the saved JSON cannot be parsed, it is replaced by a new map holding only this
        // failure, and earlier entries are lost.
        if (savedFailures != null) {
            try {
                //noinspection unchecked
                validationFailuresMap = objectMapper.readValue(savedFailures, Map.class);
            } catch (Exception e) {
                logger.warn("Not able to parse saved validation failures in request context", e);
                validationFailuresMap = new HashMap<>();
            }
        } else {
            validationFailuresMap = new HashMap<>();
        }
        // The encoded value is stored when present, otherwise the message. A second failure on the
        // same field overwrites the first, e.g. {"accept":"YSBi"}.
        String validationError = parameter != null ? parameter.toString() : errorMessage;
        validationFailuresMap.put(validatedField, validationError);
        try {
            // If serialisation fails, the attribute keeps its previous content.
            RequestContextThreadLocal.setAttribute(VALIDATIONS, objectMapper.writeValueAsString(validationFailuresMap));
        } catch (Exception e) {
            logger.warn("Was not able to set saved validation failures in request context", e);
        }
    }

    private static String getValidatedFieldName(ConstraintValidatorContext context) {
        // Requires Hibernate Validator's context implementation; any other
        // ConstraintValidatorContext fails this cast with ClassCastException.
        List<ConstraintViolationCreationContext> violationCreationContexts =
                ((ConstraintValidatorContextImpl) context).getConstraintViolationCreationContexts();
        if (CollectionUtils.isNotEmpty(violationCreationContexts)) {
            // Uses the path of the first violation. With no violations built yet, the field name
            // is the empty string.
            return violationCreationContexts.get(0).getPath().asString();
        }
        return "";
    }
}
