package com.vmware.vidm.accesscontrol;

import com.vmware.vidm.common.vertx.log.AccessLoggerHandler;

import io.vertx.core.http.HttpServerRequest;
import io.vertx.ext.web.RoutingContext;

import java.time.Clock;
import java.time.LocalDateTime;

import org.apache.commons.lang3.StringUtils;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Access logger that masks the values of client_secret, refresh_token, code, id_token_hint and ota
 * in the logged request URI.
 */
public class ACSAccessLoggerHandler extends AccessLoggerHandler {

    private static final Logger logger =
            LoggerFactory.getLogger(ACSAccessLoggerHandler.class);

    public static final String CLIENT_SECRET = "client_secret=";
    public static final String REFRESH_TOKEN = "refresh_token=";
    public static final String CODE = "code=";
    public static final String ID_TOKEN = "id_token_hint=";
    public static final String OTA = "ota=";

    public ACSAccessLoggerHandler(final Logger accessLogger) {
        super(accessLogger);
    }

    @Override
    public void doHandle(RoutingContext context) {
        logger.debug("Logging request from acs access logger");
        LocalDateTime startTime = LocalDateTime.now(Clock.systemUTC());
        // The start time is taken before the rest of the chain runs, and the entry is written when
        // the response ends, so the logged duration covers the whole request.
        context.response().endHandler(v -> logAccess(context, startTime));
        context.next();
    }
    
    /**
     * @param request
     * @return Original URI, except it has the client_secret, authorization code, refresh token, id_token_hint and
     * ota values masked, if they exist in the corresponding fields.
     */
    @Override
    public String getOriginalRequestUri(HttpServerRequest request) {
        String uri = request.uri();
        if (StringUtils.isBlank(uri)) {
            // A blank URI is logged as an empty string rather than null.
            return "";
        }
        String query = request.query();
        if (StringUtils.isBlank(query)) {
            return uri;
        }

        // The mask is applied to the full URI only when the query is its tail; otherwise the
        // masked query is appended after a '?'.
        if (!uri.endsWith(query)) {
            // the uri doesn't end with the query, so only the query parameters are masked and appended
            query = maskSensitiveDataBeforeLogging(query);
            return String.format("%s?%s", uri, query);
        } else {
            uri = maskSensitiveDataBeforeLogging(uri);
            return uri;
        }
    }

    /**
     * @param query
     * @return Original query, except it has the client_secret, authorization code, refresh token, id_token_hint
     *         and ota values masked.
     */
    private String maskSensitiveDataBeforeLogging(String query) {
        // Mask client_secret
        query = maskFieldFromString(query, CLIENT_SECRET);
        // Mask refresh_token
        query = maskFieldFromString(query, REFRESH_TOKEN);
        // Mask authorization code
        query = maskFieldFromString(query, CODE);
        // Mask id token hint
        query = maskFieldFromString(query, ID_TOKEN);
        // Mask ota
        query = maskFieldFromString(query, OTA);

        return query;
    }

    /**
     * Only the first occurrence of the field is masked. The value runs up to the next '&', or to
     * the end of the string. For example, "a=1&code=xyz&b=2" becomes "a=1&code=****&b=2". The
     * field is matched as a plain substring, so "xcode=5" also becomes "xcode=****".
     */
    private String maskFieldFromString(String query, String field) {
        int index;
        StringBuilder maskedStr = new StringBuilder();
        if ((index = query.indexOf(field)) != -1) {
            String queryPostFieldIndex = query.substring(index);
            // find the index where the value of the field ends
            int indexAfterFieldValue = queryPostFieldIndex.indexOf((int) '&');
            maskedStr.append(query.substring(0, index)).append(field).append("****");

            // With no '&' the value runs to the end of the string, so nothing follows the mask.
            if (indexAfterFieldValue != -1) {
                String remainingUriOrQuery = query.substring(index).substring(indexAfterFieldValue);
                maskedStr.append(remainingUriOrQuery);
            }
            return maskedStr.toString();
        }
        return query;
    }
}
