package com.vmware.vidm.common.accesscontrol.enforcement.model;

import com.vmware.vidm.common.auth.token.AuthToken;

import jakarta.annotation.Nullable;

import java.lang.reflect.Method;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Optional;
import java.util.UUID;

import javax.annotation.ParametersAreNonnullByDefault;

import org.apache.commons.lang3.StringUtils;

/**
 * Class to hold information of a HTTP request that needs to be validated
 */
@ParametersAreNonnullByDefault
public class ResourceRequest {
    /**
     * Null when the request was built with the tenant and resource constructor.
     */
    private AuthToken authToken;
    /**
     * Starts as empty rather than null, and setServiceToken overwrites it with whatever it is
     * given.
     */
    private Optional<AuthToken> serviceToken = Optional.empty();
    private String tenantId;

    private Method method;
    private String path;
    private String httpMethod;
    /**
     * Never null: it starts empty and withHeaders replaces null with an empty map.
     */
    private Map<String, List<String>> headers = new HashMap<>();
    /**
     * Null until withBody is called, and toString treats null as zero bytes.
     */
    private byte[] body;
    private Optional<String> resourceInfoProviderId = Optional.empty();
    private UUID resourceId;

    /**
     * Provides default initialization for ResourceRequest
     *
     * @param authToken the auth token of the request
     */
    public ResourceRequest(AuthToken authToken) {
        // The tenant, resource id, path, method and body stay null until set through the fluent
        // setters.
        this.authToken = authToken;
    }

    /**
     * Provides default initialization for ResourceRequest
     *
     * @param tenantId the tenant identifier
     * @param resourceId the resource identifier
     */
    public ResourceRequest(String tenantId, UUID resourceId) {
        // The auth token stays null here, and toString tolerates that.
        this.tenantId = tenantId;
        this.resourceId = resourceId;

    }

    /**
     * @return the tenant id
     */
    public String getTenantId() {
        return this.tenantId;
    }

    /**
     * @param tenantId the tenant identifier to set
     * @return the resource request object
     */
    public ResourceRequest withTenantId(final String tenantId) {
        // The with* methods change this same instance and return it, so no copy is made.
        this.tenantId = tenantId;
        return this;
    }

    /**
     * @return Returns a calling method instance of the API
     */
    public Method getMethod() {
        return method;
    }

    /**
     * Sets the calling method context of the API
     *
     * @param method A calling method instance of the API
     * @return the resource request object
     */
    public ResourceRequest withMethod(final Method method) {
        this.method = method;
        return this;
    }

    /**
     * @return Returns the oauth token corresponding to a HTTP request.
     */
    public AuthToken getAuthToken() {
        return authToken;
    }

    public String getHttpMethod() {
        return httpMethod;
    }

    /**
     * Sets the HTTP method used for the HTTP request
     *
     * @param httpMethod the http method used in the HTTP request.
     * @return the resource request object
     */
    public ResourceRequest withHttpMethod(String httpMethod) {
        this.httpMethod = httpMethod;
        return this;
    }

    /**
     * @return Returns the URI path corresponding to a HTTP request.
     */
    public String getPath() {
        return path;
    }

    /**
     * Sets the path corresponding to an API request.
     *
     * @param path the URI path corresponding to an API request.
     * @return the resource request object
     */
    public ResourceRequest withPath(String path) {
        this.path = path;
        return this;
    }

    /**
     * @return Returns the HTTP request headers as a Map
     */
    public Map<String, List<String>> getHeaders() {
        // Returns the stored map itself, so changes made through it alter this request.
        return headers;
    }

    /**
     * Sets the {@link Map} of {@link String} keys corresponding to the HTTP request headers of an API request.
     *
     * @param headers the {@link Map} of {@link String} keys corresponding to the HTTP request headers of an API
     *                request.
     * @return the resource request object
     */
    public ResourceRequest withHeaders(Map<String, List<String>> headers) {
        // A null map becomes an empty one, so getHeaders never returns null.
        this.headers = (headers == null) ? new HashMap<>() : headers;
        return this;
    }

    /**
     * @return Returns the HTTP request body corresponding to an API request.
     */
    public byte[] getBody() {
        // Returns the stored array itself, which may be null.
        return body;
    }

    /**
     * Sets the HTTP request body corresponding to an API request.
     *
     * @param body the HTTP request body corresponding to an API request.
     * @return the resource request object
     */
    public ResourceRequest withBody(byte[] body) {
        // Keeps the caller's array reference, so later edits to that array show through here.
        this.body = body;
        return this;
    }

    /**
     * @return Returns the service oauth token corresponding to a HTTP request.
     */
    public Optional<AuthToken> getServiceToken() {
        return serviceToken;
    }

    /**
     * @param serviceToken the service token corresponding to the HTTP request
     */
    public void setServiceToken(Optional<AuthToken> serviceToken) {
        this.serviceToken = serviceToken;
    }

    /**
     * @param serviceToken the service token corresponding to the HTTP request
     * @return reference to the resource request
     */
    public ResourceRequest withServiceToken(AuthToken serviceToken) {
        // Optional.of throws NullPointerException for a null token. Use
        // setServiceToken(Optional.empty()) to clear it.
        setServiceToken(Optional.of(serviceToken));
        return this;
    }

    /**
     * @return Returns the resourceId for a resource
     */
    public @Nullable UUID getResourceId() {
        // Null unless a resource id was given in the constructor or set later.
        return resourceId;
    }

    /**
     * Sets the resource ID for a resource
     *
     * @param resourceId the resource identifier to set
     */
    public void setResourceId(UUID resourceId) {
        this.resourceId = resourceId;
    }

    /**
     * @param resourceId the resource id corresponding to the resource
     * @return reference to the resource request
     */
    public ResourceRequest withResourceId(UUID resourceId) {
        setResourceId(resourceId);
        return this;
    }

    /**
     * @return Returns the resourceInfoProviderId for a resource
     */
    public Optional<String> getResourceInfoProviderId() {
        return resourceInfoProviderId;
    }

    /**
     * @param resourceInfoProviderId the resource information provider identifier to set
     * @return the resource request object
     */
    public ResourceRequest withResourceInfoProviderId(String resourceInfoProviderId) {
        // Null, empty and whitespace-only ids all become empty. Any other value is kept untrimmed,
        // so " x " is stored as " x ".
        this.resourceInfoProviderId = StringUtils.isBlank(resourceInfoProviderId)
                ? Optional.empty()
                : Optional.of(resourceInfoProviderId);
        return this;
    }

    @Override
    public String toString() {
        // Prints only the body length, never its bytes, and leaves out headers and tokens apart
        // from principal and subject. ProviderId prints in Optional form, such as "Optional[id]"
        // or "Optional.empty".
        return
                "Principal=" + Optional.ofNullable(getAuthToken()).map(AuthToken::getPrincipal).orElse(null) +
                        ", Subject=" + Optional.ofNullable(getAuthToken()).map(AuthToken::getSubject).orElse(null) +
                        ", HttpMethod=" + getHttpMethod() +
                        ", Path=" + getPath() +
                        ", body byte count=" + (getBody() == null ? 0 : getBody().length) +
                        ", ProviderId=" + getResourceInfoProviderId() +
                        ", resourceId=" + getResourceId();
    }

}
