/*
 * Starts an X-Ray segment for an incoming request, continuing an upstream trace when a header is
 * supplied and otherwise starting a new one. Subclasses define how request attributes, annotations
 * and a local sampling decision are read from the source. The base class combines these with the
 * global recorder's sampling strategy to choose between a dummy and a real segment. The segment is
 * returned open for the caller to close.
 */
package com.vmware.vidm.common.tracing;

import com.amazonaws.xray.AWSXRay;
import com.amazonaws.xray.AWSXRayRecorder;
import com.amazonaws.xray.entities.Segment;
import com.amazonaws.xray.entities.TraceHeader;
import com.amazonaws.xray.entities.TraceID;
import com.amazonaws.xray.strategy.sampling.SamplingStrategy;
import com.vmware.vidm.common.logging.RequestContextThreadLocal;

import java.util.Map;
import java.util.Optional;

import org.apache.commons.lang3.StringUtils;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * IdmXRayInstrumentor contains generic code for beginning XRay segments from a request source.
 *
 * @param <T> the type of the request source
 */
public abstract class IdmXRayInstrumentor<T> {
    private static final Logger logger = LoggerFactory.getLogger(IdmXRayInstrumentor.class);
    public static final String XRAY_FIELD_REQUEST = "request";
    public static final String XRAY_FIELD_URL = "url";
    public static final String FIELD_REQUEST_ID = "requestId";

    public Segment beginXRaySegment(String segmentName, T source, Optional<TraceHeader> incomingHeaderOptional,
                                    Map<String, Object> annotationMap, Optional<Map<String, Map<String, Object>>> metadataMapOpt) {

        incomingHeaderOptional.ifPresent(traceHeader -> logger.debug("Incoming trace header received: {}", traceHeader.toString()));

        TraceHeader.SampleDecision incomingDecision = incomingHeaderOptional
                .map(TraceHeader::getSampled)
                .orElse(null);

        // An incoming SAMPLED or NOT_SAMPLED decision is kept as is; a missing, REQUESTED or
        // UNKNOWN decision is made locally by the subclass from the source.
        TraceHeader.SampleDecision sampleDecision = incomingDecision;
        if (sampleDecision == null
                || TraceHeader.SampleDecision.REQUESTED.equals(incomingDecision)
                || TraceHeader.SampleDecision.UNKNOWN.equals(incomingDecision)) {
            sampleDecision = makeSampleDecision(source);
        }

        // A header without a Root id still gets a freshly created trace id, while its parent id,
        // if present, is still passed on.
        TraceID rootTraceId = incomingHeaderOptional.isPresent() ? incomingHeaderOptional.get().getRootTraceId() : null;
        if (null == rootTraceId) {
            rootTraceId = TraceID.create();
        }
        String parentId = incomingHeaderOptional.isPresent() ? incomingHeaderOptional.get().getParentId() : null;

        SamplingStrategy samplingStrategy = getXRayRecorder().getSamplingStrategy();

        Segment segment;

        boolean isSampled = TraceHeader.SampleDecision.SAMPLED.equals(sampleDecision);

        // A dummy segment is used only when the request is unsampled and the strategy cannot force
        // sampling; otherwise a real segment is built with full request data even if it is
        // unsampled.
        if (!isSampled && !samplingStrategy.isForcedSamplingSupported()) {
            segment = getXRayRecorder().beginDummySegment(rootTraceId);
        } else {
            segment = getXRayRecorder().beginSegment(segmentName, rootTraceId, parentId);
            segment.putHttp(XRAY_FIELD_REQUEST, parseXRayRequestAttributes(source));

            // Subclasses add their annotations to the caller's map before it is set on the
            // segment, so the caller's map also holds the added entries afterwards.
            populateAnnotations(source, annotationMap);
            segment.setAnnotations(annotationMap);

            // The request id comes from the thread's request context and is added after the bulk
            // annotations; a missing context or a blank id adds nothing.
            Optional.ofNullable(RequestContextThreadLocal.get()).ifPresent(requestContext -> {
                final String requestId = requestContext.getRequestId();
                if (StringUtils.isNotBlank(requestId)) {
                    segment.putAnnotation(FIELD_REQUEST_ID, requestId);
                }
            });

            if (metadataMapOpt.isPresent()) {
                segment.setMetadata(metadataMapOpt.get());
            }
            // The sampled flag is applied only after all data is written, so an unsampled real
            // segment still carries the request data, annotations and metadata.
            segment.setSampled(isSampled);
        }

        return segment;

    }


    protected abstract Map<String, Object> parseXRayRequestAttributes(T source);

    protected abstract void populateAnnotations(T source, Map<String, Object> annotationMap);

    protected abstract Optional<TraceHeader> parseIncomingHeader(T source);

    protected abstract TraceHeader.SampleDecision makeSampleDecision(T source);

    /**
     * Overridable so a subclass can supply a different recorder; beginXRaySegment calls it twice,
     * so both calls must return the same recorder.
     */
    protected AWSXRayRecorder getXRayRecorder() {
        return AWSXRay.getGlobalRecorder();
    }
}
