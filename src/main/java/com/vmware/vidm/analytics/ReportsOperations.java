package com.vmware.vidm.analytics;

import com.vmware.horizon.common.api.components.report.ReportChart;
import com.vmware.idm.analytics.ReportsTable;
import com.vmware.idm.analytics.ScrollResultsMedia;
import com.vmware.vidm.common.gateway.mesh.Gateway;
import com.vmware.vidm.common.gateway.mesh.Version;
import com.vmware.vidm.common.gateway.mesh.util.CodegenOperationsSupport;
import com.vmware.vidm.common.http.client.AuthProvider;
import com.vmware.vidm.common.http.client.HttpClient;
import com.vmware.vidm.common.http.client.HttpMethod;
import com.vmware.vidm.common.http.client.Request;
import com.vmware.vidm.common.http.client.Response;
import com.vmware.vidm.common.metrics.publisher.MetricsPublisher;
import com.vmware.vidm.eecache.EECacheClient;

import java.net.URI;
import java.util.Optional;
import java.util.concurrent.CompletableFuture;
import java.util.function.Supplier;

import javax.annotation.Nonnull;
import javax.annotation.Nullable;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Every instance is fixed once built. Each forUri, using, with or disable method returns a new
 * instance with one value replaced and leaves this one unchanged. A shared base instance can
 * therefore be narrowed for one caller without affecting the others.
 */
@Gateway(service = "analytics", version = Version.V3_0)
public class ReportsOperations {
   private static final Logger log = LoggerFactory.getLogger(ReportsOperations.class);

    /**
     * This is the base address. Each request appends its own absolute path to it, so forUri moves
     * every operation at once.
     */
    protected final URI uri;

    /**
     * Sent as the x-tenant-id header on every request this class builds. It is null when no tenant
     * was given, and getTenantId then reports empty.
     */
    protected final String tenantId;

    /**
     * Passed to every request as is. A null here, as produced by disableAuth, hands null to
     * withAuthProvider.
     */
    protected final AuthProvider authProvider;

    protected final HttpClient client;

    protected final EECacheClient cacheClient;

    protected final MetricsPublisher metricsPublisher;

    /**
     * All of auth, cache, tenant and metrics are left null.
     */
    public ReportsOperations(@Nonnull URI uri, @Nonnull HttpClient client) {
        this(uri, client, null, null, null, null);
    }

    public ReportsOperations(@Nonnull URI uri, @Nonnull HttpClient client,
                                         @Nullable AuthProvider authProvider) {
        this(uri, client, authProvider, null, null, null);
    }

    public ReportsOperations(@Nonnull URI uri, @Nonnull HttpClient client,
                                         @Nullable AuthProvider authProvider,
                                         @Nullable EECacheClient cacheClient) {
        this(uri, client, authProvider, cacheClient, null, null);
    }

    /**
     * The String here is the tenant id. It is stored in the fifth slot of the full constructor,
     * after the cache client.
     */
    public ReportsOperations(@Nonnull URI uri, @Nonnull HttpClient client,@Nullable String tenantId) {
        this(uri, client, null, null, tenantId, null);
    }

    public ReportsOperations(@Nonnull URI uri, @Nonnull HttpClient client,
                                     @Nullable AuthProvider authProvider,
                                     @Nullable String tenantId) {
        this(uri, client, authProvider, null, tenantId, null);
    }

    /**
     * Every other constructor delegates here. The order is auth provider, cache client, tenant id,
     * then metrics publisher, and each of these may be null.
     */
    public ReportsOperations(@Nonnull URI uri, @Nonnull HttpClient client,
                                     @Nullable AuthProvider authProvider,
                                     @Nullable EECacheClient cacheClient,
                                     @Nullable String tenantId,
                                     @Nullable MetricsPublisher metricsPublisher) {
        this.uri = uri;
        this.client = client;
        this.authProvider = authProvider;
        this.cacheClient = cacheClient;
        this.tenantId = tenantId;
        this.metricsPublisher = metricsPublisher;
    }

