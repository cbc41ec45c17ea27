/*
 * Wraps AWS X-Ray SDK calls behind a singleton so callers can open segments and subsegments,
 * attach HTTP data, annotations, metadata and exceptions, and propagate trace headers without
 * handling SDK failures themselves. Creating a segment depends on a flag read from the
 * spring.profiles.active system property when the instance is built. The subsegment and
 * data-writing methods depend instead on whether the current segment is sampled and not yet
 * emitted. SDK calls that can throw go through safelyCall, which logs the exception and yields an
 * empty Optional or does nothing. The end methods close whatever the SDK reports as current, so
 * begin and end calls must be paired in the same context.
 */
package com.vmware.vidm.common.tracing;

import com.amazonaws.xray.AWSXRay;
import com.amazonaws.xray.entities.Namespace;
import com.amazonaws.xray.entities.Segment;
import com.amazonaws.xray.entities.Subsegment;
import com.amazonaws.xray.entities.TraceHeader;
import com.amazonaws.xray.entities.TraceID;
import com.google.common.annotations.VisibleForTesting;
import com.vmware.vidm.common.logging.RequestContextThreadLocal;

import jakarta.annotation.Nonnull;

import java.util.Arrays;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Map;
import java.util.Optional;
import java.util.Set;
import java.util.function.Supplier;

import org.apache.commons.lang3.StringUtils;
import org.apache.commons.lang3.tuple.Pair;
import org.apache.hc.core5.http.io.support.ClassicRequestBuilder;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Separates the direct AWS XRay agent usage and manages the behavior when xray is required/not.
 */
public class IdmXRay {
    private static final Logger log = LoggerFactory.getLogger(IdmXRay.class);

    /**
     * Created eagerly when the class loads, so the profile flag reflects the system property at
     * that moment; later changes are seen only if loadSpringProfileFromSystemProperty runs again.
     */
    private static final IdmXRay INSTANCE = new IdmXRay();

    /**
     * True when the cloud or xray profile was active; beginSegment is the only caller that
     * consults it.
     */
    private boolean isXRayEnabledBySpringProfiles;

    private IdmXRay() {
        loadSpringProfileFromSystemProperty();
    }

    public static IdmXRay getInstance() {
        return INSTANCE;
    }

    /**
     * If the profile flag is off, or the SDK throws or returns null, the caller gets an empty
     * Optional instead of a segment.
     */
    public Optional<Segment> beginSegment(String segmentName) {
        return getIsXRayEnabledBySpringProfile()
                ? safelyCall(() -> AWSXRay.beginSegment(segmentName))
                : Optional.empty();
    }

    /**
     * Closes the active segment.
     */
    public void endSegment() {
        // Closes the current segment even if it was not opened through beginSegment; an exception
        // from close is logged and swallowed.
        safelyCall(() -> getCurrentSegmentOptional().ifPresent(Segment::close));
    }

    /**
     * Begin subsegment with passed name.
     *
     * @param name name of the subsegment
     * @return Subsegment if created else Empty optional
     */
    public Optional<Subsegment> beginSubsegment(String name) {
        return beginSubsegment(name, null);
    }

    /**
     * Begin subsegment with passed name.
     *
     * @param name name of the subsegment
     * @param namespace Trace namespace
     * @return Subsegment if created else Empty optional
     */
    public Optional<Subsegment> beginSubsegment(String name, String namespace) {
        // No subsegment is opened unless a sampled, unemitted segment is current, so unsampled
        // requests never gain subsegments through this method.
        if (hasSampledSegment()) {
            return safelyCall(() -> AWSXRay.beginSubsegment(name))
                    .map(subsegment -> {
                        // A null or empty namespace leaves the namespace unset.
                        if (StringUtils.isNotEmpty(namespace)) {
                            subsegment.setNamespace(namespace);
                        }
                        return subsegment;
                    });
        }
        return Optional.empty();
    }

    /**
     * Begins a new HTTP subsegment and populate with information about the request being made.
     *
     * Note: this assumes that {@code endSubsegment} will be called to close this at the appropriate time.
     *
     * @param remoteServiceName alias to use for the named subsegment
     * @param endpoint url endpoint of the downstream call
     * @param httpMethod HTTP method type of the request
     * @param requestBuilder Optional HTTP request to populate the X-Amzn-Trace-id header with downstream information
     * @return New subsegment created (0 or 1) for the HTTP request
     */
    public Optional<Subsegment> beginHttpSubsegment(@Nonnull final String remoteServiceName,
                                                    @Nonnull final String endpoint,
                                                    @Nonnull final String httpMethod,
                                                    @Nonnull final Optional<ClassicRequestBuilder> requestBuilder) {
        if (hasSampledSegment()) {
            return safelyCall(() -> AWSXRay.beginSubsegment(remoteServiceName))
                    .map(subsegment -> {
                        // The subsegment is marked remote because it represents a downstream call;
                        // putHttp then records the request and, if a builder is given, adds the
                        // trace header to it.
                        subsegment.setNamespace(Namespace.REMOTE.toString());
                        putHttp(endpoint, httpMethod, requestBuilder, subsegment);
                        return subsegment;
                    });
        }
        return Optional.empty();
    }

