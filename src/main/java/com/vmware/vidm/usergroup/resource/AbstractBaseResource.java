/*
 * Shared base for REST resources. It turns raw paging parameters into a bounded Pagination,
 * rejects SCIM filters that go over configured size limits, and offers helpers for 404 replies,
 * the request locale and the request's auth token. Limits and defaults come from Spring properties
 * injected into protected fields, so subclasses must be Spring beans for these to be set. The 404
 * reply is written on the injected executor.
 */
package com.vmware.vidm.usergroup.resource;

import com.google.common.annotations.VisibleForTesting;
import com.unboundid.scim2.common.filters.Filter;
import com.vmware.vidm.common.async.ContextPassingExecutor;
import com.vmware.vidm.common.auth.token.AuthToken;
import com.vmware.vidm.common.logging.RequestContext;
import com.vmware.vidm.common.logging.RequestContextThreadLocal;
import com.vmware.vidm.eecache.EECacheClient;
import com.vmware.vidm.usergroup.model.Pagination;
import com.vmware.vidm.usergroup.model.exceptions.scim.ScimFilterConversionException;
import com.vmware.vidm.usergroup.resource.util.ScimFilterUtil;

import io.vertx.ext.web.RoutingContext;

import jakarta.ws.rs.core.Response;

import java.util.Locale;
import java.util.Optional;
import java.util.concurrent.CompletableFuture;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.beans.factory.annotation.Qualifier;
import org.springframework.beans.factory.annotation.Value;

public abstract class AbstractBaseResource {

  public static final String DESCRIPTION_START_INDEX = "The index of the page. Pages start with index 1.";
  public static final String DESCRIPTION_PAGE_SIZE = "Number of results per page.";

  public static final String DEFAULT_PAGE_START_INDEX = "1";
  public static final String DEFAULT_PAGE_SIZE = "20";

  @Value("${usergroup.max.page.size:1000}")
  protected int maxPageSize;

  @Value("${usergroup.scim.filter.limit:6}")
  protected int scimFilterLimit;

  @Value("${usergroup.scim.filter.expressions.limit:50}")
  protected int scimFilterExpressionsLimit;

  @Value("${usergroup.default.page.size:20}")
  protected int defaultPageSize;

  /**
   * Defaults to true when the property is unset; the test setter below can change it.
   */
  @Value("${usergroup.sync.client.api.disable:true}")
  protected boolean disableNonBrokerSyncClientApi;

  @Autowired
  protected EECacheClient eeCacheClient;

  private static final Logger log = LoggerFactory.getLogger(AbstractBaseResource.class);

  /**
   * Executor on which the business logic of requests runs instead of the event loop.
   */
  @Autowired
  @Qualifier("businessOperationsExecutorUgs")
  protected ContextPassingExecutor executor;

  /**
   * Example with the default settings: startIndex 0 and count null become 1 and 20. A count of
   * 5000 is cut to 1000 and logged at info. startIndex has no upper bound.
   */
  protected Pagination preparePagination(Integer startIndex, Integer count, Logger logger) {

    // Consider startIndex less than 1 or null, to be the start of the collection
    if (startIndex == null || startIndex < 1) {
      startIndex = 1;
    }

    // Consider count less than 1 or null, to be the default size
    if (count == null || count < 1) {
      count = defaultPageSize;
    }

    int pageSizeLimit = maxPageSize;
    if (count > pageSizeLimit) {
      logger.info("Request exceeded maximum page size. Requested: {}. Will be used: {}.", count, pageSizeLimit);
      return new Pagination(startIndex, pageSizeLimit);
    }

    return new Pagination(startIndex, count);
  }

  /**
   * Counts come from ScimFilterUtil. The unique-filter limit is checked before the
   * total-expression limit, so a filter over both limits reports the first. With the defaults of 6
   * and 50, seven unique filters fail even with few expressions. The same filter is returned so
   * calls can be chained.
   */
  protected Filter enforceFilterLimit(Filter filter) {

    ScimFilterUtil.FilterCountResult result = ScimFilterUtil.countFilter(filter);
    if (result.getUniqueFilterCount() > scimFilterLimit) {
      log.warn("SCIM request unique filter count: {} exceeds the max allowable filter limit: {}", result.getUniqueFilterCount(), scimFilterLimit);
      throw new ScimFilterConversionException().withFilterLimitExceeded(scimFilterLimit);
    }
    if (result.getExpressionsCount() > scimFilterExpressionsLimit) {
      log.warn("SCIM request overall expressions filter count: {} exceeds the max allowable filter expressions limit: {}",
               result.getExpressionsCount(),
               scimFilterExpressionsLimit);
      throw new ScimFilterConversionException().withFilterExpressionsLimitExceeded(scimFilterExpressionsLimit);
    }

    return filter;
  }

  /**
   * The returned future completes once the 404 response has been ended on the executor, or
   * completes exceptionally if writing it throws.
   */
  protected CompletableFuture<Void> failAndReturnNotFound(final RoutingContext context) {
    return CompletableFuture.runAsync(() ->
                                        com.vmware.vidm.common.vertx.Response.create()
                                          .status(Response.Status.NOT_FOUND)
                                          .end(context),
                                      executor);
  }

  /**
   * Uses Locale.US when no request context is bound to the current thread or when the context has
   * no locale.
   */
  protected Locale getLocale() {
    return Optional.ofNullable(RequestContextThreadLocal.get()).map(RequestContext::getLocale).orElse(Locale.US);
  }

  @VisibleForTesting
  protected void setDisableNonBrokerSyncClientApi(boolean disableNonBrokerSyncClientApi) {
    this.disableNonBrokerSyncClientApi = disableNonBrokerSyncClientApi;
  }

  /**
   * Reads the value stored under "token" in the routing context and gives an empty Optional when
   * it is absent. The cast throws at once if some other type is stored there.
   */
  protected CompletableFuture<Optional<AuthToken>> getAccessTokenFromRequest(RoutingContext routingContext) {
    return CompletableFuture.completedFuture(Optional.ofNullable((AuthToken) routingContext.get("token")));
  }
}
