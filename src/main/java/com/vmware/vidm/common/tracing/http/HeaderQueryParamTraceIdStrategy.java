/*
 * Finds the X-Ray trace header of an HttpRequestTO by looking first for an Idm-Trace-Id query
 * parameter and then falling back to the standard X-Ray request header. Whichever string is found
 * is parsed with TraceHeader.fromString, and the result is empty when neither place yields a
 * value.
 */
package com.vmware.vidm.common.tracing.http;

import com.amazonaws.xray.entities.TraceHeader;

import java.nio.charset.StandardCharsets;
import java.util.List;
import java.util.Optional;

import org.apache.hc.core5.http.NameValuePair;
import org.apache.hc.core5.net.URLEncodedUtils;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class HeaderQueryParamTraceIdStrategy implements XRayTraceIdStrategy {

    private static final Logger logger = LoggerFactory.getLogger(HeaderQueryParamTraceIdStrategy.class);

    /**
     * Only '&' separates parameters, so a query string joined with ';' is read as a single
     * parameter.
     */
    private static final char[] QUERY_PARAM_DELIMINATORS = {'&'};


    @Override
    public Optional<TraceHeader> getTraceHeader(HttpRequestTO request){
        Optional<String> traceHeaderStrOpt = Optional.empty();
        Optional<String> queryStringOpt = request.getQueryString();
        if (queryStringOpt.isPresent()) {
            final List<NameValuePair> params =
                    URLEncodedUtils.parse(queryStringOpt.get(), StandardCharsets.UTF_8, QUERY_PARAM_DELIMINATORS);
            // The name match is case-sensitive and takes the first occurrence. A bare
            // 'Idm-Trace-Id' with no '=' has a null value, which map turns into empty, so the
            // header fallback runs. 'Idm-Trace-Id=' yields a present empty string and skips the
            // fallback.
            traceHeaderStrOpt = params.stream()
                    .filter(pair -> pair.getName().equals("Idm-Trace-Id")).findFirst().map(NameValuePair::getValue);
            if (logger.isDebugEnabled()) {
                logger.debug("Obtaining XRay Trace Header from query string {}/{} ",
                        request.getRequestPath(),request.getQueryString());
            }
        }
        // fallback to header if query string is not containing trace header
        if (!traceHeaderStrOpt.isPresent()) {
            traceHeaderStrOpt = request.getHeader(TraceHeader.HEADER_KEY);
            if (logger.isDebugEnabled()) {
                logger.debug("obtaining XRay Trace Header from request header of {}",
                        request.getRequestPath());
            }
        }
        return traceHeaderStrOpt.map(TraceHeader::fromString);
    }

}