    public void putHttp(@Nonnull final String endpoint,
                        @Nonnull final String httpMethod,
                        @Nonnull final Optional<ClassicRequestBuilder> requestBuilder) {

        // Targets the current subsegment, so nothing happens when no subsegment is open or when
        // its parent segment is unsampled or already emitted.
        if (hasSampledSubsegment()) {
            safelyCall(() -> {
                Subsegment subsegment = AWSXRay.getCurrentSubsegment();
                putHttp(endpoint, httpMethod, requestBuilder, subsegment);
            });
        }
    }

    /**
     * Stores url and method under the request key of the entity's HTTP data, then adds an
     * X-Amzn-Trace-Id header carrying the parent segment's trace id and sampling decision with the
     * current trace entity as parent.
     */
    private void putHttp(@Nonnull String endpoint,
                 @Nonnull String httpMethod,
                 @Nonnull Optional<ClassicRequestBuilder> requestBuilder,
                 Subsegment subsegment) {
        final Map<String, String> requestInformation = new HashMap<>();
        requestInformation.put(Constants.XRAY_HTTP_SUBSEGMENT_URL, endpoint);
        requestInformation.put(Constants.XRAY_HTTP_SUBSEGMENT_METHOD, httpMethod);
        subsegment.putHttp(Constants.XRAY_HTTP_SUBSEGMENT_REQUEST, requestInformation);

        requestBuilder.ifPresent(builder ->
                builder.addHeader("X-Amzn-Trace-Id",
                        buildDownstreamTraceHeader(subsegment.getParentSegment()).toString())
        );
    }

    /**
     * Closes the active subsegment.
     */
    public void endSubsegment() {
        // Closes the current subsegment if there is one; with none open this does nothing, and SDK
        // failures are logged rather than thrown.
        safelyCall(() -> getCurrentSubsegmentOptional().ifPresent(Subsegment::close));
    }

    public Optional<Segment> getCurrentSegmentOptional() {
        return AWSXRay.getCurrentSegmentOptional();
    }

    public Optional<Subsegment> getCurrentSubsegmentOptional() {
        return AWSXRay.getCurrentSubsegmentOptional();
    }

    public void putMetadata(final String namespace, final String key, final Object value) {
        if (hasSampledSegment()) {
            // getTraceEntity yields the current trace entity, which may be an open subsegment
            // rather than the segment, so metadata lands on the innermost open entity.
            safelyCall(() -> AWSXRay.getTraceEntity().putMetadata(namespace, key, value));
        }
    }

    public void putAnnotation(final String key, final String value) {
        if (hasSampledSegment()) {
            safelyCall(() -> AWSXRay.getTraceEntity().putAnnotation(key, value));
        }
    }

    public void putAnnotation(final String key, final Number value) {
        if (hasSampledSegment()) {
            safelyCall(() -> AWSXRay.getTraceEntity().putAnnotation(key, value));
        }
    }

    public void putAnnotation(final String key, final Boolean value) {
        if (hasSampledSegment()) {
            safelyCall(() -> AWSXRay.getTraceEntity().putAnnotation(key, value));
        }
    }

    public void setAnnotations(final Map<String, Object> annotationMap) {
        if (hasSampledSegment()) {
            safelyCall(() -> AWSXRay.getTraceEntity().setAnnotations(annotationMap));
        }
    }

    public void addException(final Throwable t) {
        if (hasSampledSegment()) {
            safelyCall(() -> AWSXRay.getTraceEntity().addException(t));
        }
    }

    /**
     * Empty when no segment is current; otherwise returns the header name and value ready to add
     * to an outgoing request.
     */
    public Optional<Pair<String, String>> buildXRayRequestHeader() {
        return getCurrentSegmentOptional()
                .map(segment -> Pair.of("X-Amzn-Trace-Id", buildDownstreamTraceHeader(segment).toString()));
    }

    public Optional<String> getTraceHeader() {
        return getCurrentSegmentOptional()
                .map(segment -> buildDownstreamTraceHeader(segment).toString());
    }

