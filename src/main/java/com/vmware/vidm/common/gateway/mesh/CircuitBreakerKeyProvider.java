/*
 * Builds a circuit-breaker key for a request by filling a configured pattern whose placeholders in
 * braces are {service}, {host}, {port} and {x-tenant-id}. Service, host and tenant are
 * upper-cased, and any value that is missing, including a null request, becomes an empty string.
 */
package com.vmware.vidm.common.gateway.mesh;

import com.vmware.vidm.common.http.client.Request;

import java.net.URI;
import java.util.HashMap;
import java.util.Map;
import java.util.Optional;
import java.util.function.Function;

import org.apache.commons.lang3.StringUtils;
import org.apache.commons.lang3.text.StrSubstitutor;

public class CircuitBreakerKeyProvider implements Function<Request, String> {
    private final String service;
    private final String pattern;

    public CircuitBreakerKeyProvider(String service, String pattern) {
        this.service = service;
        this.pattern = pattern;
    }

    public String getService() {
        return service;
    }

    public String getPattern() {
        return pattern;
    }

    @Override
    public String apply(Request request) {

        Map<String, String> arguments = new HashMap<>();

        // service
        arguments.put("service", Optional.ofNullable(StringUtils.upperCase(service)).orElse(""));

        // host

        arguments.put("host", Optional.ofNullable(request)
                .map(Request::getUri)
                .map(URI::getHost)
                .map(String::toUpperCase)
                .orElse(""));

        arguments.put("port", Optional.ofNullable(request)
                .map(Request::getUri)
                .map(URI::getPort)
                .filter(port -> port >= 0)
                .map(String::valueOf)
                .orElse(""));

        // tenant
        arguments.put("x-tenant-id", Optional.ofNullable(request)
                .map(Request::getHeaders)
                .map(headers -> headers.getFirst("x-tenant-id"))
                .map(String::toUpperCase)
                .orElse(""));

        // Braces mark the variables, and unknown names stay as written, so with service "auth" and
        // host "a.b" the pattern "{service}-{host}-{zone}" gives "AUTH-A.B-{zone}".
        return new StrSubstitutor(arguments, "{", "}").replace(pattern).toString();

    }

}
