package com.vmware.vidm.accesscontrol.telemetry;

import jakarta.annotation.PostConstruct;

import java.util.concurrent.atomic.AtomicBoolean;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.beans.factory.annotation.Value;
import org.springframework.stereotype.Component;

/**
 * Spring component holding the CEIP consent configuration state.
 * Initializes from properties on startup; the value can be changed at runtime.
 */
@Component
public class CeipConsentConfiguration {

    private static final Logger LOGGER = LoggerFactory.getLogger(CeipConsentConfiguration.class);

    /**
     * Consent defaults to false when the property is absent.
     */
    @Value("${ceip.consent:false}")
    private boolean ceipConsentInitial;
    
    @Value("${broker.executing.env:EMBEDDED}")
    private String brokerEnv;

    /**
     * Holds false until init copies the property. AtomicBoolean makes runtime changes from
     * setCeipConsent visible to other threads.
     */
    private final AtomicBoolean ceipConsent = new AtomicBoolean(false);

    @PostConstruct
    public void init() {
        // Initialize from property on startup
        ceipConsent.set(ceipConsentInitial);
        LOGGER.info("✅ CEIP Consent Configuration initialized: ceipConsent={}, brokerEnv={}", 
            ceipConsentInitial, brokerEnv);
    }

    public boolean isCeipConsent() {
        return ceipConsent.get();
    }

    public void setCeipConsent(boolean newValue) {
        ceipConsent.set(newValue);
    }
}
