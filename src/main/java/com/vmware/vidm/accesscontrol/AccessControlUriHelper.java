package com.vmware.vidm.accesscontrol;

import com.vmware.vidm.accesscontrol.exceptions.InvalidUrlException;
import com.vmware.vidm.common.vertx.helpers.VidmUriBuilder;

import io.vertx.ext.web.RoutingContext;

import java.net.URI;
import java.net.URISyntaxException;
import java.nio.charset.StandardCharsets;
import java.util.Optional;

import org.apache.commons.lang3.StringUtils;
import org.apache.http.NameValuePair;
import org.apache.http.client.utils.URIBuilder;
import org.apache.http.client.utils.URLEncodedUtils;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.beans.factory.annotation.Value;
import org.springframework.stereotype.Service;

/**
 * Builds tenant-aware URIs from the configured gateway URL.
 */
@Service
public class AccessControlUriHelper {

  private final String gatewayUrl;

  /**
   * Relative default path, used when the property is unset.
   */
  @Value("${accesscontrol.login.service.url:SAAS/auth/login}")
  private String loginBasePath;

  @Value("${accesscontrol.authcode.unknown.fallback.url:SAAS/auth/oauthtoken}")
  private String unknownAuthCodeFallbackUrl;

  private boolean isTenantInPathEnabled;

  private final String rulesMeUriGatewayOverride;

  /**
   * Spring runs field injection after the constructor, so this may replace the value assigned
   * there.
   */
  @Autowired private TenantAliasService tenantAliasService;

  /**
   * @param gatewayUrl The Gateway URL of this service.
   * @param isTenantInPathEnabled Enables tenant display in the path.
   */
  public AccessControlUriHelper(
      @Value("${accesscontrol.gateway.url:}") final String gatewayUrl,
      @Value("${accesscontrol.tenant-in-path.enabled:false}") final boolean isTenantInPathEnabled,
      @Value("${accesscontrol.rules.me.uri.gateway.override:}")
          final String rulesMeUriGatewayOverride,
      TenantAliasService tenantAliasService) {
    // Defaults to an empty string. aVidmUriBuilder treats a blank value as absent.
    this.gatewayUrl = gatewayUrl;
    this.isTenantInPathEnabled = isTenantInPathEnabled;
    this.rulesMeUriGatewayOverride = rulesMeUriGatewayOverride;
    this.tenantAliasService = tenantAliasService;
  }

  /**
   * Returns an VIDM URI builder.
   *
   * @param context The routing context.
   */
  public VidmUriBuilder aVidmUriBuilder(RoutingContext context) {
    return aVidmUriBuilder(context, gatewayUrl);
  }

  /**
   * Returns an VIDM URI builder.
   *
   * @param context The routing context.
   * @return the loginServiceUri of the tenant
   */
  public VidmUriBuilder aLoginUriBuilder(RoutingContext context) {
    return aVidmUriBuilder(context).withPath(loginBasePath);
  }

  /**
   * Returns an URI normalizer.
   *
   * @param context The routing context.
   */
  public TenantUriNormalizer aTenantUriNormalizer(RoutingContext context) {
    return aTenantUriNormalizer(context, gatewayUrl);
  }

  public String getUnknownAuthCodeFallbackUrl(RoutingContext context) {
    return aVidmUriBuilder(context).withPath(unknownAuthCodeFallbackUrl).build().toString();
  }

  /**
   * Get /acs/rules/me link for public access
   *
   * @param routingContext
   * @return base uri without trailing slash
   */
  public String getRulesMeLink(final RoutingContext routingContext) {
    // A blank override counts as unset and falls back to gatewayUrl.
    final String gateway =
        Optional.ofNullable(rulesMeUriGatewayOverride).filter(StringUtils::isNotBlank).orElse(gatewayUrl);
    return extractBaseUriWithoutSlash(
        aTenantUriNormalizer(routingContext, gateway).normalize("/acs/rules/me"));
  }

  /**
   * Get /acs/rules/me link for internal use
   *
   * @return base uri without trailing slash
   */
  public String getRulesMeLinkInternal() {
    final String gateway =
        Optional.ofNullable(rulesMeUriGatewayOverride).filter(StringUtils::isNotBlank).orElse(gatewayUrl);
    return extractBaseUriWithoutSlash(
        tenantUriNormalizer(gateway).normalize("/acs/rules/me"));
  }

