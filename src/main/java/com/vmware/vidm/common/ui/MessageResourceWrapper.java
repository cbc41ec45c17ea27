package com.vmware.vidm.common.ui;

import java.util.Locale;
import java.util.Optional;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.context.MessageSource;
import org.springframework.context.NoSuchMessageException;

/**
 * Resolves localized messages for templates, which receive this wrapper under uiMessageResource.
 * The locale defaults to en-US.
 */
public class MessageResourceWrapper {

    private static final Logger log = LoggerFactory.getLogger(MessageResourceWrapper.class);
    private static final Locale DEFAULT_LOCALE = Locale.US;

    @Autowired
    MessageSource messageSource;

    /**
     * Return a localized message string, or the message for defaultCode if no message is
     * found; falls back to the code itself if neither is found.
     *
     * @param code the message code to lookup.
     * @param preferredLocale the locale to be used
     * @param defaultCode the message code to use if code has no message
     * @return {@link String} containing the message corresponding to the code,
     *         if any
     */
    public String getMessageOrDefault(String code, Optional<String> preferredLocale, String defaultCode) {
        final Locale locale = getLocale(preferredLocale);
        try {
            log.trace("Resolving message for code: {} and locale: {} with default: {}",
                    code, locale, defaultCode);
            // The code is tried first; only a missing code falls through to defaultCode.
            return messageSource.getMessage(code, null, locale);
        } catch (NoSuchMessageException e) {
            // The fourth argument is the default message. If defaultCode is missing too, the code
            // string itself is returned instead of an exception.
            return messageSource.getMessage(defaultCode, null, code, locale);
        }
    }

    /**
     * Return a localized message string, or code if no message is found.
     *
     * @param code the message code to lookup.
     * @param preferredLocale the locale to be used
     * @param args the messageFormat args
     * @return {@link String} containing the message corresponding to the code,
     *         if any
     */
    public String getMessage(String code, Optional<String> preferredLocale, Object... args) {
        try {
            log.trace("Resolving message for code: {} and locale: {} with args: {}",
                    code, preferredLocale, args);
            return messageSource.getMessage(code, args,
                    getLocale(preferredLocale));
        } catch (NoSuchMessageException e) {
            log.warn("Message resolution failed for code: [{}]", code);
            // Returning the code keeps the page rendering when a key is missing; the raw key shows
            // in place of the text.
            return code;
        }
    }

    /**
     * Get the appropriate locale
     * @param preferredLocale the preferred locale
     * @return the locale
     */
    protected Locale getLocale(Optional<String> preferredLocale) {
        if (preferredLocale.isPresent()) {
            try {
                // Locale.forLanguageTag parses the well-formed part of a tag and ignores the rest,
                // so "en-US" gives en_US.
                return Locale.forLanguageTag(preferredLocale.get());
            } catch (Exception ex) {
                log.trace("Failed to parse preferredLocale: {}", preferredLocale, ex);
            }
        }
        // Reached when no preference is given or parsing throws.
        return DEFAULT_LOCALE;
    }

}
