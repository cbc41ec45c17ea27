/*
 * Traces public methods that return CompletableFuture and carry TraceSubsegment on the method or
 * its class. The subsegment stays open until the future completes rather than until the method
 * returns. With no sampled segment the method runs untouched. Otherwise doTrace opens and
 * decorates the subsegment, the method runs, and a handle stage records any failure and ends the
 * subsegment. Callers receive that handle stage, so they see the original value or failure only
 * after the subsegment has ended.
 */
package com.vmware.vidm.common.tracing.aop.vertx;

import com.vmware.vidm.common.exception.util.ExceptionUtils;
import com.vmware.vidm.common.tracing.IdmXRay;
import com.vmware.vidm.common.tracing.aop.AbstractXRayAspect;

import io.vertx.ext.web.RoutingContext;

import java.util.concurrent.CompletableFuture;
import java.util.concurrent.CompletionException;

import org.aspectj.lang.ProceedingJoinPoint;
import org.aspectj.lang.annotation.Around;
import org.aspectj.lang.annotation.Aspect;
import org.aspectj.lang.annotation.Pointcut;
import org.aspectj.lang.reflect.MethodSignature;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.context.annotation.Profile;

@Aspect
@Profile({"cloud", "xray"})
public class XRayVertxAspect extends AbstractXRayAspect {

    /**
     * Logger.
     */
    private static final Logger log = LoggerFactory.getLogger(XRayVertxAspect.class);

    /**
     * Pointers to all methods returning CompletableFutures
     */
    @Pointcut("execution(public java.util.concurrent.CompletableFuture *.*(..))")
    protected void methodsReturningCompletableFutures() {
        // Pointcut method
    }

    /**
     * Pointcut to all methods returning CompletableFuture and traced
     */
    @Pointcut("methodsReturningCompletableFutures() && (tracedClasses() || tracedMethods())")
    protected void tracedVertx() {
        // Pointcut method
    }

    /**
     * Generate a subsegment for methods with {@link TraceSubsegment} annotation.
     *
     * @param proceedingJoinPoint ProceedingJoinPoint for the method with trace annotation.
     * @return method return value.
     * @throws Throwable
     */
    @Around(value = "tracedVertx()")
    public Object processXRayTrace(ProceedingJoinPoint proceedingJoinPoint) throws Throwable {
        // Check if there is no sampled segment then just execute without instrumentation
        if(!IdmXRay.getInstance().hasSampledSegment()) {
            return proceedingJoinPoint.proceed();
        }

        log.debug("Capturing subsegment.");
        doTrace(proceedingJoinPoint);
        @SuppressWarnings("unchecked")
        CompletableFuture<Object> result;
        // The pointcut matches only methods declared to return CompletableFuture, which is why
        // this unchecked cast holds. A synchronous throw leaves no future to wait on, so the
        // exception is recorded and the subsegment ended before rethrowing.
        try {
            result = (CompletableFuture<Object>) proceedingJoinPoint.proceed();
        } catch (Throwable t) {
            IdmXRay.getInstance().addException(t);
            IdmXRay.getInstance().endSubsegment();
            throw t;
        }
        // The callback runs when the future completes, on the completing thread, or on this one if
        // the future is already done.
        return result.handle(( returnedObj, rootError) -> {
            // The failure is passed through ExceptionUtils.cleanseTop before it is recorded and
            // rethrown.
            Throwable exception = rootError != null ? ExceptionUtils.cleanseTop(rootError) : null;

            if (exception != null) {
                log.debug("Adding record exception to subsegment.");
                IdmXRay.getInstance().addException(exception);
            }
            log.debug("Ending subsegment.");
            IdmXRay.getInstance().endSubsegment();

            // Throwing inside handle makes the returned stage fail. A checked Throwable cannot
            // escape the lambda, so it is wrapped in CompletionException, while a RuntimeException
            // keeps its own type.
            if (exception != null) {
                if (exception instanceof RuntimeException) {
                    throw (RuntimeException) exception;
                } else {
                    throw new CompletionException(exception);
                }
            }

            // On success the original value passes through unchanged.
            return returnedObj;
        });
    }

    private Object getFailure(ProceedingJoinPoint proceedingJoinPoint) {
        MethodSignature signature = (MethodSignature) proceedingJoinPoint.getSignature();
        Object[] parameters = proceedingJoinPoint.getArgs();
        Class<?>[] types = signature.getMethod().getParameterTypes();
        int index = 0;
        for (Class<?> claxx: types){
            if (claxx == RoutingContext.class) {
                RoutingContext ctx = (RoutingContext) parameters[index];
                return ctx.failure();
            }
            index++;
        }
        return null;
    }
}
