/*
 * Describes one routed handler method: the reflected Java method, its path, the HTTP methods and
 * media types it accepts and returns, and the permissions it needs. It also carries several
 * per-endpoint security flags and optional access-control, resiliency, trace and OTA-parameter
 * settings. The constructor fixes the method, path and first HTTP method. The fluent with*,
 * consumes and produces calls, which return this, and the plain setters fill in the rest. Getters
 * hand out the live internal sets, so changes made through them alter this object.
 */
package com.vmware.vidm.common.vertx.parser;

import io.vertx.core.http.HttpMethod;

import jakarta.annotation.Nonnull;
import jakarta.annotation.Nullable;

import java.lang.reflect.Method;
import java.util.HashSet;
import java.util.Set;

public class HandlerMetadata {

  // handled method
  private Method handlerMethod;

  // path and relevant details
  @Nonnull
  private String path;
  /**
   * These are sets, so adding the same HTTP method or media type twice keeps one entry.
   */
  @Nonnull
  private Set<HttpMethod> methods = new HashSet<>(8);
  @Nonnull
  private Set<String> consumes = new HashSet<>();
  @Nonnull
  private Set<String> produces = new HashSet<>();

  // this one might be null in case if permission check is not needed for that method
  @Nullable
  private Set<String> permissions = new HashSet<>();

  @Nullable
  private String trace;

  // this bool tells whether this endpoint should be validated by ServiceTokenAuthHandler or AuthTokenAuthHandler
  private boolean isServiceToken = false;
  /**
   * All three flags start false, so CSRF protection and host header validation are on and token
   * validation is off unless a with* call changes them.
   */
  private boolean csrfProtectionDisabled = false;
  private boolean tokenValidationEnabled = false;
  private boolean hostHeaderValidationDisabled = false;

  /**
   * No default: accessControlMetadata and resiliencyMetadata stay null until their setters are
   * called.
   */
  private AccessControlMetadata accessControlMetadata;

  private ResiliencyMetadata resiliencyMetadata;

  @Nullable
  private String otaTokenParam;

  public HandlerMetadata(@Nonnull final Method handlerMethod,
                         @Nonnull final String path,
                         @Nonnull final HttpMethod method) {
    this.handlerMethod = handlerMethod;
    this.path = path;
    this.methods.add(method);
  }

  public HandlerMetadata withMethod(@Nonnull final HttpMethod method) {
    this.methods.add(method);
    return this;
  }

  /**
   * Stores the caller's set itself, not a copy, replacing the initial empty set, so later changes
   * to that set show up here.
   */
  public HandlerMetadata withPermissions(@Nonnull final Set<String> permissions) {
    this.permissions = permissions;
    return this;
  }

  public HandlerMetadata consumes(@Nonnull final String mediaType) {
    consumes.add(mediaType);
    return this;
  }

  public HandlerMetadata produces(@Nonnull final String mediaType) {
    produces.add(mediaType);
    return this;
  }

  public String getPath() {
    return path;
  }

  public Set<HttpMethod> getMethods() {
    return methods;
  }

  public Set<String> getConsumes() {
    return consumes;
  }

  public Set<String> getProduces() {
    return produces;
  }

  public Set<String> getPermissions() {
    return permissions;
  }

  public boolean isServiceToken() {
    return isServiceToken;
  }

  public void setServiceToken(boolean serviceToken) {
    isServiceToken = serviceToken;
  }

  public Method getHandlerMethod() {
    return handlerMethod;
  }

  public AccessControlMetadata getAccessControlMetadata() {
    return accessControlMetadata;
  }

  public void setAccessControlMetadata(AccessControlMetadata accessControlMetadata) {
    this.accessControlMetadata = accessControlMetadata;
  }

  public ResiliencyMetadata getResiliencyMetadata() {
    return resiliencyMetadata;
  }

  public void setResiliencyMetadata(ResiliencyMetadata resiliencyMetadata) {
    this.resiliencyMetadata = resiliencyMetadata;
  }

  public String getTrace() {
    return trace;
  }

  public void setTrace(String trace) {
    this.trace = trace;
  }

  @Nullable
  public String getOtaTokenParam() {
    return otaTokenParam;
  }

  public void setOtaTokenParam(@Nullable String otaTokenParam) {
    this.otaTokenParam = otaTokenParam;
  }

  public boolean isCsrfProtectionDisabled() {
    return csrfProtectionDisabled;
  }

  public HandlerMetadata withCsrfProtectionDisabled(final boolean csrfProtectionDisabled) {
    this.csrfProtectionDisabled = csrfProtectionDisabled;
    return this;
  }

  public HandlerMetadata withTokenValidationEnabled(final boolean tokenValidationEnabled) {
    this.tokenValidationEnabled = tokenValidationEnabled;
    return this;
  }

  public boolean isTokenValidationEnabled() {
    return tokenValidationEnabled;
  }

  public boolean isHostHeaderValidationDisabled() {
    return hostHeaderValidationDisabled;
  }

  /**
   * The argument is stored as the disabled flag, so passing true turns host header validation off,
   * unlike withTokenValidationEnabled, where true turns validation on.
   */
  public HandlerMetadata withHostHeaderValidation(final boolean hostHeaderValidationDisabled) {
    this.hostHeaderValidationDisabled = hostHeaderValidationDisabled;
    return this;
  }

}
