/*
 * Wraps methods marked ResponseTimeMonitored and times them from just before the call until the
 * returned CompletableFuture completes and a follow-up stage runs on the business operations
 * executor. That stage reads the API use case from the call's RoutingContext. It publishes the
 * elapsed milliseconds through ResponseTimeMetricsPublisher when they reach that use case's
 * threshold from the injected map. The wrapped method must return a non-null CompletableFuture and
 * take a RoutingContext argument.
 */
package com.vmware.vidm.accesscontrol.metrics;

import com.vmware.vidm.accesscontrol.exceptions.CannotApplyTimeMetricsAspectException;
import com.vmware.vidm.accesscontrol.metrics.config.CustomMetricPublishThresholdConfig;
import com.vmware.vidm.common.async.ContextPassingExecutor;

import io.vertx.ext.web.RoutingContext;

import java.lang.reflect.Method;
import java.util.Arrays;
import java.util.Map;
import java.util.Optional;
import java.util.concurrent.CompletableFuture;

import org.aspectj.lang.ProceedingJoinPoint;
import org.aspectj.lang.annotation.Around;
import org.aspectj.lang.annotation.Aspect;
import org.aspectj.lang.reflect.MethodSignature;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.beans.factory.annotation.Qualifier;
import org.springframework.context.annotation.EnableAspectJAutoProxy;
import org.springframework.stereotype.Component;

@Aspect()
@EnableAspectJAutoProxy
@Component
public class ResponseTimeMetricsAspect {

    private Logger logger = LoggerFactory.getLogger(ResponseTimeMetricsAspect.class);

    ResponseTimeMetricsPublisher responseTimeMetricsPublisher;
    private ContextPassingExecutor executor;
    /**
     * Thresholds in milliseconds per use case; every ApiUseCase needs an entry, because a missing
     * one fails when the value is unboxed for the comparison.
     */
    private Map<ApiUseCase, Long> apiUseCaseThresholdMap;

    /**
     * This aspect is used for measuring response times of API calls which are annotated by
     * {@link ResponseTimeMonitored}.
     * The annotated API must return a non-null CompletableFuture, otherwise
     * a CannotApplyTimeMetricsAspectException is thrown.
     */
    @Autowired
    ResponseTimeMetricsAspect(ResponseTimeMetricsPublisher responseTimeMetricsPublisher,
                              @Qualifier(value = CustomMetricPublishThresholdConfig.API_USE_CASE_THRESHOLD_MAP)
                                              Map<ApiUseCase, Long> apiUsecaseThresholdMap,
                              @Qualifier("businessOperationsExecutor") ContextPassingExecutor executor) {
        this.responseTimeMetricsPublisher = responseTimeMetricsPublisher;
        this.executor = executor;
        this.apiUseCaseThresholdMap = apiUsecaseThresholdMap;
    }
    @Around("@annotation(com.vmware.vidm.accesscontrol.metrics.ResponseTimeMonitored)")
    public Object around(ProceedingJoinPoint proceedingJoinPoint) throws Throwable {
        long startTime = System.currentTimeMillis();
        // If the method throws synchronously, the exception propagates and nothing is measured.
        Object result = proceedingJoinPoint.proceed();
        Method resourceMethod =
                ((MethodSignature) proceedingJoinPoint.getSignature()).getMethod();
        ResponseTimeMonitored responseTimeMonitoredAnnotation = resourceMethod.getAnnotation(ResponseTimeMonitored.class);
        if (responseTimeMonitoredAnnotation == null){
            logger.debug("No response time monitored annotation discovered");
            return result;
        }

        if(result == null) {
            logger.error("API using this annotation is returning null");
            throw new CannotApplyTimeMetricsAspectException("API using this annotation is returning null");
        }
        if(!(result instanceof CompletableFuture)) {
            logger.error("API using this annotation is not returning Completable Future");
            throw new CannotApplyTimeMetricsAspectException("API using this annotation is not returning Completable Future");
        }

        Object[] args = proceedingJoinPoint.getArgs();
        // The first RoutingContext argument is used, and the use case must be stored on it before
        // the future completes.
        Optional<Object> routingContextOptional = Arrays.stream(args)
                .filter(RoutingContext.class::isInstance)
                .findFirst();

        // If the original future fails, this stage is skipped and the failure passes through
        // unmeasured. With no RoutingContext argument, get throws inside the stage and the
        // returned future completes exceptionally.
        return ((CompletableFuture<?>)result).thenComposeAsync(apiResult -> publishResponseTimeMetrics(apiResult, startTime, (RoutingContext) routingContextOptional.get()), executor);
    }

    /**
     * The extra computation to publish metrics based on threshold {@see this#apiUseCaseThresholdMap}
     */
    private CompletableFuture<Object> publishResponseTimeMetrics(Object apiResult, long startTime, RoutingContext routingContext) {
        // Measured when this stage runs, so the time also includes any wait for the executor.
        long responseTime = System.currentTimeMillis() - startTime;
        ApiUseCase apiUseCase = routingContext.get(ResponseTimeMetricsPublisher.API_USE_CASE);

        // For TOKEN with the default 2000 ms threshold, a 1999 ms call is not published and a 2000
        // ms call is. A null use case skips publishing.
        if (apiUseCase != null && responseTime >= apiUseCaseThresholdMap.get(apiUseCase)) {
            logger.debug("Publishing metrics for api use case: {}, response time:{}", apiUseCase, responseTime);
            responseTimeMetricsPublisher.publishMetrics(apiUseCase.toString(), responseTime);
        }
        // The API's own result is passed through unchanged.
        return CompletableFuture.completedFuture(apiResult);
    }
}