    /**
     * This copies auth, cache, tenant and metrics unchanged, so only the target address differs.
     */
    @Nonnull
    public ReportsOperations forUri(@Nonnull URI uri) {
        return new ReportsOperations(uri, this.client, this.authProvider, this.cacheClient, this.tenantId,
                this.metricsPublisher);
    }

    /**
     * Only the HTTP client is replaced; requests from the copy are built through the new client.
     */
    @Nonnull
    public ReportsOperations using(@Nonnull HttpClient client) {
        return new ReportsOperations(this.uri, client, this.authProvider, this.cacheClient, this.tenantId,
                this.metricsPublisher);
    }

    /**
     * Requests from the returned copy pass null to withAuthProvider; all other settings stay.
     */
    @Nonnull
    public ReportsOperations disableAuth() {
        return new ReportsOperations(this.uri, this.client, null, this.cacheClient, this.tenantId,
                this.metricsPublisher);
    }

    /**
     * The new tenant is sent in x-tenant-id by every request built from the copy.
     */
    @Nonnull
    public ReportsOperations forTenant(@Nonnull String tenantId) {
        return new ReportsOperations(this.uri, this.client, this.authProvider, this.cacheClient, tenantId,
                this.metricsPublisher);
    }

    /**
     * This replaces any auth provider, including restoring one after disableAuth.
     */
    @Nonnull
    public ReportsOperations withAuthProvider(@Nonnull AuthProvider authProvider) {
        return new ReportsOperations(this.uri, this.client, authProvider, this.cacheClient, this.tenantId,
                this.metricsPublisher);
    }

    /**
     * This argument is not marked non-null. Passing null gives a copy with no metrics publisher.
     */
    public ReportsOperations withMetricsPublisher(MetricsPublisher metricsPublisher) {
        return new ReportsOperations(this.uri, this.client, this.authProvider, this.cacheClient, this.tenantId,
                metricsPublisher);
    }

    /**
     * Only the cache client is cleared in the copy; auth, tenant and metrics stay.
     */
    @Nonnull
    public ReportsOperations disableEECache() {
        return new ReportsOperations(this.uri, this.client, this.authProvider, null, this.tenantId,
                this.metricsPublisher);
    }

    /**
     * This is empty when the instance was built without a tenant or with a null one.
     */
    public Optional<String> getTenantId() {
        return Optional.ofNullable(tenantId);
    }

    /**
 * Get Aggregate by field name
 */
    public CompletableFuture<String> getAggregate( @Nonnull String fieldName,@Nonnull Integer size,Long startTime,Long endTime,String subFieldName,Integer subSize,String types,String body) {
        // The request is built and sent as soon as this method runs: the supplier is invoked once,
        // below, and nothing is deferred or retried. The tenant header comes from this instance,
        // not from a parameter. The reply is returned as raw text.
        final String acceptTypeMedia = "application/json";
        final Class<String> responseObjectClass = String.class;
        final Supplier<CompletableFuture<String>> httpCallSupplier = () ->
                getAggregateHttpRequest(tenantId, "application/json",
                        acceptTypeMedia, fieldName,size,startTime,endTime,subFieldName,subSize,types,body).execute()
                        .thenApply(rsp -> rsp.deserialize(responseObjectClass));

        return httpCallSupplier.get();
    }

    protected Request getAggregateHttpRequest(String tenantId, String contentType, String acceptType,
                                          @Nonnull String fieldName,@Nonnull Integer size,Long startTime,Long endTime,String subFieldName,Integer subSize,String types,Object body) {
        // The body carries the filter as JSON, and the query string carries the field, sizes and
        // time window. POST is used even though the call only reads.
        Request request = client.target(this.uri)
                .path("/AUDIT/API/1.0/REST/reports/aggregate")
                .queryParam("startTime", CodegenOperationsSupport.asStrings(startTime, ""))
                .queryParam("endTime", CodegenOperationsSupport.asStrings(endTime, ""))
                .queryParam("fieldName", CodegenOperationsSupport.asStrings(fieldName, ""))
                .queryParam("size", CodegenOperationsSupport.asStrings(size, ""))
                .queryParam("subFieldName", CodegenOperationsSupport.asStrings(subFieldName, ""))
                .queryParam("subSize", CodegenOperationsSupport.asStrings(subSize, ""))
                .queryParam("types", CodegenOperationsSupport.asStrings(types, ""))
                    .request()
                .withHeader("x-tenant-id", tenantId)
                .withAccept(acceptType)
                .withContentType(contentType)
                .withAuthProvider(this.authProvider)
                .withHttpMethod(HttpMethod.POST)
                .withBody(body)
                .withContextForwardingEnabled(true);

        return request;
    }

