/*
 * Turns an HTTP request and response, given as HttpRequestTO and HttpResponseTO, into an X-Ray
 * segment through the recorder of IdmXRayInstrumentor. preProcess opens the segment and returns
 * the trace header string for the response. postProcess later records status, length and redirect
 * data on the current segment and ends it, so the two calls must be paired where getXRayRecorder()
 * still sees that segment. The overridden hooks supply the parent with the sampling decision, the
 * incoming header, the request attributes and a Url annotation.
 */
package com.vmware.vidm.common.tracing.http;

import com.amazonaws.xray.entities.Segment;
import com.amazonaws.xray.entities.TraceHeader;
import com.amazonaws.xray.entities.TraceID;
import com.amazonaws.xray.strategy.sampling.SamplingRequest;
import com.google.common.annotations.VisibleForTesting;
import com.vmware.vidm.common.tracing.IdmXRayInstrumentor;

import java.util.HashMap;
import java.util.Map;
import java.util.Optional;

import org.apache.commons.lang3.tuple.Pair;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class IdmXRayHttpInstrumentor extends IdmXRayInstrumentor<HttpRequestTO> {
	private static final Logger logger = LoggerFactory.getLogger(IdmXRayHttpInstrumentor.class);
	static final String X_FORWARDED_FOR = "X-FORWARDED-FOR";
	static final int STATUS_TOO_MANY_REQUESTS = 429;
	static final String BLANK_TRACE_HEADER = "";

	static final String XRAY_FIELD_RESPONSE = "response";
	static final String XRAY_FIELD_STATUS = "status";
	static final String XRAY_FIELD_CLIENT_IP = "client_ip";
	static final String XRAY_FIELD_METHOD = "method";
	static final String XRAY_FIELD_USER_AGENT = "user_agent";
	static final String XRAY_FIELD_XFF = "x_forward_for";
	static final String XRAY_FIELD_CONTENT_LENGTH = "content_length";
	static final String XRAY_FIELD_REDIRECT_LOCATION = "redirect_location";

	private String segmentName;

	/**
	 * Decides where an incoming trace id is read from; the one-argument constructor uses
	 * HeaderQueryParamTraceIdStrategy.
	 */
	private XRayTraceIdStrategy xRayTraceIdStrategy;

	public IdmXRayHttpInstrumentor(String fixedSegmentName) {
		this(fixedSegmentName, new HeaderQueryParamTraceIdStrategy());
	}

	public IdmXRayHttpInstrumentor(String fixedSegmentName, XRayTraceIdStrategy xRayTraceIdStrategy) {
		this.segmentName = fixedSegmentName;
		this.xRayTraceIdStrategy = xRayTraceIdStrategy;
	}

	public String preProcess(HttpRequestTO request, HttpResponseTO response, Map<String, Object> annotationMap, Map<String, Map<String, Object>> metadataMap) {
		// With no request, a dummy segment is started on a fresh TraceID, and the returned header
		// carries that id.
		if (request == null) {
			logger.warn("Null value for incoming HttpServletRequest. Beginning DummySegment.");
			TraceID traceId = TraceID.create();
			getXRayRecorder().beginDummySegment(traceId);
			return new TraceHeader(traceId).toString();
		}
		// When the recorder already has a current segment, it is left as is: nothing new is begun
		// and BLANK_TRACE_HEADER is returned.
		if (getXRayRecorder().getCurrentSegmentOptional().isPresent()) {
			if (logger.isDebugEnabled()) {
				logger.info("Segment exists, TraceId:  " + getXRayRecorder().getCurrentSegment().getTraceId()
						+ ", continue segment.");
				logger.info("Is current segment sampled? " + getXRayRecorder().getCurrentSegment().isSampled());
			}
			return BLANK_TRACE_HEADER;
		}

		Optional<TraceHeader> incomingHeader = parseIncomingHeader(request);
		Segment segment =
				beginXRaySegment(segmentName, request, incomingHeader, annotationMap, Optional.ofNullable(metadataMap));
		// The segment is begun before this check, so a null response still leaves a segment for
		// postProcess to end; only the response header is skipped.
		if (null == response) {
			return BLANK_TRACE_HEADER;
		}

		// generate new Response Header
		TraceHeader responseHeader = null;
		if (incomingHeader.isPresent()) {
			// correct header received,
			responseHeader = new TraceHeader(segment.getTraceId());
			// only copy sample decision if it was requested
			if (TraceHeader.SampleDecision.REQUESTED == incomingHeader.get().getSampled()) {
				// If the incoming header asked for a decision, the response gets SAMPLED or
				// NOT_SAMPLED from the new segment. An incoming SAMPLED or NOT_SAMPLED is not
				// echoed, and the response header carries only the trace id.
				responseHeader.setSampled(
						segment.isSampled() ? TraceHeader.SampleDecision.SAMPLED : TraceHeader.SampleDecision.NOT_SAMPLED);
			}

		} else {
			responseHeader = new TraceHeader(segment.getTraceId());

		}
		return responseHeader.toString();
	}

	public void postProcess(HttpResponseTO response) {
		// Does nothing when no segment is current. With a segment, a null response still ends it,
		// just without response fields.
		getXRayRecorder().getCurrentSegmentOptional().ifPresent(segment -> {
			if(response != null) {
				segment.putHttp(XRAY_FIELD_RESPONSE, buildXRayResponseJson(segment, response));
			}
			getXRayRecorder().endSegment();
		});
	}

	public String getServiceName() {
		return segmentName;
	}

	public void addExceptionToSegment(Throwable e) {
		getXRayRecorder().getCurrentSegmentOptional().ifPresent(segment -> segment.addException(e));
	}

	private Optional<String> getHost(HttpRequestTO request){
		return request.getHeader("Host");
	}

	private Optional<String> getClientIp(HttpRequestTO request){
		return Optional.ofNullable(request.getRemoteAddress());
	}

	private Optional<String> getXForwardedFor(HttpRequestTO request){
		Optional<String> forwarded = request.getHeader(X_FORWARDED_FOR);
		if (forwarded.isPresent()) {
			// Keeps only the first comma-separated entry, trimmed, so "c1, p1" yields "c1".
			return Optional.of(forwarded.get().split(",", -1)[0].trim());
		}else{
			return Optional.empty();
		}
	}

	private Optional<String> getUserAgent(HttpRequestTO request){
		return request.getHeader("User-Agent");
	}

	private Optional<Integer> getContentLength(HttpResponseTO response){
		Optional<String> contentLengthString = response.getHeader("Content-Length");
		if (contentLengthString.isPresent()) {
			// A value that cannot be parsed, or that falls outside the int range, is logged at
			// debug and treated as absent.
			try {
				return Optional.of(Integer.parseInt(contentLengthString.get()));
			} catch (NumberFormatException nfe) {
				debug("Unable to parse Content-Length header from HttpServletResponse.", nfe);
			}
		}
		return Optional.empty();
	}

	@Override
	protected TraceHeader.SampleDecision makeSampleDecision(HttpRequestTO httpServletRequest) {
		// Builds the sampling request from the Host header, the request path and the method,
		// leaving the other two arguments null, then maps the strategy's answer onto SAMPLED or
		// NOT_SAMPLED.
		SamplingRequest samplingRequest =
				new SamplingRequest(getHost(httpServletRequest).orElse(null), null, httpServletRequest.getRequestPath(),
						httpServletRequest.getMethod(), null);
		if (getXRayRecorder().getSamplingStrategy().shouldTrace(samplingRequest).isSampled()) {
			debug("Sampling strategy decided SAMPLED.");
			return TraceHeader.SampleDecision.SAMPLED;
		} else {
			debug("Sampling strategy decided NOT_SAMPLED.");
			return TraceHeader.SampleDecision.NOT_SAMPLED;
		}
	}

	private Pair<Segment, String> buildSegmentAndXRayHeaderPair(Segment segment, String xRayHeader) {
		return Pair.of(segment, xRayHeader);
	}

	private void debug(String msg, Object... parameters) {
		if (logger.isDebugEnabled()) {
			logger.debug(msg, parameters);
		}
	}

	@VisibleForTesting @Override
	protected Map<String, Object> parseXRayRequestAttributes(HttpRequestTO request) {
		Map<String, Object> requestAttributes = new HashMap<>();
		requestAttributes.put("url", request.getRequestURL());
		requestAttributes.put(XRAY_FIELD_METHOD, request.getMethod());
		Optional<String> userAgent = getUserAgent(request);
		if (userAgent.isPresent()) {
			requestAttributes.put(XRAY_FIELD_USER_AGENT, userAgent.get());
		}
		Optional<String> xForwardedFor = getXForwardedFor(request);
		// A forwarded address takes precedence over the remote address, and x_forward_for is set
		// to true to show that client_ip came from the header.
		if (xForwardedFor.isPresent()) {
			requestAttributes.put(XRAY_FIELD_CLIENT_IP, xForwardedFor.get());
			requestAttributes.put(XRAY_FIELD_XFF, true);
		} else {
			Optional<String> clientIp = getClientIp(request);
			if(clientIp.isPresent()) {
				requestAttributes.put(XRAY_FIELD_CLIENT_IP, clientIp.get());
			}
		}
		return requestAttributes;
	}

	@Override
	protected void populateAnnotations(HttpRequestTO source, Map<String, Object> annotationMap) {
		// Annotates with the path rather than the full URL, which is recorded in the request
		// attributes instead.
		annotationMap.put("Url", source.getRequestPath());
	}

	@Override protected Optional<TraceHeader> parseIncomingHeader(HttpRequestTO source) {
		return xRayTraceIdStrategy.getTraceHeader(source);
	}

	@VisibleForTesting Map<String, Object> buildXRayResponseJson(Segment segment, HttpResponseTO response) {
		Map<String, Object> responseAttributes = new HashMap<>();
		int responseCode = response.getStatus();
		// Integer division groups the status codes: 404 gives 4 and marks error, and 429 also
		// marks throttle. 503 gives 5 and marks fault, while 200, 302 or an unset 0 set no flag.
		switch (responseCode / 100) {
			case 4:
				// Client Error
				segment.setError(true);
				if (responseCode == STATUS_TOO_MANY_REQUESTS) {
					// special case for throttling
					segment.setThrottle(true);
				}
				break;
			case 5:
				// Server Error
				segment.setFault(true);
				break;
			default:
				// nothing to do if not 4xx or 5xx
		}
		responseAttributes.put(XRAY_FIELD_STATUS, responseCode);
		Optional<Integer> contentLength = getContentLength(response);
		if (contentLength.isPresent()) {
			responseAttributes.put(XRAY_FIELD_CONTENT_LENGTH, contentLength.get());
		}

		// Only 302 records the Location header; other redirect codes such as 301 or 307 do not.
		if (responseCode == 302) {
			// record redirection
			// set the redirect location to a separate attribute on JSON
			response.getHeader("Location").ifPresent(redirectLocation ->
					responseAttributes.put(XRAY_FIELD_REDIRECT_LOCATION, redirectLocation));
		}
		return responseAttributes;
	}

}
