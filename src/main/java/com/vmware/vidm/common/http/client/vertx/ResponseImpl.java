/*
 * Adapts a Vert.x web client HttpResponse to the Response type, exposing status, headers, cookies,
 * version and the body decoded into several target types. Each body accessor reads the already
 * buffered response body, so a body can be read more than once.
 */
package com.vmware.vidm.common.http.client.vertx;

import com.vmware.vidm.common.http.client.Cookie;
import com.vmware.vidm.common.http.client.HttpVersion;
import com.vmware.vidm.common.http.client.Request;
import com.vmware.vidm.common.http.client.Response;

import io.netty.handler.codec.http.cookie.ClientCookieDecoder;
import io.vertx.core.buffer.Buffer;
import io.vertx.core.json.JsonArray;
import io.vertx.core.json.JsonObject;
import io.vertx.ext.web.client.HttpResponse;

import java.io.BufferedInputStream;
import java.io.ByteArrayInputStream;
import java.io.InputStream;
import java.util.List;
import java.util.Set;
import java.util.function.Function;
import java.util.stream.Collectors;

import org.apache.commons.lang3.StringUtils;

public class ResponseImpl extends Response {
    /**
     * The request that produced this response, returned by getRequest.
     */
    private final Request request;
    private final HttpResponse<?> response;

    public ResponseImpl(Request request, HttpResponse<?> response) {
        this.request = request;
        this.response = response;
    }

    @Override
    public int getStatus() {
        return response.statusCode();
    }

    @Override
    public String getStatusMessage() {
        return response.statusMessage();
    }

    @Override
    public String getBody() {
        return deserialize(String.class);
    }

    @Override
    public List<Cookie> getCookies() {
        // Each Set-Cookie value is parsed with Netty's lenient decoder. Blank values and values
        // the decoder rejects (it returns null) are dropped instead of failing the whole list.
        return response.cookies().stream()
            .filter(StringUtils::isNotBlank)
            .map(value -> {
                io.netty.handler.codec.http.cookie.Cookie nettyCookie = ClientCookieDecoder.LAX.decode(value);
                if (nettyCookie == null) {
                    return null;
                }
                return new Cookie(nettyCookie.name(), nettyCookie.value(), nettyCookie.domain(), nettyCookie.path(), nettyCookie.maxAge());
            })
            .filter(cookie -> cookie != null)
            .collect(Collectors.toList());
    }

    @Override
    public String getHeader(String header) {
        // Header lookups use the Vert.x MultiMap, which is case-insensitive; get returns the first
        // value when a header repeats.
        return response.headers().get(header);
    }

    @Override
    public List<String> getAllValues(String header) {
        return response.headers().getAll(header);
    }

    @Override
    public Set<String> getHeaderNames() {
        return response.headers().names();
    }

    @Override
    public Request getRequest() {
        return request;
    }

    @Override
    @SuppressWarnings("unchecked")
    public <T> T deserialize(Class<T> type) {
        // Asking for Response returns this object itself, without reading the body.
        if (Response.class.equals(type)) {
            return (T) this;
        }

        if (String.class.equals(type)) {
            // The body is always decoded as UTF-8, whatever charset the response declares.
            return (T) response.bodyAsString("UTF-8");
        } else if (JsonArray.class.equals(type)) {
            return (T) response.bodyAsJsonArray();
        } else if (JsonObject.class.equals(type)) {
            return (T) response.bodyAsJsonObject();
        } else if (Buffer.class.equals(type)) {
            return (T) response.bodyAsBuffer();
        } else if (byte[].class.equals(type)) {
            return (T) response.bodyAsBuffer().getBytes();
        } else if (InputStream.class.equals(type)) {
            // The stream wraps a copy of the body bytes, so closing it has no effect on the
            // response.
            return (T)new ByteArrayInputStream(response.bodyAsBuffer().getBytes());
        }

        // Any other type is mapped from the JSON body by the Vert.x JSON codec.
        return response.bodyAsJson(type);
    }

    @Override
    public <T> T deserialize(Function<InputStream, T> converter) {
        // The converter receives a fresh buffered stream over the body bytes each time this is
        // called.
        return converter.apply(new BufferedInputStream(new ByteArrayInputStream(response.bodyAsBuffer().getBytes())));
    }

    @Override
    public HttpVersion getHttpVersion() {
        // HTTP/1.0, and any version not listed, map to HTTP_1_0.
        switch(response.version()){
            case HTTP_2:
                return HttpVersion.HTTP_2;
            case HTTP_1_1:
                return HttpVersion.HTTP_1_1;
            case HTTP_1_0:
            default:
                return HttpVersion.HTTP_1_0;
        }
    }
}
