/*
 * Times each method carrying the response-time annotation and, once its future completes normally,
 * publishes the elapsed time if it reaches the use case's threshold. The around advice records the
 * start time, lets the call proceed, requires a non-null CompletableFuture and chains a stage onto
 * it. That stage hands the measurement to the injected executor, so publishing runs off the
 * completing thread. Thresholds come from the shared map bean, keyed by use case name.
 */
package com.vmware.vidm.federation.resource.metrics.utils;

import com.vmware.vidm.auth.common.utils.ResponseTimeMonitored;
import com.vmware.vidm.common.async.ContextPassingExecutor;
import com.vmware.vidm.federation.resource.metrics.config.CustomMetricPublishThresholdConfig;
import com.vmware.vidm.federation.utils.MetricsPublisherUtil;

import java.lang.reflect.Method;
import java.util.Map;
import java.util.concurrent.CompletableFuture;

import org.aspectj.lang.ProceedingJoinPoint;
import org.aspectj.lang.annotation.Around;
import org.aspectj.lang.annotation.Aspect;
import org.aspectj.lang.reflect.MethodSignature;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.beans.factory.annotation.Qualifier;
import org.springframework.context.annotation.Configuration;
import org.springframework.context.annotation.EnableAspectJAutoProxy;

@Aspect
@EnableAspectJAutoProxy
@Configuration("responseTimeMetricsAspectFederation")
public class ResponseTimeMetricsAspect {
	private Logger logger = LoggerFactory.getLogger(ResponseTimeMetricsAspect.class);

	MetricsPublisherUtil metricsPublisherUtil;
	private ContextPassingExecutor executor;

	private Map<String, Long> apiUseCaseThresholdMap;

	@Autowired
	ResponseTimeMetricsAspect(MetricsPublisherUtil metricsPublisherUtil,
			@Qualifier(CustomMetricPublishThresholdConfig.API_USE_CASE_THRESHOLD_MAP) Map<String, Long> apiUsecaseThresholdMap,
			@Qualifier("businessOperationsExecutorFederation") ContextPassingExecutor executor) {
		this.metricsPublisherUtil = metricsPublisherUtil;
		this.executor = executor;
		this.apiUseCaseThresholdMap = apiUsecaseThresholdMap;
	}

	@Around("@annotation(com.vmware.vidm.auth.common.utils.ResponseTimeMonitored)")
	public Object around(ProceedingJoinPoint proceedingJoinPoint) throws Throwable {
		// Captured before proceed so the measured span covers the whole asynchronous call, not
		// just the time taken to build the future.
		final long startTime = System.currentTimeMillis();
		final Object result = proceedingJoinPoint.proceed();
		
		if(result == null) {
			throw new MetricException("API using this annotation is returning null");
		}
		
		if (!(result instanceof CompletableFuture)) {
			throw new MetricException("API using this annotation is not returning Completable Future");
		}

		// The returned future is a new stage yielding the same value; if the original completes
		// exceptionally this stage is skipped and no metric is published.
		return ((CompletableFuture<?>) result).thenApply(apiResult -> {
			this.publishResponseTimeMetrics(startTime, proceedingJoinPoint);
			return apiResult;
		});
	}

	private void publishResponseTimeMetrics(long startTime, ProceedingJoinPoint proceedingJoinPoint) {
		CompletableFuture.runAsync(() -> {
			// Elapsed time is taken when the task runs on the executor. For example, a login
			// started at 1000 and measured at 7200 gives 6200 ms, which meets the 5000 default and
			// is published, while 3000 ms would not be.
			long responseTime = System.currentTimeMillis() - startTime;
			
			final Method resourceMethod = ((MethodSignature) proceedingJoinPoint.getSignature()).getMethod();
			final ResponseTimeMonitored responseTimeMonitoredAnnotation = resourceMethod
					.getAnnotation(ResponseTimeMonitored.class);
			if (responseTimeMonitoredAnnotation != null) {
				final String apiUseCase = responseTimeMonitoredAnnotation.apiUseCase();
				if (responseTime >= apiUseCaseThresholdMap.get(apiUseCase)) {
					logger.debug("Publishing metrics for api use case: {}", apiUseCase);
					metricsPublisherUtil.publishResponseTimeMetric(apiUseCase, responseTime);
				}
			}
		}, executor);
	}

}
