/*
 * Reads per-API response-time publish thresholds from configuration and exposes them as one map
 * bean keyed by API use case. The bean is registered under a fixed name so other beans can inject
 * it by qualifier, and each of the six use cases gets exactly one entry.
 */
package com.vmware.vidm.token.config;

import com.vmware.vidm.token.utils.ResponseTimeMonitored.ApiUseCase;

import java.util.EnumMap;
import java.util.Map;

import org.springframework.beans.factory.annotation.Value;
import org.springframework.context.annotation.Bean;
import org.springframework.context.annotation.Configuration;

@Configuration("customMetricPublishThresholdConfigToken")
public class CustomMetricPublishThresholdConfig {
    public static final String API_USE_CASE_THRESHOLD_MAP = "apiUseCaseThresholdMapToken";
    /**
     * Each threshold falls back to the value after the colon when the property is absent, e.g. 500
     * for adding a token and 1000 for generating a one-time token.
     */
    @Value("${token.addToken.responseTime.publish.threshold:500}")
    private Long addTokenResponseTimePublishThreshold;
    @Value("${token.generateOTA.responseTime.publish.threshold:1000}")
    private Long generateOtaResponseTimePublishThreshold;
    @Value("${token.redeemToken.responseTime.publish.threshold:500}")
    private Long redeemTokenResponseTimePublishThreshold;
    @Value("${token.getTokenState.responseTime.publish.threshold:100}")
    private Long getTokenStateResponseTimePublishThreshold;
    @Value("${token.getTokenInfo.responseTime.publish.threshold:200}")
    private Long getTokenInfoResponseTimePublishThreshold;
    @Value("${token.validationOrRevocationCheck.responseTime.publish.threshold:200}")
    private Long validationOrRevocationCheckResponseTimePublishThreshold;

    @Bean(name = API_USE_CASE_THRESHOLD_MAP)
    public Map<ApiUseCase, Long> getApiUseCaseThresholdMap() {
        // EnumMap keeps entries in enum declaration order and rejects null keys; a use case that
        // is not put here has no entry, so a lookup for it returns null.
        Map<ApiUseCase, Long> apiUseCaseThresholdMap = new EnumMap<>(ApiUseCase.class);
        apiUseCaseThresholdMap.put(ApiUseCase.ADD_TOKEN, addTokenResponseTimePublishThreshold);
        apiUseCaseThresholdMap.put(ApiUseCase.GENERATE_ONE_TIME_TOKEN, generateOtaResponseTimePublishThreshold);
        apiUseCaseThresholdMap.put(ApiUseCase.REDEEM_TOKEN, redeemTokenResponseTimePublishThreshold);
        apiUseCaseThresholdMap.put(ApiUseCase.GET_TOKEN_INFO, getTokenInfoResponseTimePublishThreshold);
        apiUseCaseThresholdMap.put(ApiUseCase.GET_TOKEN_STATE, getTokenStateResponseTimePublishThreshold);
        apiUseCaseThresholdMap.put(ApiUseCase.VALIDATION_OR_REVOCATION_CHECK, validationOrRevocationCheckResponseTimePublishThreshold);
        return apiUseCaseThresholdMap;
    }
}