    /**
     * Replaces the trace identity of the current segment with one parsed from an upstream header,
     * so work already recorded on this segment joins that trace.
     */
    public void updateCurrentTrace(String traceHeaderString) {
        log.info("[updateCurrentTrace] traceHeaderString : {}.", traceHeaderString);

        final TraceHeader traceHeader = TraceHeader.fromString(traceHeaderString);
        // A string that does not parse or has no Root id leaves both the request context and the
        // segment unchanged.
        if (traceHeader == null || traceHeader.getRootTraceId() == null) {
            log.warn("Unable to update current trace, invalid traceHeader: {}", traceHeader);
            return;
        }

        // The request context's trace id is updated even when no segment is current, keeping log
        // correlation in step with the header.
        Optional.ofNullable(RequestContextThreadLocal.get())
                .ifPresent(requestContext -> RequestContextThreadLocal.set(requestContext.withTraceId(traceHeader.getRootTraceId().toString())));

        safelyCall(() -> {
            getCurrentSegmentOptional().ifPresent(segment -> {
                log.debug("Setting traceId: {} on segment with Id: {}, sampled?: {}",
                        traceHeader.getRootTraceId(), segment.getId(), traceHeader.getSampled());
                segment.setTraceId(traceHeader.getRootTraceId());
                // Any decision other than SAMPLED, including REQUESTED or UNKNOWN, marks the
                // segment as not sampled.
                segment.setSampled(traceHeader.getSampled() == TraceHeader.SampleDecision.SAMPLED);
                segment.setParentId(traceHeader.getParentId());
            });
        });
    }

    public boolean hasSampledSegment() {
        Optional<Segment> currentSegment = AWSXRay.getCurrentSegmentOptional();
        // Returns false once the segment has been emitted, so no data is added to a segment the
        // SDK has already sent.
        return currentSegment.isPresent() && currentSegment.get().isSampled() && !currentSegment.get().isEmitted();
    }

    public boolean hasSampledSubsegment() {
        Optional<Subsegment> currentSubsegment = AWSXRay.getCurrentSubsegmentOptional();
        // Sampling and emission are read from the parent segment; a subsegment whose parent is
        // null counts as unsampled.
        final Optional<Segment> parentSegment = currentSubsegment.map(Subsegment::getParentSegment);
        return currentSubsegment.isPresent()
                && parentSegment.map(Segment::isSampled).orElse(false)
                && !parentSegment.map(Segment::isEmitted).orElse(false);
    }


    public boolean getIsXRayEnabledBySpringProfile() {
        return this.isXRayEnabledBySpringProfiles;
    }

    public Optional<TraceID> getCurrentTraceId() {
        return getCurrentSegmentOptional().map(Segment::getTraceId);
    }

    @VisibleForTesting
    void loadSpringProfileFromSystemProperty() {
        String activeSpringProfiles = System.getProperty("spring.profiles.active");
        // XRay is enabled when either the "cloud" or the "xray" profile is active.
        if (activeSpringProfiles == null) {
            this.isXRayEnabledBySpringProfiles = false;
        } else {
            // Profile names are matched exactly as split on commas; for example, "default,xray"
            // gives the set {default, xray} and enables X-Ray.
            final Set<String> profileSet = new HashSet<>(Arrays.asList(activeSpringProfiles.split(",")));
            this.isXRayEnabledBySpringProfiles = profileSet.contains(Constants.PROFILE_CLOUD) || profileSet.contains(Constants.PROFILE_XRAY);
        }
    }

    /**
     * Trace id and sampling decision come from the given segment, but the parent id is the current
     * trace entity's id, which can be an open subsegment rather than that segment.
     */
    private TraceHeader buildDownstreamTraceHeader(Segment segment) {
        return new TraceHeader(segment.getTraceId(),
                AWSXRay.getTraceEntity().getId(),
                segment.isSampled() ? TraceHeader.SampleDecision.SAMPLED : TraceHeader.SampleDecision.NOT_SAMPLED);
    }

    private void safelyCall(Runnable runnable) {
        try {
            runnable.run();
        } catch (final Exception ex) {
            logXrayException(ex);
        }
    }

    /**
     * A null result is also turned into an empty Optional, so callers cannot tell a null return
     * from a logged failure.
     */
    private <T> Optional<T> safelyCall(Supplier<T> awsXrayCall) {
        try {
            return Optional.ofNullable(awsXrayCall.get());
        } catch (final Exception ex) {
            logXrayException(ex);
        }
        return Optional.empty();
    }

    private void logXrayException(Exception ex) {
        // With debug logging the full stack trace is logged; otherwise only the exception's
        // toString is logged at warn level.
        if (log.isDebugEnabled()) {
            log.debug("Failure in xray call", ex);
        } else {
            log.warn("Failure in xray call: {}", ex.toString());
        }
    }
}
