/*
 * Request bound to an HttpClient that adds form-field building and forwarding of thread-local
 * request and audit contexts as JSON headers.
 */
package com.vmware.vidm.common.http.client.vertx;

import com.vmware.vidm.audit.context.AuditContext;
import com.vmware.vidm.common.http.client.HttpClient;
import com.vmware.vidm.common.http.client.Request;
import com.vmware.vidm.common.logging.RequestContext;
import com.vmware.vidm.common.logging.RequestContextThreadLocal;

import io.vertx.core.MultiMap;
import io.vertx.core.json.Json;

import java.net.URI;
import java.util.Optional;
import java.util.stream.Stream;

import org.apache.commons.lang3.StringUtils;

public class RequestImpl extends Request {
    public RequestImpl(URI uri, HttpClient httpClient) {
        super(uri, httpClient);
    }

    /**
     * The body must be absent or already a MultiMap; the first call installs a case-insensitive
     * MultiMap. Blank values are skipped and repeated names append. For example, ("a", "x", " ",
     * "y") adds a=x and a=y.
     */
    public Request withFormAttribute(String name, String... values) {
        if (getBody().isPresent() && !MultiMap.class.isAssignableFrom(getBody().get().getClass())) {
            throw new IllegalStateException("Body is already set to non-form object. Only io.vertx.core.MultiMap is allowed.");
        }

        if (!getBody().isPresent()) {
            withBody(MultiMap.caseInsensitiveMultiMap());
        }

        Stream.of(values).filter(StringUtils::isNotBlank).forEach(value ->
            getBody().map(MultiMap.class::cast).get().add(name, value)
        );

        return this;
    }

    /**
     * Reads thread-local state, so it must run on the thread that holds the caller's contexts.
     * Each context that is present is JSON-encoded into its own header, and an absent context adds
     * no header.
     */
    protected void addContext() {
        // Forward request context (if exists)
        Optional.ofNullable(RequestContextThreadLocal.get())
                .map(RequestContext::getOrCreateForward)
                .map(Json::encode)
                .ifPresent(json -> withHeader("vnd-vmware-vidm-forwarded-request-context", json));

        // Forward audit context (if exists)
        Optional.ofNullable(AuditContext.get())
                .map(Json::encode)
                .ifPresent(json -> withHeader("vnd-vmware-vidm-forwarded-audit-context", json));
    }
}