  /**
   * Creates tenant uri normalizer that returns the uri's path on the normalized gateway url (the
   * override if set, otherwise the given {@code gatewayUrl}).
   *
   * @param gatewayUrl the gateway url to use when no override is set
   * @return the tenant uri normalizer instance
   */
  private TenantUriNormalizer tenantUriNormalizer(final String gatewayUrl) {
    // The override is read again inside the lambda, so a non-blank override always wins over the
    // argument.
    return (final String uri) -> {
      final String gateway =
          Optional.ofNullable(rulesMeUriGatewayOverride).filter(StringUtils::isNotBlank).orElse(gatewayUrl);
      // Throws IllegalArgumentException when the gateway is null, relative or has no host.
      // URI.create throws the same exception for malformed syntax.
      final URIBuilder uriBuilder =
          Optional.ofNullable(gateway)
              .map(URI::create)
              .filter(URI::isAbsolute)
              .filter(u -> StringUtils.isNotBlank(u.getHost()))
              .map(URIBuilder::new)
              .orElseThrow(
                  () -> new IllegalArgumentException("Base URI must be absolute."));
      final URI noramlizedUri;
      try {
        noramlizedUri = uriBuilder.setPath(URI.create(uri).getPath()).build();
      } catch (URISyntaxException e) {
        throw new InvalidUrlException("Failed to build uri : " + uri);
      }
      try {
        return new URIBuilder(noramlizedUri)
            .setScheme(StringUtils.lowerCase(noramlizedUri.getScheme()))
            .setHost(StringUtils.lowerCase(noramlizedUri.getHost()))
            .build()
            .toString();
      } catch (URISyntaxException e) {
        throw new InvalidUrlException("Failed to normalize uri : " + uri);
      }
    };
  }

  public String getOauth2ClientActivationUri(final RoutingContext routingContext) {
    return extractBaseUriWithoutSlash(aVidmUriBuilder(routingContext).build().toString());
  }

  /**
   * Remove a trailing slash from base Uri if present
   *
   * @param baseUri
   * @return base uri without trailing slash
   */
  private static String extractBaseUriWithoutSlash(final String baseUri) {
    if (baseUri.endsWith("/")) {
      return baseUri.substring(0, baseUri.length() - 1);
    } else {
      return baseUri;
    }
  }

  private VidmUriBuilder aVidmUriBuilder(RoutingContext context, final String gatewayUrl) {
    return new VidmUriBuilder(
        context,
        Optional.ofNullable(gatewayUrl)
            .filter((gatewayValue) -> StringUtils.isNoneBlank(gatewayValue)),
        isTenantInPathEnabled,
        (tenant) -> tenantAliasService.fetchAliasForTenant(tenant));
  }

  private TenantUriNormalizer aTenantUriNormalizer(
      RoutingContext context, final String gatewayUrl) {

    return (final String uri) -> {
      // Throws IllegalArgumentException if uri is not valid URI syntax.
      final URI inputUri = URI.create(uri);

      final VidmUriBuilder builder =
          aVidmUriBuilder(context, gatewayUrl)
              .withPath(inputUri.getPath())
              .withFragment(inputUri.getFragment());

      // A URI with no query gives an empty list. Values are decoded here and added again one by
      // one, so repeated names are all kept.
      URLEncodedUtils.parse(inputUri.getRawQuery(), StandardCharsets.UTF_8)
          .forEach(
              (final NameValuePair nvPair) ->
                  builder.withQueryParam(nvPair.getName(), nvPair.getValue()));

      final URI noramlizedUri = builder.build();
      try {
        return new URIBuilder(noramlizedUri)
            .setScheme(StringUtils.lowerCase(noramlizedUri.getScheme()))
            .setHost(StringUtils.lowerCase(noramlizedUri.getHost()))
            .build()
            .toString();
      } catch (URISyntaxException e) {
        throw new InvalidUrlException("Failed to normalize uri : " + uri);
      }
    };
  }
}
