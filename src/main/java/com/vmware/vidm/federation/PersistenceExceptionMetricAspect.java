/*
 * Wraps every public datastore method that returns a CompletableFuture. It logs the start and the
 * completion at debug level and publishes a persistence-exception metric when the future fails
 * with a PersistenceException. The completion callback runs on the injected dbOperationsExecutor.
 */
package com.vmware.vidm.federation;

import com.vmware.vidm.common.async.ContextPassingExecutor;
import com.vmware.vidm.common.exception.util.ExceptionUtils;
import com.vmware.vidm.common.persistence.exceptions.PersistenceException;
import com.vmware.vidm.federation.utils.MetricsPublisherUtil;

import java.util.concurrent.CompletableFuture;

import org.aspectj.lang.ProceedingJoinPoint;
import org.aspectj.lang.annotation.Around;
import org.aspectj.lang.annotation.Aspect;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.beans.factory.annotation.Qualifier;
import org.springframework.context.annotation.Configuration;
import org.springframework.context.annotation.EnableAspectJAutoProxy;

@Aspect
@EnableAspectJAutoProxy
@Configuration
public class PersistenceExceptionMetricAspect {
	private Logger logger = LoggerFactory.getLogger(PersistenceExceptionMetricAspect.class);

	private final MetricsPublisherUtil metricsPublisherUtil;

    private ContextPassingExecutor executor;

    @Autowired
    public PersistenceExceptionMetricAspect(MetricsPublisherUtil metricsPublisherUtil,
                                            @Qualifier("dbOperationsExecutor")ContextPassingExecutor executor) {
        this.metricsPublisherUtil = metricsPublisherUtil;
        this.executor = executor;
    }


    /**
     * within(...datastore.*) matches only types directly in that package, not in subpackages, and
     * execution limits it to public methods declared to return CompletableFuture.
     */
    @Around("within(com.vmware.vidm.federation.datastore.*) && execution(public java.util.concurrent.CompletableFuture *.*(..))")
    public Object around(ProceedingJoinPoint proceedingJoinPoint) throws Throwable {
        logDebug(true, proceedingJoinPoint);

        // If the target throws before returning a future, the exception propagates from here and
        // neither the metric nor the completion log runs.
        CompletableFuture result = (CompletableFuture) proceedingJoinPoint.proceed();
        // whenCompleteAsync returns a new future that completes with the same value or failure
        // only after this callback finishes, so callers see the result after the metric is
        // published.
        return result.whenCompleteAsync((output, throwable) -> {
            if (throwable != null) {
            	Throwable exception  = ExceptionUtils.cleanseTop((Throwable) throwable);
                if (exception instanceof PersistenceException)
                    metricsPublisherUtil.publishPersistenceExceptionMetric();
            }
            logDebug(false, proceedingJoinPoint);
        },executor);
    }

    /**
     * The isDebugEnabled guard skips building the signature names when debug logging is off.
     */
    private void logDebug(boolean startMessage, ProceedingJoinPoint proceedingJoinPoint) {
        if(logger.isDebugEnabled()){
            logger.debug("{} service method {}, {}", startMessage ? "Calling" : "Completed",
                    proceedingJoinPoint.getSignature().getName(),
                    proceedingJoinPoint.getSignature().getDeclaringType().getSimpleName());
        }
    }

}
