package com.vmware.vidm.common.auth.util;

import com.vmware.vidm.common.auth.AuthAdapter;
import com.vmware.vidm.common.auth.model.AuthAdapterConfigException;
import com.vmware.vidm.common.auth.model.UIElementMetadata;

import java.io.UnsupportedEncodingException;
import java.net.URLEncoder;
import java.util.Locale;
import java.util.Map;

import javax.annotation.Nonnull;
import javax.annotation.Nullable;

import org.apache.commons.lang3.StringUtils;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.util.CollectionUtils;

public class AuthAdapterUtils {

    private static final Logger logger = LoggerFactory.getLogger(AuthAdapterUtils.class);

    // Traditional Chinese is mapped to zh-TW
    public static final Locale CHINESE_LOCALE = Locale.TRADITIONAL_CHINESE;

    /**
     * Corrects the locale being passed in for some Chinese locales.
     *
     * @param locale requested locale
     * @return corrected locale
     */
    public static Locale getCorrectedLocale(Locale locale) {
        // Chinese take care
        if (locale.getLanguage().equals(new Locale("zh").getLanguage()) &&
                (locale.getScript().equalsIgnoreCase("hant"))) {
            // Force zh lang to zh-tw
            return CHINESE_LOCALE;
        } else if (locale.getLanguage().equals(new Locale("zh").getLanguage()) &&
                (locale.getScript().equalsIgnoreCase("hans") ||
                        locale.getCountry().equalsIgnoreCase("SG") || // HACK: Singapore Mandarin
                        locale.getCountry().isEmpty())) { // Another HACK: language without Country set
            // Force zh lang to zh-cn
            return new Locale("zh", "CN");
        }

        // Non-Chinese locales and zh with other countries, such as zh-HK without a script, pass
        // through unchanged. The Hant check runs first, so zh-Hant-HK still becomes zh-TW.
        return locale;
    }

    /**
     * This function does two actions related to security for the parameters required by the
     * login partial:
     * <ul>
     *    <li>Removes all the parameters annotated as protected in the metadata provided by
     *        "getLoginAttributes"
     *    <li>Adds the trusted parameters <code>trustedParameters</code>
     *        <p>Please note that "trustedParameters" will be empty after executing this function.
     * </ul>
     */
    public static void handleProtectedParameters(@Nonnull String configKey,
    														         @Nonnull AuthAdapter authAdapter,
    														         @Nonnull Map<String, String> loginParameters,
    														         @Nullable Map<String, String> trustedParameters)
                                                                     throws AuthAdapterConfigException {
        // Order matters: protected names are stripped first, so a trusted value under a protected
        // name survives. Swapping the calls would remove it again.
        removeProtectedParameters(authAdapter, loginParameters);
        addTrustedParameters(loginParameters, trustedParameters);
    }

    private static void addTrustedParameters(Map<String, String> loginParameters, Map<String, String> trustedInput) {
        if (trustedInput != null) {
            loginParameters.putAll(trustedInput);
            // The caller's trusted map must be mutable. After this call it is empty, so a second
            // call adds nothing.
            trustedInput.clear();
        }
    }

    private static void removeProtectedParameters(AuthAdapter authAdapter, Map<String, String> loginParameters) {
        // Adapters that do not support getLoginAttributes throw UnsupportedOperationException;
        // then nothing is removed and all login parameters are kept.
        try {
            for (UIElementMetadata attribute : authAdapter.getLoginAttributes()) {
                if (attribute.isProtected()) {
                    loginParameters.remove(attribute.getName());
                }
            }
        } catch (UnsupportedOperationException e) {
            logger.debug("getUiElementMetadataList not implemented");
        }
    }
    
    /**
     * Adds given query parameters to the specified URL.
     * Any existing query params provided in the URL are retained in the response.
     * 
     * @return A URL with the specified (or updated) query params
     */
    public static String addQueryParamsToCallbackUrl(@Nonnull String contextPath, @Nonnull String callbackUrl,
            @Nonnull Map<String, String> queryParamsToAdd) {
        // The context path is joined to the callback URL with no separator. With no parameters,
        // this prefixed URL is returned without a '?'.
        final StringBuilder callbackUrlStringBuilder = new StringBuilder(contextPath).append(callbackUrl);
        if (CollectionUtils.isEmpty(queryParamsToAdd)) {
            return callbackUrlStringBuilder.toString();
        }
        
        // Picks the first separator: "/cb" gets '?', "/cb?a=1" gets '&', and "/cb?" gets nothing.
        if (StringUtils.contains(callbackUrl, '?')) {
            if (!StringUtils.endsWith(callbackUrl, "?")) {
                callbackUrlStringBuilder.append('&');
            }
        } else {
            callbackUrlStringBuilder.append('?');
        }
        
        for (Map.Entry<String, String> queryParamToAdd : queryParamsToAdd.entrySet()) {
            // A reserved key fails the whole call, even after earlier parameters were appended.
            if (AuthAdapter.RESERVED_QUERY_PARAM_NAMESPACES_FOR_AUTH_BROKER.contains(queryParamToAdd.getKey())) {
                throw new IllegalArgumentException("Auth broker reserved query param namespace: " + callbackUrl);
            }
            
            // Adds '&' only between parameters, since before the first one the builder already
            // ends with '?' or '&'.
            if (!StringUtils.endsWith(callbackUrlStringBuilder, "&")
                    && !StringUtils.endsWith(callbackUrlStringBuilder, "?")) {
                callbackUrlStringBuilder.append('&');
            }
            
            try {
                callbackUrlStringBuilder.append(URLEncoder.encode(queryParamToAdd.getKey(), "UTF-8"));
                // A blank value is written as the bare key. For example, {a:"x y", b:" "} on "/cb"
                // gives "/cb?a=x+y&b".
                if (StringUtils.isNotBlank(queryParamToAdd.getValue())) {
                    callbackUrlStringBuilder.append('=');
                    callbackUrlStringBuilder.append(URLEncoder.encode(queryParamToAdd.getValue(), "UTF-8"));
                }
            } catch (UnsupportedEncodingException e) {
                // Should not happen, UTF-8 shall always be supported
                throw new RuntimeException(e);
            }
        }
        
        return callbackUrlStringBuilder.toString();
    }
    
    /**
     * Validates that no query param namespace reserved for the auth broker is used by auth adapters
     * @param queryParamsToAdd query params to append to redirect URL
     * @throws IllegalArgumentException in case any query param namespace is reserved for auth broker use
     */
    public static void validateQueryParamNames(@Nonnull Map<String, String> queryParamsToAdd) {
        // Any reserved key fails, and the message lists the whole reserved set.
        long count = queryParamsToAdd.keySet()
                .stream()
                .filter(AuthAdapter.RESERVED_QUERY_PARAM_NAMESPACES_FOR_AUTH_BROKER::contains)
                .count();
        if (count != 0) {
            throw new IllegalArgumentException("Auth broker reserved query param namespace: "
                    + AuthAdapter.RESERVED_QUERY_PARAM_NAMESPACES_FOR_AUTH_BROKER);
        }
    }

    public static boolean isFirstAuthenticationAttempt(@Nullable Map<String, String> inputParameters,
                                                       @Nonnull String numAttemptedKey) {
        // Only the key's presence counts; any value, even "0", marks a later attempt.
        return inputParameters == null || !inputParameters.containsKey(numAttemptedKey);
    }
}
