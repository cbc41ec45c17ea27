/*
 * Wraps the handling of one messaging message in an AWS X-Ray segment. The segment is tagged with
 * the topic name and the service name. beginXRaySegmentIfRequired continues a trace header carried
 * in the message's "_T" attribute if there is one. It uses the inherited beginXRaySegment, which
 * has the hooks overridden here for the request url, annotations, incoming header and sample
 * decision. It then copies the segment's trace id into the thread-local request context.
 * endXRaySegmentIfRequired must be called afterwards on the same thread to close the segment.
 */
package com.vmware.vidm.common.messaging.aws;

import com.amazonaws.xray.entities.Segment;
import com.amazonaws.xray.entities.TraceHeader;
import com.amazonaws.xray.strategy.sampling.SamplingRequest;
import com.google.common.annotations.VisibleForTesting;
import com.vmware.vidm.common.logging.RequestContext;
import com.vmware.vidm.common.logging.RequestContextThreadLocal;
import com.vmware.vidm.common.messaging.Message;
import com.vmware.vidm.common.tracing.IdmXRay;
import com.vmware.vidm.common.tracing.IdmXRayInstrumentor;

import java.util.HashMap;
import java.util.Map;
import java.util.Optional;

import org.apache.commons.lang3.StringUtils;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class IdmXRayMessagingInstrumentor extends IdmXRayInstrumentor<Message> {

    private static final Logger log = LoggerFactory.getLogger(IdmXRayMessagingInstrumentor.class);
    @VisibleForTesting
    static final String TOPIC_NAME = "TopicName";

    private final IdmXRay idmXRay = IdmXRay.getInstance();
    private final String serviceName;
    /**
     * When false, both begin and end do nothing, so no segment is created or ended.
     */
    private final boolean tracingEnabled;
    private final String topicName;


    /**
     * XRay instrumentor for Messaging
     * @param serviceName      Service name for which the segment is being created
     * @param tracingEnabled   Whether segments are created at all
     * @param topicName        Topic name used for the request url, annotations and sampling
     */
    public IdmXRayMessagingInstrumentor(String serviceName, boolean tracingEnabled, String topicName) {
        this.serviceName = serviceName;
        this.tracingEnabled = tracingEnabled;
        this.topicName = topicName;
    }

    public void beginXRaySegmentIfRequired(Message message) {
        if (! this.tracingEnabled){
            log.trace("Trace is not enabled.");
            return;
        }
        // A null message is skipped before parseIncomingHeader, which reads the message's
        // attributes.
        if (message == null) {
            log.trace("Message is null.");
            return;
        }

        Optional<TraceHeader> incomingHeader = parseIncomingHeader(message);
        Map<String, Object> annotationMap = new HashMap<>(1);
        Segment segment = beginXRaySegment(this.serviceName,
            message,
            incomingHeader,
            annotationMap,
            Optional.empty());

        // The context is stored back on the thread so that later code on this thread can read the
        // trace id. Without a context, the trace id is not recorded anywhere.
        RequestContext requestContext = RequestContextThreadLocal.get();
        if (requestContext != null) {
            requestContext.withTraceId(segment.getTraceId().toString());
            RequestContextThreadLocal.set(requestContext);
        }
    }

    public void endXRaySegmentIfRequired() {
        if (this.tracingEnabled) {
            // This ends the current segment whenever tracing is enabled. It does not check whether
            // begin actually started one.
            idmXRay.endSegment();
        }
    }

    @Override
    protected Map<String, Object> parseXRayRequestAttributes(Message source) {
        Map<String, Object> requestAttributes = new HashMap<>(1);
        // The topic name is used as the request url because a message has no HTTP url.
        requestAttributes.put("url", topicName);
        return requestAttributes;
    }

    @Override
    protected void populateAnnotations(Message source, Map<String, Object> annotationMap) {
        annotationMap.put(TOPIC_NAME, this.topicName);
        annotationMap.put("UseCase", this.serviceName);
    }

    @Override
    protected Optional<TraceHeader> parseIncomingHeader(Message message) {
        Map<String, String> messageAttributes = message.getAttributes();
        // A missing attribute map or a blank "_T" value gives an empty Optional, so the segment is
        // not joined to an upstream trace.
        if (messageAttributes == null || StringUtils.isBlank(messageAttributes.get("_T"))) {
            log.trace("Trace header is not available in message attributes");
            return Optional.empty();
        }
        log.info("[parseIncomingHeader] Carried over trace header is {}.", messageAttributes.get("_T"));
        return Optional.of(TraceHeader.fromString(messageAttributes.get("_T")));
    }

    @Override
    protected TraceHeader.SampleDecision makeSampleDecision(Message source) {

        // Only the service name and topic name feed the sampling request, so the message's content
        // never affects the decision.
        SamplingRequest samplingRequest = new SamplingRequest(this.serviceName, null, this.topicName, null, null);
        if (this.getXRayRecorder().getSamplingStrategy().shouldTrace(samplingRequest).isSampled()) {
            log.trace("Sampling strategy decided SAMPLED for topic name {} of {}.", this.topicName, this.serviceName);
            return TraceHeader.SampleDecision.SAMPLED;
        } else {
            log.trace("Sampling strategy decided NOT_SAMPLED for topic name {} of {}.", this.topicName, this.serviceName);
            return TraceHeader.SampleDecision.NOT_SAMPLED;
        }
    }


}
