/*
 * Validates the hostname and tenant id that TenantIdResolver extracts from the request, failing
 * with a 400 WebApplicationException when either is present but malformed. The hostname is checked
 * first and the tenant id only if the hostname passes; next is called only when both pass. Null or
 * empty values are not checked and let the request through.
 */
package com.vmware.vidm.common.vertx;

import com.vmware.vidm.common.vertx.auth.TenantIdResolver;
import com.vmware.vidm.common.vertx.exceptions.WebApplicationException;

import io.vertx.ext.web.RoutingContext;

import jakarta.ws.rs.core.Response.Status;

import org.apache.commons.lang3.StringUtils;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class HttpHeaderValidationHandler extends AbstractRoutingContextHandler {
    private static final Logger log = LoggerFactory.getLogger(HttpHeaderValidationHandler.class);
   
    public HttpHeaderValidationHandler() {
        super();
    }
    
    @Override
    protected void doHandle(RoutingContext routingContext) {
        // Short-circuit evaluation means at most one of the two checks calls fail.
        if(fetchAndValidateHostName(routingContext) && fetchAndValidateTenantId(routingContext)) {
            routingContext.next();
        }
    }
    
    private boolean fetchAndValidateHostName(RoutingContext routingContext) {
        final String hostName = TenantIdResolver.getHostname(routingContext);
        if (StringUtils.isNotEmpty(hostName) && !isValidHostName(hostName)) {
            log.warn("Invalid hostName: {}", hostName);
            // Returns false after failing so doHandle skips next.
            routingContext.fail(new WebApplicationException(Status.BAD_REQUEST, new RuntimeException("Invalid hostName")));
            return false;
        }
        return true;
    }
    
    private boolean fetchAndValidateTenantId(RoutingContext routingContext) {
        final String tenantId = TenantIdResolver.getTenantId(routingContext);
        if (StringUtils.isNotEmpty(tenantId) && !isValidTenantId(tenantId)) {
            // Unlike the hostname, the rejected tenant id value is not logged.
            log.warn("Invalid tenantId");
            routingContext.fail(new WebApplicationException(Status.BAD_REQUEST, new RuntimeException("Invalid tenantId")));
            return false;
        }
        return true;
    }  
    
    // word characters limited to [0-9A-Za-z-]
    // max length 63 chars
    // not allowed to begin or end with a hyphen
    public static boolean isValidTenantId(final String tenantId) {
      // The first character must be alphanumeric, followed by up to 62 alphanumerics or hyphens,
      // and the lookbehind forbids a trailing hyphen: "a-b" passes, while "-ab", "ab-" and any
      // 64-character id fail.
      return StringUtils.isNotBlank(tenantId) && tenantId.matches("^[a-zA-Z0-9][a-zA-Z0-9-]{0,62}(?<!-)$");
    }
    
    private static boolean isValidHostName(String domainName) {
        // FQDN can be max 255 chars long
        if (StringUtils.isBlank(domainName) || domainName.length() > 255) {
          return false;
        }
        
        // split drops trailing empty strings, so "host.example." is checked like "host.example",
        // but "a..b" yields an empty label that fails the 1 to 63 length rule.
        String[] parts = domainName.split( "\\."); // Split by period.
        for ( String part : parts) {
            if (!isValidDomainNameLabel(part)) {
                return false; // one part is not valid, entire domain is invalid
            }
        }
        return true;
      }
    
    private static boolean isValidDomainNameLabel(String name) {
      // just support the common case for FQDN
      return name != null && name.matches("^[a-zA-Z0-9-.~_]{1,63}$");
    }
}
