/*
 * Resolves localized message texts for templates, turning a locale string such as "fr_CA" into a
 * Locale before querying the injected message source.
 */
package com.vmware.vidm.accesscontrol.renderer;

import java.util.Locale;
import java.util.StringTokenizer;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.context.MessageSource;
import org.springframework.context.NoSuchMessageException;
import org.springframework.stereotype.Component;

@Component
public class MessageResourceWrapper {

    private static final Logger log = LoggerFactory.getLogger(MessageResourceWrapper.class);

    @Autowired MessageSource accessControlMessageSource;

    /**
     * When the source has no message for the code and locale, logs a warning and returns the code
     * itself, so a template shows the key instead of failing.
     */
    public String getMessage(String code, String locale, Object... args) {
        try {
            return accessControlMessageSource.getMessage(code, args, stringToLocale(locale));
        } catch (NoSuchMessageException e) {
            log.warn("Message resolution failed for code: [{}]", code);
            return code;
        }
    }

    public String getURL(String url) {
        return url;
    }

    /**
     * Splits on underscores: "fr_CA" gives fr/CA, "de" gives de/US, and tokens after the second
     * are ignored; with no tokens the language falls back to en.
     */
    private Locale stringToLocale(String s) {

        StringTokenizer tempStringTokenizer = new StringTokenizer(s,"_");
        String defaultLang = "en";
        String defaultCountry = "US";

        if (tempStringTokenizer.hasMoreTokens()) {
            defaultLang = (String) tempStringTokenizer.nextElement();
        }

        if(tempStringTokenizer.hasMoreTokens()) {
            defaultCountry = (String) tempStringTokenizer.nextElement();
        }

        return new Locale(defaultLang,defaultCountry);
    }

}
