/*
 * Builds localized Errors bodies from exceptions using a Spring MessageSource. toMedia makes one
 * Error for a Formattable exception and one per contained formattable for a
 * MultiFormattableRuntimeException; any other throwable gives a single generic unknown.error
 * entry. Each Error carries the formattable's key and its message resolved with the string
 * parameters as arguments. It also carries the parameter map, with any MessageSourceResolvable
 * values resolved.
 */
package com.vmware.vidm.common.vertx.exception.handler;

import com.google.common.annotations.VisibleForTesting;
import com.vmware.vidm.common.exception.Formattable;
import com.vmware.vidm.common.exception.MultiFormattableRuntimeException;
import com.vmware.vidm.common.media.Error;
import com.vmware.vidm.common.media.Errors;

import jakarta.annotation.Nonnull;

import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.Locale;
import java.util.Map;
import java.util.stream.Collectors;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.context.MessageSource;
import org.springframework.context.MessageSourceResolvable;
import org.springframework.context.NoSuchMessageException;

public class FormattableExceptionConverter implements ExceptionConverter {

    @VisibleForTesting
    static final String UNKNOWN_KEY_DELIMITER = "???";

    private static Logger logger = LoggerFactory.getLogger(FormattableExceptionConverter.class);

    private MessageSource messageSource;

    public FormattableExceptionConverter(MessageSource messageSource) {
        this.messageSource = messageSource;
    }

    @Override
    public Errors toMedia(Throwable throwable, Locale locale) {
        if (throwable instanceof Formattable) {
            return new Errors(toErrorMedia((Formattable) throwable, locale));
        } else if (throwable instanceof MultiFormattableRuntimeException) {
            return new Errors(((MultiFormattableRuntimeException) throwable).getFormattables()
                    .stream()
                    .map(formattable -> toErrorMedia(formattable, locale))
                    .collect(Collectors.toList()));
        } else {
            // Resolves unknown.error in the given locale, falling back to the key text itself when
            // no message exists.
            return new Errors(new Error("unknown.error", localize(locale, "unknown.error", "unknown.error")));
        }
    }

    /**
     * Tries messageKey, then defaultMessage as a key, and finally returns defaultMessage verbatim.
     * toErrorMedia passes the formattable key for both, so a missing key such as
     * "invalid.request.value" comes back as that literal text after two lookups.
     */
    @Nonnull
    private String localize(Locale locale, @Nonnull String defaultMessage, @Nonnull String messageKey,
            Object... arguments) {
        try {
            return messageSource.getMessage(messageKey, arguments, locale);
        } catch (NoSuchMessageException e) {
            logger.warn("Message key {} did not have a valid message: {}", messageKey, e.getMessage());
            try {
                return messageSource.getMessage(defaultMessage, arguments, locale);
            } catch (NoSuchMessageException e1) {
                logger.warn("Default Message key {} did not have a valid message: {}", defaultMessage, e1.getMessage());
                return defaultMessage;
            }
        }
    }

    @Nonnull
    private Map<String, Object> localize(Locale locale, Map<String, Object> arguments) {

        // LinkedHashMap keeps the original parameter order in the result.
        Map<String, Object> localizedArguments = new LinkedHashMap<>();

        arguments.entrySet()
                .stream()
                .forEach(argument -> {
                    // Each value is copied first and replaced only when it resolves, so an
                    // unresolvable MessageSourceResolvable stays in the map as it was.
                    localizedArguments.put(argument.getKey(), argument.getValue());
                    if (argument.getValue() instanceof MessageSourceResolvable) {
                        try {
                            localizedArguments.replace(argument.getKey(),
                                    messageSource.getMessage((MessageSourceResolvable) argument.getValue(), locale));
                        } catch (NoSuchMessageException e) {
                            logger.warn("Message key {} did not have a valid message: {}",
                                    argument.getValue(), e.getMessage());
                        }
                    }
                });

        // Returned read-only, so callers cannot change the localized parameters.
        return Collections.unmodifiableMap(localizedArguments);
    }

    private Error toErrorMedia(Formattable formattable, Locale locale) {
        // The cast makes the string array the varargs array itself, so each parameter becomes its
        // own message argument.
        return new Error(formattable.getKey(),
                localize(locale, formattable.getKey(), formattable.getKey(),
                        (Object[]) formattable.getParametersAsStringArray()),
                localize(locale, formattable.getParameters()));
    }
}
