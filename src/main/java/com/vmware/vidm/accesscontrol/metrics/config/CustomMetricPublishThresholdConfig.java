/*
 * Builds the per-use-case response time thresholds in milliseconds, read from properties with
 * defaults of 500 for AUTHORIZE, 2000 for TOKEN and 1000 for TOKEN_PASSWORD, and exposes them as a
 * named bean for the aspect.
 */
package com.vmware.vidm.accesscontrol.metrics.config;

import com.vmware.vidm.accesscontrol.metrics.ApiUseCase;

import java.util.EnumMap;
import java.util.Map;

import org.springframework.beans.factory.annotation.Value;
import org.springframework.context.annotation.Bean;
import org.springframework.context.annotation.Configuration;

@Configuration
public class CustomMetricPublishThresholdConfig {

    /**
     * The aspect injects the map by this bean name.
     */
    public static final String API_USE_CASE_THRESHOLD_MAP = "apiUseCaseThresholdMap";

    @Value("${accesscontrol.responseTime.authorize.threshold:500}")
    private Long authorizeThreshold;

    @Value("${accesscontrol.responseTime.token.threshold:2000}")
    private Long tokenThreshold;

    @Value("${accesscontrol.responseTime.token_password.threshold:1000}")
    private Long tokenPasswordThreshold;

    @Bean(name = API_USE_CASE_THRESHOLD_MAP)
    public Map<ApiUseCase, Long> getApiUseCaseThresholdMap() {
        // Each of the three use cases gets an entry, so the aspect's lookup finds a threshold for
        // every one of them.
        Map<ApiUseCase, Long> apiUseCaseThresholdMap = new EnumMap<>(ApiUseCase.class);
        apiUseCaseThresholdMap.put(ApiUseCase.AUTHORIZE, authorizeThreshold);
        apiUseCaseThresholdMap.put(ApiUseCase.TOKEN, tokenThreshold);
        apiUseCaseThresholdMap.put(ApiUseCase.TOKEN_PASSWORD, tokenPasswordThreshold);

        return apiUseCaseThresholdMap;
    }

}
