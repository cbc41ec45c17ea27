package com.vmware.vidm.common.tracing.aop;

import com.amazonaws.xray.entities.Subsegment;
import com.vmware.vidm.common.tracing.IdmXRay;

import java.util.Optional;

import org.aspectj.lang.ProceedingJoinPoint;
import org.aspectj.lang.annotation.Around;
import org.aspectj.lang.annotation.Aspect;
import org.aspectj.lang.annotation.Pointcut;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.context.annotation.Profile;
import org.springframework.core.annotation.Order;

/**
 * An aspect that captures an AWS XRay subsegment for each method with trace annotation.
 *
 */
@Aspect
@Order(1)
@Profile({"cloud", "xray"})
public class XRayAspect extends AbstractXRayAspect {

    /**
     * Logger.
     */
    private static final Logger log = LoggerFactory.getLogger(XRayAspect.class);

    /**
     * Pointcut on classes and methods annotated with {@link TraceSubsegment}
     */
    @Pointcut("tracedClasses() || tracedMethods()")
    protected void traced() {
        // Pointcut method
    }

    /**
     * Generate a subsegment for methods with {@link TraceSubsegment} annotation.
     *
     * @param proceedingJoinPoint ProceedingJoinPoint for the method with trace annotation.
     * @return method return value.
     * @throws Throwable
     */
    @Around(value = "traced()")
    public Object processXRayTrace(ProceedingJoinPoint proceedingJoinPoint) throws Throwable {
        // Without a sampled segment no subsegment is begun, so the call runs untraced and nothing
        // needs ending.
        if(!IdmXRay.getInstance().hasSampledSegment()){
            return proceedingJoinPoint.proceed();
        }

        log.debug("Capturing subsegment.");
        // Opened before proceed so the call's duration falls inside the subsegment.
        doTrace(proceedingJoinPoint);

        try {
            return proceedingJoinPoint.proceed();
        } catch (Exception ex) {
            // Only Exceptions are attached to the subsegment and then rethrown unchanged. Errors
            // skip this block but still reach the finally.
            Optional<Subsegment> currentSegmentOpt = IdmXRay.getInstance().getCurrentSubsegmentOptional();
            currentSegmentOpt.ifPresent(segment -> segment.addException(ex));
            throw ex;
        } finally {
            log.debug("Ending subsegment");
            // Ends the subsegment on every path, whether the call returned or threw.
            IdmXRay.getInstance().endSubsegment();
        }
    }
}