    /**
           This generates a Catalog report in JSON format.
The report returned will be restricted to the tenant specified in the x-tenant-id header. The query parameters allow more specific search for events tied to an element defined in the API.
<p>
The filter options allows for a combination of object attributes to be used as filters while the grammar sets the attribute values.
<p>
The grammar to use for filtering, object types, and results can be found here
- Grammar: /AUDIT/API/grammar
- Filter Options: /AUDIT/API/filteroptions
- Action Types: /AUDIT/API/actiontypes
 @param fromMillis Events since specified time.
 @param toMillis toMillis.
 @param xTenantId Defines the tag for which the request applies.
 @param startIndex The index of the first item to return.
 @param pageSize Number of events per page.
 @param linkedObjectType Event object discriminator. Reports on events related to the object defined by the query parameters.
 @param objectName Event object name. Reports on events related to this event object
 @param actorUserName User name discriminator. Reports for the user specified.
 @param objectType Objects discriminator, for eg:- application-template,application-mapping.
 @param objectAction Can be filtered with specific actions applied on some object for eg:- create,edit.
 @return This generates a Catalog report in JSON format.
 */

     public CompletableFuture<ReportsTable> getAuditReport( @Nonnull String xTenantId,String actorUserName,String objectType,String objectAction,String linkedObjectType,String objectName,Long fromMillis,Long toMillis,Integer startIndex,Integer pageSize) {
        // This is the only operation under /analytics/reports/audit rather than
        // /AUDIT/API/1.0/REST. It is a GET with no body and no content type, and every filter
        // travels as a query parameter.
        final String acceptTypeMedia = "application/json";
        final Class<ReportsTable> responseObjectClass = ReportsTable.class;
        final Supplier<CompletableFuture<ReportsTable>> httpCallSupplier = () ->
                getAuditReportHttpRequest(tenantId, acceptTypeMedia, xTenantId,actorUserName,objectType,objectAction,linkedObjectType,objectName,fromMillis,toMillis,startIndex,pageSize).execute()
                        .thenApply(rsp -> rsp.deserialize(responseObjectClass));

        return httpCallSupplier.get();
    }

    protected Request getAuditReportHttpRequest(String tenantId, String acceptType, @Nonnull String xTenantId,String actorUserName,String objectType,String objectAction,String linkedObjectType,String objectName,Long fromMillis,Long toMillis,Integer startIndex,Integer pageSize) {
        // The x-tenant-id header is set twice: first from this instance's tenant, then from
        // xTenantId. Which value reaches the server depends on how Request treats a repeated
        // header name, so keep this order when editing.
        Request request = client.target(this.uri)
                .path("/analytics/reports/audit")
                .queryParam("actorUserName", CodegenOperationsSupport.asStrings(actorUserName, ""))
                .queryParam("objectType", CodegenOperationsSupport.asStrings(objectType, ""))
                .queryParam("objectAction", CodegenOperationsSupport.asStrings(objectAction, ""))
                .queryParam("linkedObjectType", CodegenOperationsSupport.asStrings(linkedObjectType, ""))
                .queryParam("objectName", CodegenOperationsSupport.asStrings(objectName, ""))
                .queryParam("fromMillis", CodegenOperationsSupport.asStrings(fromMillis, ""))
                .queryParam("toMillis", CodegenOperationsSupport.asStrings(toMillis, ""))
                .queryParam("startIndex", CodegenOperationsSupport.asStrings(startIndex, ""))
                .queryParam("pageSize", CodegenOperationsSupport.asStrings(pageSize, ""))
                    .request()
                .withHeader("x-tenant-id", tenantId)
                .withAccept(acceptType)
                .withHeader("x-tenant-id", CodegenOperationsSupport.asStrings(xTenantId,""))
                .withAuthProvider(this.authProvider)
                .withHttpMethod(HttpMethod.GET)
                .withContextForwardingEnabled(true);

        return request;
    }

