/*
 * Builds an OAuth2 redirect URL by appending URL-encoded parameters after a query or fragment
 * delimiter chosen for the flow type. Create it with aRedirectUriBuilder, chain addQueryParam,
 * then call build; each parameter after the first is preceded by '&'.
 */
package com.vmware.vidm.accesscontrol.util;

import com.vmware.vidm.accesscontrol.model.OAuth2FlowType;

import java.io.UnsupportedEncodingException;
import java.net.URLEncoder;

import org.apache.commons.lang3.StringUtils;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class RedirectUrlBuilder {

    private static final Logger log = LoggerFactory.getLogger(RedirectUrlBuilder.class);
    private StringBuilder redirectUriBuilder;

    public RedirectUrlBuilder(StringBuilder redirectUriBuilder) {
        this.redirectUriBuilder = redirectUriBuilder;
    }

    public static RedirectUrlBuilder aRedirectUriBuilder(String redirectUri, OAuth2FlowType oAuth2FlowType) {
        StringBuilder builder = new StringBuilder(redirectUri);

        char fragmentDelimeter;
        // Implicit and hybrid flows put parameters in the fragment; any other value, including
        // null, uses the query string.
        if (oAuth2FlowType == OAuth2FlowType.IMPLICIT || oAuth2FlowType == OAuth2FlowType.HYBRID ) {
            fragmentDelimeter = '#';
        } else {
            fragmentDelimeter = '?';
        }
        // The delimiter is added only if it does not already occur anywhere in the URI, so
        // "cb?x=1" keeps its existing query.
        if(redirectUri.indexOf(fragmentDelimeter) < 0){
            builder.append(fragmentDelimeter);
        }

        return new RedirectUrlBuilder(builder);
    }

    public RedirectUrlBuilder addQueryParam(String name, String value) {
        // Blank values, including null, are skipped, so no empty name= pair is written.
        if (StringUtils.isBlank(value)) {
            log.debug("Query param has not been appended to redirectUrl as value is empty {}", name);
            return this;
        }
        addAmpIfNotFirstParameter(redirectUriBuilder);

        String encodedValue;
        try {
            // URLEncoder does form encoding, so a space becomes '+' rather than %20.
            encodedValue = URLEncoder.encode(value, "UTF-8");
        } catch (UnsupportedEncodingException e) {
            log.warn("Unsupported encoding encountered. value:{}", value);
            encodedValue = value;
        }
        redirectUriBuilder.append(name).append('=').append(encodedValue);
        return this;
    }

    /**
     * Adds '&' when the text between the first '?' and the next '?' (only if there is no '#'), or
     * the first '#' and the next '#', is longer than one character. "cb?" gets none, while "cb?x=1" gets one.
     */
    private void addAmpIfNotFirstParameter(StringBuilder redirectUri) {
        String url = redirectUri.toString();
        if ((url.indexOf('#') < 0 && url.split("\\?").length > 1 && url.split("\\?")[1].length() > 1)
            || (url.split("#").length > 1 && url.split("#")[1].length() > 1)) {
            redirectUri.append("&");
        }
    }

    public String build(){
        return redirectUriBuilder.toString();
    }
}
