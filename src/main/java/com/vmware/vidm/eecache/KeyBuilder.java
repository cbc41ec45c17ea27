/*
 * Builds cache key strings by filling a template's {name} placeholders with values gathered
 * through the with* methods; every with* call writes to one shared map that build reads.
 */
package com.vmware.vidm.eecache;

import java.util.HashMap;
import java.util.Map;

import org.apache.commons.lang3.StringUtils;
import org.apache.commons.lang3.text.StrSubstitutor;

/**
 * Helper class for forming the EE specific cache key.
 **/
public class KeyBuilder {

    public static final String TENANT_ID_PARAM = "x-tenant-id";
    public static final String ACCEPT_TYPE_PARAM = "x-accept-type";
    public static final String CONTENT_TYPE_PARAM = "x-content-type";
    public static final String HTTP_METHOD_PARAM = "x-http-method";

    private final String                format;
    private final Map<String, Object>   arguments = new HashMap<>();

    public KeyBuilder(String format) {
        this.format = format;
    }

    public KeyBuilder withTenantId(String tenantId) {
        return this.withVariable(TENANT_ID_PARAM, upper(tenantId));
    }

    public KeyBuilder withAcceptType(String acceptType) {
        return this.withVariable(ACCEPT_TYPE_PARAM, upper(acceptType));
    }

    public KeyBuilder withContentType(String contentType) {
        return this.withVariable(CONTENT_TYPE_PARAM, upper(contentType));
    }

    public KeyBuilder withHttpMethod(Object httpMethod) {
        return this.withVariable(HTTP_METHOD_PARAM, upper(httpMethod));
    }

    /**
     * Null stays null; any other value is turned into text, trimmed and upper-cased, so " get "
     * and "GET" give the same key part.
     */
    private static String upper(Object value) {
        return (value == null) ? null : String.valueOf(value).trim().toUpperCase();
    }

    /**
     * A blank name is ignored; a repeated name replaces the earlier value.
     */
    public KeyBuilder withVariable(String name, Object value) {
        if (StringUtils.isBlank(name)) {
            return this;
        }
        this.arguments.put(name, value);
        return this;
    }

    /**
     * Each {name} found in the map is replaced, so "{partition}#{key}" with partition "p" and key
     * "k" becomes "p#k"; a name with no value or a null value leaves its placeholder as written.
     */
    public String build() {
        return new StrSubstitutor(this.arguments, "{", "}").replace(this.format).toString();
    }

    /**
     * Wraps a name in the braces build looks for, so asParam(TENANT_ID_PARAM) gives
     * "{x-tenant-id}".
     */
    public static String asParam(String paramName) {
        return String.format("{%s}", paramName);
    }

}