    /**
 * Get Buckets by field name
 */
    public CompletableFuture<String> getBuckets( @Nonnull String fieldName,@Nonnull Integer size,Long startTime,Long endTime,String sortField,String sortOrder,Integer subSize,String types,String body) {
        // This follows the aggregate call but adds sortField and sortOrder. The reply is again raw
        // text.
        final String acceptTypeMedia = "application/json";
        final Class<String> responseObjectClass = String.class;
        final Supplier<CompletableFuture<String>> httpCallSupplier = () ->
                getBucketsHttpRequest(tenantId, "application/json",
                        acceptTypeMedia, fieldName,size,startTime,endTime,sortField,sortOrder,subSize,types,body).execute()
                        .thenApply(rsp -> rsp.deserialize(responseObjectClass));

        return httpCallSupplier.get();
    }

    protected Request getBucketsHttpRequest(String tenantId, String contentType, String acceptType,
                                          @Nonnull String fieldName,@Nonnull Integer size,Long startTime,Long endTime,String sortField,String sortOrder,Integer subSize,String types,Object body) {
        // The filter goes in the JSON body; field, sizes, sort and time window go in the query
        // string.
        Request request = client.target(this.uri)
                .path("/AUDIT/API/1.0/REST/reports/buckets")
                .queryParam("startTime", CodegenOperationsSupport.asStrings(startTime, ""))
                .queryParam("endTime", CodegenOperationsSupport.asStrings(endTime, ""))
                .queryParam("fieldName", CodegenOperationsSupport.asStrings(fieldName, ""))
                .queryParam("size", CodegenOperationsSupport.asStrings(size, ""))
                .queryParam("sortField", CodegenOperationsSupport.asStrings(sortField, ""))
                .queryParam("sortOrder", CodegenOperationsSupport.asStrings(sortOrder, ""))
                .queryParam("subSize", CodegenOperationsSupport.asStrings(subSize, ""))
                .queryParam("types", CodegenOperationsSupport.asStrings(types, ""))
                    .request()
                .withHeader("x-tenant-id", tenantId)
                .withAccept(acceptType)
                .withContentType(contentType)
                .withAuthProvider(this.authProvider)
                .withHttpMethod(HttpMethod.POST)
                .withBody(body)
                .withContextForwardingEnabled(true);

        return request;
    }

    /**
           This returns the total count of events for a set of requirements defined by the supplied Filter object
<p>
The filter options allows for a combination of object attributes to be used as filters while the grammar sets the attribute values.
<p>
The grammar to use for filtering and object types can be found here
- Grammar: /AUDIT/API/grammar
- Filter Options: /AUDIT/API/filteroptions
 @param endTime Search events before this time.
 @param startTime Search events since specified time.
 @param types The <<Filter,Filter>> object.
 @return Returns an integer count of total events that match the criteria defined above.
 */

     public CompletableFuture<Long> getCount(Long startTime,Long endTime,String types,String body) {
        // The reply is parsed as a Long count. startTime, endTime and types are all optional here.
        final String acceptTypeMedia = "application/json";
        final Class<Long> responseObjectClass = Long.class;
        final Supplier<CompletableFuture<Long>> httpCallSupplier = () ->
                getCountHttpRequest(tenantId, "application/json",
                        acceptTypeMedia, startTime,endTime,types,body).execute()
                        .thenApply(rsp -> rsp.deserialize(responseObjectClass));

        return httpCallSupplier.get();
    }

