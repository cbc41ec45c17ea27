package com.vmware.vidm.common.vertx.log;

import com.google.common.annotations.VisibleForTesting;
import com.vmware.vidm.common.vertx.AbstractRoutingContextHandler;

import io.vertx.core.http.HttpHeaders;
import io.vertx.core.http.HttpServerRequest;
import io.vertx.core.net.SocketAddress;
import io.vertx.ext.web.RoutingContext;

import jakarta.ws.rs.core.UriBuilder;

import java.time.Clock;
import java.time.LocalDateTime;
import java.time.temporal.ChronoUnit;
import java.util.Optional;

import org.apache.commons.lang3.StringUtils;
import org.slf4j.Logger;

/**
 * Logs each incoming HTTP request to External Access Logger.
 *
 * External Access Logger follows format:
 *
 * HostHeader IPAddress "HTTPMethod Resource" StatusCode "UserAgentHeader"
 * ResponseTime BodyLength
 */
public class AccessLoggerHandler extends AbstractRoutingContextHandler {

  // access-log id and a pattern of access log entry
  // access_log %H %a "%r" %s "%{User-Agent}i" %D %B

  public static String LOG_ENTRY_STRING_PATTERN = "%s %s \"%s %s\" %d \"%s\" %d %d\n";

  private Logger accessLogger;

  public AccessLoggerHandler(Logger accessLogger) {
    this.accessLogger = accessLogger;
  }

  @Override
  public void doHandle(RoutingContext context) {
    // Captured before calling the next handler, so the reported time covers every later handler
    // and the response write. The clock is UTC so the result doesn't depend on local time zones.
    LocalDateTime startTime = LocalDateTime.now(Clock.systemUTC());

    // Registered before context.next() so it is already in place when a later handler ends the
    // response. It runs after the response ends, so the status code and duration are final.
    context.response().endHandler(
      v -> {
        logAccess(context, startTime);
      }
    );
    context.next();
  }

  @VisibleForTesting
  protected void logAccess(RoutingContext context, LocalDateTime startTime) {
    // Every failure is caught here, so a logging error never escapes the end handler.
    try {
      HttpServerRequest request = context.request();

      accessLogger.info(String.format(LOG_ENTRY_STRING_PATTERN,
        replaceNullToDashIfNeeded(request.host()),  // %H
        replaceNullToDashIfNeeded(Optional.ofNullable(request.remoteAddress()).map
          (SocketAddress::host).orElse(null)), // %a
        request.method().name(), // %r (method)
        getOriginalRequestUri(request), // %r (URI)
        context.response().getStatusCode(), // %s
        replaceNullToDashIfNeeded(request.getHeader(HttpHeaders.USER_AGENT)),
        // "%{User-Agent}i"
        startTime.until(LocalDateTime.now(Clock.systemUTC()), ChronoUnit.MILLIS), // %D
        reportLengthIfPresent(context.getBodyAsString()) // %B
      ));
    } catch (Throwable t) {
      // Swallow all the exceptions from access log. Not important enough to disturb the flow
      log.warn("Failed to write access log for request");
    }
  }

  /**
   * Returns the request URI without its query string, e.g. "/a/b?x=1" gives "/a/b". A blank URI
   * gives "".
   */
  protected String getOriginalRequestUri(HttpServerRequest request) {
    String uri = request.uri();
    String query =  request.query();

    // handle null edge cases
    if (StringUtils.isBlank(uri)) {
      return "";
    }
    // With no query, the URI already has nothing to strip, so it is returned unparsed.
    if (StringUtils.isBlank(query)) {
      return uri;
    }

    return UriBuilder.fromUri(uri).replaceQuery(null).build().toString();
  }

  /**
   * Null, empty and whitespace-only values all become "-", so each log field stays one token.
   */
  protected String replaceNullToDashIfNeeded(String input) {
    if (StringUtils.isBlank(input)) {
      return "-";
    }
    return input;
  }

  /**
   * Counts characters, not bytes. A null, empty or whitespace-only body reports 0.
   */
  protected int reportLengthIfPresent(String input) {
    if (StringUtils.isBlank(input)) {
      return 0;
    }
    return input.length();
  }
}
