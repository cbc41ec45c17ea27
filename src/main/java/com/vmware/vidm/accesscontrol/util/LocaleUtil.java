/*
 * Picks the locale for a request. The locale in the thread's request context wins, then the
 * preferred language parsed from the request, then US English.
 */
package com.vmware.vidm.accesscontrol.util;

import com.vmware.vidm.common.logging.RequestContext;
import com.vmware.vidm.common.logging.RequestContextThreadLocal;

import io.vertx.ext.web.ParsedHeaderValue;
import io.vertx.ext.web.RoutingContext;

import jakarta.annotation.Nonnull;

import java.util.Locale;
import java.util.Optional;

public class LocaleUtil {

    private LocaleUtil() {
        throw new IllegalStateException("Utility class");
    }

    @Nonnull
    public static Locale getLocale(@Nonnull RoutingContext routingContext) {
        // A present context with a null locale also falls through to the header, e.g. a preferred
        // tag of fr-CA gives the fr_CA locale.
        return Optional.ofNullable(RequestContextThreadLocal.get())
                .map(RequestContext::getLocale)
                .orElse(
                        Optional.ofNullable(routingContext.preferredLanguage())
                                .map(ParsedHeaderValue::value)
                                .map(Locale::forLanguageTag)
                                .orElse(Locale.US));
    }

}
