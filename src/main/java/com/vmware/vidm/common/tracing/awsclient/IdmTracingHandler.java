/*
 * Wraps the X-Ray AWS SDK request handler so that its tracing hooks run only while IdmXRay reports
 * a sampled segment.
 */
package com.vmware.vidm.common.tracing.awsclient;

import com.amazonaws.AmazonWebServiceRequest;
import com.amazonaws.Request;
import com.amazonaws.xray.handlers.TracingHandler;
import com.google.common.annotations.VisibleForTesting;
import com.vmware.vidm.common.tracing.IdmXRay;

public class IdmTracingHandler extends TracingHandler {

    @VisibleForTesting
    IdmXRay idmXRay = IdmXRay.getInstance();

    @Override
    public void beforeRequest(Request<?> request) {
        // Only trace when a sampled segment is present
        if (idmXRay.hasSampledSegment()) {
            super.beforeRequest(request);
        }
    }

    @Override
    public AmazonWebServiceRequest beforeExecution(AmazonWebServiceRequest request) {
        // Only trace when a sampled segment is present
        if (idmXRay.hasSampledSegment()) {
            return super.beforeExecution(request);
        }
        // Returning the request unchanged lets the SDK call go ahead with no X-Ray work from this
        // handler.
        return request;
    }
}
