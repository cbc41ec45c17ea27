/*
 * A Spring component that turns an exception into a localized message through the injected
 * MessageSource, using the JVM default locale. The exception is first passed through
 * ExceptionUtils.cleanseTop. Formattable exceptions are looked up by their key and parameters, and
 * every other exception falls back to getMessage.
 */
package com.vmware.vidm.usergroup.util;

import com.vmware.vidm.common.exception.Formattable;
import com.vmware.vidm.common.exception.FormattableRuntimeException;
import com.vmware.vidm.common.exception.MultiFormattableRuntimeException;
import com.vmware.vidm.common.exception.util.ExceptionUtils;

import java.util.List;
import java.util.Locale;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.context.MessageSource;
import org.springframework.stereotype.Component;

@Component
public class ExceptionMessageResolver {

    private static final Logger log = LoggerFactory.getLogger(ExceptionMessageResolver.class);

    private final MessageSource messageSource;

    public ExceptionMessageResolver(final MessageSource messageSource) {
        this.messageSource = messageSource;
    }

    /**
     * Populates localized message for the exceptions which implements {@link Formattable}.
     */
    public String resolveLocalizedMessage(final Throwable exception) {
        final Throwable realCause = ExceptionUtils.cleanseTop(exception);

        String message = "";
        if (realCause instanceof FormattableRuntimeException) {
            FormattableRuntimeException fre = (FormattableRuntimeException) realCause;
            // Parameters are passed positionally, in the order of the parameter map's values().
            // The exception's own message is the default if the key is not found.
            message = getLocalizedMessage(fre.getKey(), fre.getParameters().values().toArray(), realCause.getMessage());
        } else if (realCause instanceof MultiFormattableRuntimeException) {
            MultiFormattableRuntimeException mfre = (MultiFormattableRuntimeException) realCause;
            List<Formattable> formattableList = mfre.getFormattables();
            // An empty formattable list leaves the message as the empty string.
            if (!formattableList.isEmpty()) {
                // Only the first formattable is localized
                Formattable formattable = formattableList.get(0);
                message += getLocalizedMessage(formattable.getKey(), formattable.getParameters().values().toArray(), realCause.getMessage());
            }
        } else {
            // This can be null when the exception has no message.
            message = realCause.getMessage();
        }

        return message;
    }

    private String getLocalizedMessage(String key, Object[] parameters, String defaultMessage) {
        try {
            // Uses the JVM default locale, not a per-request locale. The default message is
            // returned when no entry exists for the key.
            return messageSource.getMessage(key, parameters, defaultMessage, java.util.Locale.getDefault());
        } catch (Exception e) {
            // A failed lookup is logged and not rethrown.
            log.error("Exception while converting key : {} and default message : {} with locale : {}",
                    key, defaultMessage, Locale.getDefault(), e);
        }

        // Reached only after a failed lookup, so the caller still gets the exception's own
        // message.
        return defaultMessage;
    }
}
