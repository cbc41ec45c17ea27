/*
 * Publishes a Spring bean mapping each API use case name to a response-time threshold in
 * milliseconds. Values come from properties, defaulting to 5000 for login and 500 for app rule set
 * resolution, and the metrics aspect injects the map by its bean name.
 */
package com.vmware.vidm.federation.resource.metrics.config;

import java.util.HashMap;
import java.util.Map;

import org.springframework.beans.factory.annotation.Value;
import org.springframework.context.annotation.Bean;
import org.springframework.context.annotation.Configuration;

@Configuration("customMetricPublishThresholdConfigFederation")
public class CustomMetricPublishThresholdConfig {

	public static final String API_USE_CASE_THRESHOLD_MAP = "apiUseCaseThresholdMapFederation";

	@Value("${federation.metrics.responseTime.millis.login.threshold:5000}")
	private Long loginResponseTimePublishThreshold;

	@Value("${federation.metrics.responseTime.millis.appRuleSetResolution.threshold:500}")
	private Long appRuleSetResponseTimePublishThreshold;

	@Bean(name = API_USE_CASE_THRESHOLD_MAP)
	public Map<String, Long> getApiUseCaseThresholdMap() {
		// Keys must match the apiUseCase strings on annotated methods exactly, because the aspect
		// looks thresholds up by that string.
		Map<String, Long> apiUseCaseThresholdMap = new HashMap<>();
		apiUseCaseThresholdMap.put("login", loginResponseTimePublishThreshold);
		apiUseCaseThresholdMap.put("appRuleSetResolution", appRuleSetResponseTimePublishThreshold);
		return apiUseCaseThresholdMap;
	}

}
