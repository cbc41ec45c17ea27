/*
 * Authenticates a request with a one-time token passed as a request parameter. When the configured
 * parameter is present, the handler claims it through the injected OTATokenStopGapOperations. It
 * then stores the returned suite token in the routing context as an OTA-sourced auth token and
 * sets it as a cookie on the response. Whether the claim succeeds or fails, routing continues with
 * context.next(), so later handlers decide how to treat a request that ends up with no token.
 */
package com.vmware.vidm.common.vertx.ota;

import com.vmware.vidm.common.auth.token.AuthToken;
import com.vmware.vidm.common.auth.token.metrics.TokenMetricsUtil;
import com.vmware.vidm.common.exception.util.ExceptionUtils;
import com.vmware.vidm.common.metrics.publisher.MetricsPublisher;
import com.vmware.vidm.common.vertx.AbstractRoutingContextHandler;
import com.vmware.vidm.common.vertx.auth.AuthTokenAndSource;
import com.vmware.vidm.common.vertx.auth.AuthTokenParsingHandler;
import com.vmware.vidm.common.vertx.auth.AuthTokenRequestUtil;
import com.vmware.vidm.common.vertx.auth.AuthTokenSource;
import com.vmware.vidm.common.vertx.auth.TenantIdResolver;
import com.vmware.vidm.common.vertx.operations.OTATokenStopGapOperations;

import io.vertx.ext.web.RoutingContext;

import java.util.Optional;

import org.apache.commons.lang3.StringUtils;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.beans.factory.annotation.Autowired;

/**
 * Redeems OTA token and uses it for authentication
 */
public class OTATokenHandler extends AbstractRoutingContextHandler {

  private static final Logger log = LoggerFactory.getLogger(OTATokenHandler.class);

  /**
   * Field-injected rather than passed to the constructor, so it must be populated before doHandle
   * runs with a non-blank token.
   */
  @Autowired
  private OTATokenStopGapOperations otaTokenStopGapOperations;

  private final String otaTokenParam;
  private final MetricsPublisher metricsPublisher;

  public OTATokenHandler(String otaTokenParam,
                         final MetricsPublisher metricsPublisher) {
    this.otaTokenParam = otaTokenParam;
    this.metricsPublisher = metricsPublisher;
  }

  @Override
  protected void doHandle(RoutingContext context) {
    String otaToken = context.request().getParam(otaTokenParam);

    // A blank or absent parameter is not an error; the request moves on without this handler
    // adding any auth token.
    if (StringUtils.isBlank(otaToken)) {
      context.next();
      return;
    }

    String resource = context.request().path();
    String tenantId = Optional.ofNullable(TenantIdResolver.getTenantId(context)).orElse(StringUtils.EMPTY);

    otaTokenStopGapOperations.claimOtaToken(otaToken, resource, tenantId)
      .thenAccept(signedSuiteToken -> {
        AuthTokenAndSource authTokenAndSource =
          new AuthTokenAndSource(new AuthToken(signedSuiteToken), AuthTokenSource.OTA);

        AuthTokenParsingHandler.addToContext(context, authTokenAndSource);
        AuthTokenRequestUtil.addSuiteTokenCookieToResponse(context, authTokenAndSource.getAuthToken());

        context.next();
      })
      .exceptionally(e -> {
        log.warn("OTA token claim failed", ExceptionUtils.cleanse(e));
        TokenMetricsUtil.recordTokenValidationFailure(metricsPublisher,
            TokenMetricsUtil.TokenValidationFailure.OTA_REDEMPTION_FAILED);
        context.next();
        return null;
      });

  }

}
