package com.vmware.vidm.common.http.client.vertx;

import com.google.common.annotations.VisibleForTesting;
import com.vmware.vidm.common.http.client.Cookie;
import com.vmware.vidm.common.http.client.Request;
import com.vmware.vidm.common.http.client.Response;

import io.netty.handler.codec.http.cookie.ClientCookieDecoder;
import io.vertx.core.Handler;
import io.vertx.core.MultiMap;
import io.vertx.core.buffer.Buffer;
import io.vertx.core.http.HttpClientResponse;

import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.CompletableFuture;

import javax.annotation.Nonnull;
import javax.annotation.Nullable;

/**
 * Handler parsing Vert.x {@link HttpClientResponse HttpClientResponses} into internal {@link Response Responses}.
 * To retrieve the final parsed {@link Response} please refer to {@link #getCompletableFuture()}
 */
public class ResponseHandler implements Handler<HttpClientResponse> {
    private final Request request;
    private final CompletableFuture<Response> completableFuture;

    /**
     * One handler serves one response, because the future can only complete once and any later
     * result would be dropped.
     */
    public ResponseHandler(Request request) {
        this.request = request;
        this.completableFuture = new CompletableFuture<>();
    }

    /**
     * Processes {@link HttpClientResponse httpClientResponse} and populates future Response
     *
     * Taken from the response:
     *      1. Headers
     *      2. Body
     *      3. Cookies
     *      4. StatusCode
     *      5. StatusMessage
     * @param clientResponse - {@link HttpClientResponse httpClientResponse} representing the HTTP client response
     */
    @Override
    public void handle(HttpClientResponse clientResponse) {
        Response response = new ResponseImpl(request, clientResponse.statusCode(), clientResponse.statusMessage());
        populateCookies(clientResponse.cookies(), response);
        populateHeaders(clientResponse.headers(), response);

        // Raw bytes are collected and decoded once, so multi-byte characters split across chunks stay intact.
        final Buffer bodyAccumulator = Buffer.buffer();
        // Buffer.toString decodes the collected bytes as UTF-8, whatever charset the response
        // headers declare.
        clientResponse
            .handler(buffer -> bodyAccumulator.appendBuffer(buffer))
            .exceptionHandler(completableFuture::completeExceptionally)
            .endHandler(none -> {
                if (!completableFuture.isDone()) {
                    // Response might get completed exceptionally from the exception handler. Guard against that.
                    completableFuture.complete(response.withBody(bodyAccumulator.toString()));
                }
            });
    }

    /**
     * Converts cookies in simple string format to {@link Cookie Cookies}
     * and sets them to the target {@link Response}.
     */
    @VisibleForTesting
    void populateCookies(@Nullable List<String> cookieStrings, @Nonnull Response response) {
        // A null list leaves the response without any cookies set.
        if (cookieStrings == null) {
            return;
        }
        List<Cookie> cookies = new ArrayList<>();
        cookieStrings.forEach(
                cookiString -> {
                    io.netty.handler.codec.http.cookie.Cookie nettyCookie = ClientCookieDecoder.STRICT.decode(cookiString);
                    if (nettyCookie == null) {
                        // Malformed cookie strings cannot be decoded and are skipped.
                        return;
                    }
                    // Domain and path are null when the header omits them, and maxAge holds
                    // Netty's undefined marker, Long.MIN_VALUE, when no Max-Age was given.
                    Cookie cookie = new Cookie(nettyCookie.name(), nettyCookie.value(), nettyCookie.domain(), nettyCookie.path(), nettyCookie.maxAge());
                    cookies.add(cookie);
                }
        );
        response.withCookies(cookies);
    }

    @VisibleForTesting
    void populateHeaders(@Nullable MultiMap multiMap, @Nonnull Response response) {
        if (multiMap == null) {
            return;
        }
        // A header name repeated in the map is visited once per value, and every visit passes the
        // full value list from getAll for that name.
        multiMap.forEach(entry -> response.withHeader(entry.getKey(), multiMap.getAll(entry.getKey())));
    }

    /**
     * Returns a {@link CompletableFuture} providing the finally parsed {@link Response}.
     */
    public CompletableFuture<Response> getCompletableFuture() {
        // This always returns the same future, so callers may attach to it before or after handle
        // runs.
        return completableFuture;
    }
}