    protected Request getCountHttpRequest(String tenantId, String contentType, String acceptType,
                          Long startTime,Long endTime,String types,Object body) {
        // Only the time window and types go in the query string, and the filter goes in the JSON
        // body.
        Request request = client.target(this.uri)
                .path("/AUDIT/API/1.0/REST/reports/count")
                .queryParam("startTime", CodegenOperationsSupport.asStrings(startTime, ""))
                .queryParam("endTime", CodegenOperationsSupport.asStrings(endTime, ""))
                .queryParam("types", CodegenOperationsSupport.asStrings(types, ""))
                    .request()
                .withHeader("x-tenant-id", tenantId)
                .withAccept(acceptType)
                .withContentType(contentType)
                .withAuthProvider(this.authProvider)
                .withHttpMethod(HttpMethod.POST)
                .withBody(body)
                .withContextForwardingEnabled(true);

        return request;
    }

    /**
 * Get Date Chart by field name
 */
    public CompletableFuture<ReportChart> getDateChart( @Nonnull Long startTime,String interval,String subFieldName,Integer subSize,String types,String timeZone,String body) {
        // Only startTime is required. This call has no endTime parameter, and interval and
        // timeZone are sent as given.
        final String acceptTypeMedia = "application/json";
        final Class<ReportChart> responseObjectClass = ReportChart.class;
        final Supplier<CompletableFuture<ReportChart>> httpCallSupplier = () ->
                getDateChartHttpRequest(tenantId, "application/json",
                        acceptTypeMedia, startTime,interval,subFieldName,subSize,types,timeZone,body).execute()
                        .thenApply(rsp -> rsp.deserialize(responseObjectClass));

        return httpCallSupplier.get();
    }

    protected Request getDateChartHttpRequest(String tenantId, String contentType, String acceptType,
                                          @Nonnull Long startTime,String interval,String subFieldName,Integer subSize,String types,String timeZone,Object body) {
        // timeZone and interval are passed through as query values, so their format is whatever
        // the server accepts.
        Request request = client.target(this.uri)
                .path("/AUDIT/API/1.0/REST/reports/chart")
                .queryParam("startTime", CodegenOperationsSupport.asStrings(startTime, ""))
                .queryParam("interval", CodegenOperationsSupport.asStrings(interval, ""))
                .queryParam("subFieldName", CodegenOperationsSupport.asStrings(subFieldName, ""))
                .queryParam("subSize", CodegenOperationsSupport.asStrings(subSize, ""))
                .queryParam("types", CodegenOperationsSupport.asStrings(types, ""))
                .queryParam("timeZone", CodegenOperationsSupport.asStrings(timeZone, ""))
                    .request()
                .withHeader("x-tenant-id", tenantId)
                .withAccept(acceptType)
                .withContentType(contentType)
                .withAuthProvider(this.authProvider)
                .withHttpMethod(HttpMethod.POST)
                .withBody(body)
                .withContextForwardingEnabled(true);

        return request;
    }

    /**
 * Perform an Audit data query. Results are sorted by the specified sort field and order.
 return Audit Object Scroll JSON
 */

     public CompletableFuture<ScrollResultsMedia> getFirstPageOfAuditDocuments(String queryTenantId,Long startTime,Long endTime,String sortField,String sortOrder,Integer max,String types,String body) {
        // This asks for the vendor scroll media type instead of plain JSON, and the response is
        // read as ScrollResultsMedia. queryTenantId is a query parameter and is separate from the
        // x-tenant-id header, which always comes from this instance.
        final String acceptTypeMedia = "application/vnd.vmware.horizon.manager.reports.scroll+json";
        final Class<ScrollResultsMedia> responseObjectClass = ScrollResultsMedia.class;
        final Supplier<CompletableFuture<ScrollResultsMedia>> httpCallSupplier = () ->
                getFirstPageOfAuditDocumentsHttpRequest(tenantId, "application/json",
                        acceptTypeMedia, queryTenantId,startTime,endTime,sortField,sortOrder,max,types,body).execute()
                        .thenApply(rsp -> rsp.deserialize(responseObjectClass));

        return httpCallSupplier.get();
    }

