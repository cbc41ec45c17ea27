/*
 * Spring configuration that reads three threshold properties, each defaulting to 500 when unset,
 * and publishes them as one bean that maps each ApiUseCase to its threshold. The bean name is a
 * public constant, so consumers can inject this map by qualifier.
 */
package com.vmware.vidm.crypto.metrics.config;

import com.vmware.vidm.crypto.metrics.ApiUseCase;

import java.util.EnumMap;
import java.util.Map;

import org.springframework.beans.factory.annotation.Value;
import org.springframework.context.annotation.Bean;
import org.springframework.context.annotation.Configuration;

@Configuration("customMetricPublishThresholdConfigCrypto")
public class CustomMetricPublishThresholdConfig {
    public static final String API_USE_CASE_THRESHOLD_MAP = "apiUseCaseThresholdMapCrypto";

    @Value("${crypto.responseTime.sign.threshold:500}")
    private Long signThreshold;

    @Value("${crypto.responseTime.decrypt.threshold:500}")
    private Long decryptThreshold;

    @Value("${crypto.responseTime.getcert.threshold:500}")
    private Long getCertThreshold;

    @Bean(name = API_USE_CASE_THRESHOLD_MAP)
    public Map<ApiUseCase, Long> getApiUseCaseThresholdMap() {
        // EnumMap keeps entries in enum declaration order (SIGN, DECRYPT, GET_CERT); when no
        // properties are set, all three map to 500.
        Map<ApiUseCase, Long> apiUseCaseThresholdMap = new EnumMap<>(ApiUseCase.class);
        apiUseCaseThresholdMap.put(ApiUseCase.SIGN, this.signThreshold);
        apiUseCaseThresholdMap.put(ApiUseCase.DECRYPT, this.decryptThreshold);
        // Every ApiUseCase constant gets an entry here, so a lookup by any use case finds a
        // threshold.
        apiUseCaseThresholdMap.put(ApiUseCase.GET_CERT, this.getCertThreshold);
        return apiUseCaseThresholdMap;
    }
}