    protected Request getFirstPageOfAuditDocumentsHttpRequest(String tenantId, String contentType, String acceptType,
                                          String queryTenantId,Long startTime,Long endTime,String sortField,String sortOrder,Integer max,String types,Object body) {
        // The scroll's first page is requested with max as the page size. Later pages go through
        // getNextPageOfAuditDocuments.
        Request request = client.target(this.uri)
                .path("/AUDIT/API/1.0/REST/reports/audit/scroll")
                .queryParam("queryTenantId", CodegenOperationsSupport.asStrings(queryTenantId, ""))
                .queryParam("startTime", CodegenOperationsSupport.asStrings(startTime, ""))
                .queryParam("endTime", CodegenOperationsSupport.asStrings(endTime, ""))
                .queryParam("sortField", CodegenOperationsSupport.asStrings(sortField, ""))
                .queryParam("sortOrder", CodegenOperationsSupport.asStrings(sortOrder, ""))
                .queryParam("max", CodegenOperationsSupport.asStrings(max, ""))
                .queryParam("types", CodegenOperationsSupport.asStrings(types, ""))
                    .request()
                .withHeader("x-tenant-id", tenantId)
                .withAccept(acceptType)
                .withContentType(contentType)
                .withAuthProvider(this.authProvider)
                .withHttpMethod(HttpMethod.POST)
                .withBody(body)
                .withContextForwardingEnabled(true);

        return request;
    }

    /**
           Get latest hits for specified fieldName with subFieldName's unique value
@param subSize Maximum amount of unique subfield.
@param startTime Search events since specified time.
@param size Maximum amount of unique field value.
@param types The <<Filter,Filter>> object.
@param endTime Search events before this time.
@param fieldName The field name to access its hits.
@param subFieldName The sub-field to generate sub-buckets, must be a field with unique value.
@return Returns a generic List of generic Maps containing the fieldName's value and subFieldName's unique value.
*/

    public CompletableFuture<String> getLatestHits( @Nonnull String fieldName,@Nonnull Integer size,@Nonnull String subFieldName,@Nonnull Integer subSize,Long startTime,Long endTime,String types,String body) {
        // Unlike getAggregate, subFieldName and subSize are required here alongside fieldName and
        // size.
        final String acceptTypeMedia = "application/json";
        
        final Class<String> responseObjectClass = String.class;
        final Supplier<CompletableFuture<String>> httpCallSupplier = () ->
                getLatestHitsHttpRequest(tenantId, "application/json",
                        acceptTypeMedia, fieldName,size,subFieldName,subSize,startTime,endTime,types,body).execute()
                        .thenApply(rsp -> rsp.deserialize(responseObjectClass));

        return httpCallSupplier.get();
    }

    protected Request getLatestHitsHttpRequest(String tenantId, String contentType, String acceptType,
                             @Nonnull String fieldName,@Nonnull Integer size,
                             @Nonnull String subFieldName,@Nonnull Integer subSize,
                             Long startTime,Long endTime,String types,Object body) {
        // The query string carries field, sub-field, both sizes and the time window, and the
        // filter goes in the JSON body.
        Request request = client.target(this.uri)
                .path("/AUDIT/API/1.0/REST/reports/latest")
                .queryParam("startTime", CodegenOperationsSupport.asStrings(startTime, ""))
                .queryParam("endTime", CodegenOperationsSupport.asStrings(endTime, ""))
                .queryParam("fieldName", CodegenOperationsSupport.asStrings(fieldName, ""))
                .queryParam("size", CodegenOperationsSupport.asStrings(size, ""))
                .queryParam("subFieldName", CodegenOperationsSupport.asStrings(subFieldName, ""))
                .queryParam("subSize", CodegenOperationsSupport.asStrings(subSize, ""))
                .queryParam("types", CodegenOperationsSupport.asStrings(types, ""))
                .request()
                .withHeader("x-tenant-id", tenantId)
                .withAccept(acceptType)
                .withContentType(contentType)
                .withAuthProvider(this.authProvider)
                .withHttpMethod(HttpMethod.POST)
                .withBody(body)
                .withContextForwardingEnabled(true);

        return request;
    }

    /**
 * Get Max by field name
 */
    public CompletableFuture<ReportChart> getMaxChart( @Nonnull Long startTime,@Nonnull String interval,String subFieldName,Integer subSize,String types,String timeZone,String body) {
        // Unlike getDateChart, interval is required here as well as startTime.
        final String acceptTypeMedia = "application/json";
        final Class<ReportChart> responseObjectClass = ReportChart.class;
        final Supplier<CompletableFuture<ReportChart>> httpCallSupplier = () ->
                getMaxChartHttpRequest(tenantId, "application/json",
                        acceptTypeMedia, startTime,interval,subFieldName,subSize,types,timeZone,body).execute()
                        .thenApply(rsp -> rsp.deserialize(responseObjectClass));

        return httpCallSupplier.get();
    }

    protected Request getMaxChartHttpRequest(String tenantId, String contentType, String acceptType,
                                          @Nonnull Long startTime,@Nonnull String interval,String subFieldName,Integer subSize,String types, String timeZone,Object body) {
        // This has the same query parameters as the date chart call but goes to the max endpoint.
        Request request = client.target(this.uri)
                .path("/AUDIT/API/1.0/REST/reports/max")
                .queryParam("startTime", CodegenOperationsSupport.asStrings(startTime, ""))
                .queryParam("interval", CodegenOperationsSupport.asStrings(interval, ""))
                .queryParam("subFieldName", CodegenOperationsSupport.asStrings(subFieldName, ""))
                .queryParam("subSize", CodegenOperationsSupport.asStrings(subSize, ""))
                .queryParam("types", CodegenOperationsSupport.asStrings(types, ""))
                .queryParam("timeZone", CodegenOperationsSupport.asStrings(timeZone, ""))
                    .request()
                .withHeader("x-tenant-id", tenantId)
                .withAccept(acceptType)
                .withContentType(contentType)
                .withAuthProvider(this.authProvider)
                .withHttpMethod(HttpMethod.POST)
                .withBody(body)
                .withContextForwardingEnabled(true);

        return request;
    }

    /**
 * Used to scroll to the next page of Audit data results.
 return Audit Object Scroll JSON
 */

     public CompletableFuture<ScrollResultsMedia> getNextPageOfAuditDocuments(@Nonnull String body) {
        // Unlike every other POST here, the body is sent as text/plain rather than JSON, and no
        // query parameters are added. It asks for the same scroll media type as the first page, so
        // both calls deserialize into ScrollResultsMedia.
        final String acceptTypeMedia = "application/vnd.vmware.horizon.manager.reports.scroll+json";
        final Class<ScrollResultsMedia> responseObjectClass = ScrollResultsMedia.class;
        final Supplier<CompletableFuture<ScrollResultsMedia>> httpCallSupplier = () ->
                getNextPageOfAuditDocumentsHttpRequest(tenantId, "text/plain",
                        acceptTypeMedia, body).execute()
                        .thenApply(rsp -> rsp.deserialize(responseObjectClass));

        return httpCallSupplier.get();
    }

    protected Request getNextPageOfAuditDocumentsHttpRequest(String tenantId, String contentType, String acceptType,
                                          @Nonnull Object body) {
        // Only the body is sent; the path carries no query parameters.
        Request request = client.target(this.uri)
                .path("/AUDIT/API/1.0/REST/reports/audit/scroll/next")
                    .request()
                .withHeader("x-tenant-id", tenantId)
                .withAccept(acceptType)
                .withContentType(contentType)
                .withAuthProvider(this.authProvider)
                .withHttpMethod(HttpMethod.POST)
                .withBody(body)
                .withContextForwardingEnabled(true);

        return request;
    }

    /**
 * Get the list of actual field values for field name stored in Elasticsearch
 */
    public CompletableFuture<String> getUniqueValues( @Nonnull String fieldName,String types) {
        // This is a GET with no body. fieldName and types are the only inputs, and the reply is
        // raw text.
        final String acceptTypeMedia = "application/json";
        final Class<String> responseObjectClass = String.class;
        final Supplier<CompletableFuture<String>> httpCallSupplier = () ->
                getUniqueValuesHttpRequest(tenantId, acceptTypeMedia, fieldName,types).execute()
                        .thenApply(rsp -> rsp.deserialize(responseObjectClass));

        return httpCallSupplier.get();
    }

    protected Request getUniqueValuesHttpRequest(String tenantId, String acceptType,
                                          @Nonnull String fieldName,String types) {
        // No content type is set, because this request has no body.
        Request request = client.target(this.uri)
                .path("/AUDIT/API/1.0/REST/reports/unique")
                .queryParam("fieldName", CodegenOperationsSupport.asStrings(fieldName, ""))
                .queryParam("types", CodegenOperationsSupport.asStrings(types, ""))
                    .request()
                .withHeader("x-tenant-id", tenantId)
                .withAccept(acceptType)
                .withAuthProvider(this.authProvider)
                .withHttpMethod(HttpMethod.GET)
                .withContextForwardingEnabled(true);

        return request;
    }

    /**
           This generates a Catalog report in JSON format.
The report returned will be restricted to the tenant specified in the x-tenant-id header. The query parameters allow more specific search for events tied to an element defined in the API.
<p>
The filter options allows for a combination of object attributes to be used as filters while the grammar sets the attribute values.
<p>
The grammar to use for filtering, object types, and results can be found here
- Grammar: /AUDIT/API/grammar
- Filter Options: /AUDIT/API/filteroptions
- Action Types: /AUDIT/API/actiontypes
 @param queryTenantId A tenant id to be queried.
 @param offset The index of the first item to return.
 @param max The maximum number of items to return.
 @param startTime Search events since specified time.
 @param endTime Search events before this time.
 @param types The <<Filter,Filter>> object.
 @param sortOrder The order in which to sort.
 @param sortField The name of the field on which to sort.
 @return This generates a Catalog report in JSON with the results being paged.
 */

     public CompletableFuture<Response> searchAuditEvents( String queryTenantId,Long startTime,Long endTime,String sortField,String sortOrder,Integer max,Integer offset,String types,String body) {
        // No Accept type is passed and the builder sets none, unlike every other operation. The
        // result is deserialized as Response instead of a domain type.
        final Class<Response> responseObjectClass = Response.class;
        final Supplier<CompletableFuture<Response>> httpCallSupplier = () ->
                searchAuditEventsHttpRequest(tenantId, "application/json",
                        queryTenantId,startTime,endTime,sortField,sortOrder,max,offset,types,body).execute()
                        .thenApply(rsp -> rsp.deserialize(responseObjectClass));

        return httpCallSupplier.get();
    }

    protected Request searchAuditEventsHttpRequest(String tenantId, String contentType,
                                          String queryTenantId,Long startTime,Long endTime,String sortField,String sortOrder,Integer max,Integer offset,String types,Object body) {
        // This is the same path as the scroll calls without the /scroll suffix. It pages by max
        // and offset instead of a scroll body.
        Request request = client.target(this.uri)
                .path("/AUDIT/API/1.0/REST/reports/audit")
                .queryParam("queryTenantId", CodegenOperationsSupport.asStrings(queryTenantId, ""))
                .queryParam("startTime", CodegenOperationsSupport.asStrings(startTime, ""))
                .queryParam("endTime", CodegenOperationsSupport.asStrings(endTime, ""))
                .queryParam("sortField", CodegenOperationsSupport.asStrings(sortField, ""))
                .queryParam("sortOrder", CodegenOperationsSupport.asStrings(sortOrder, ""))
                .queryParam("max", CodegenOperationsSupport.asStrings(max, ""))
                .queryParam("offset", CodegenOperationsSupport.asStrings(offset, ""))
                .queryParam("types", CodegenOperationsSupport.asStrings(types, ""))
                    .request()
                .withHeader("x-tenant-id", tenantId)
                .withContentType(contentType)
                .withAuthProvider(this.authProvider)
                .withHttpMethod(HttpMethod.POST)
                .withBody(body)
                .withContextForwardingEnabled(true);

       return request;
    }



}
