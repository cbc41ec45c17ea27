/*
 * Wraps another TelemetryService. Consent comes from the shared CeipConsentConfiguration on every
 * call, so a runtime change to that flag takes effect at the next check. Sending is passed
 * straight to the delegate.
 */
package com.vmware.vidm.accesscontrol.telemetry;

import com.vmware.vidm.telemetry.BaseTelemetryData;
import com.vmware.vidm.telemetry.TelemetryService;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * TelemetryService that reads CEIP consent from CeipConsentConfiguration
 * and delegates sending to another TelemetryService.
 */
public class RefreshableTelemetryService implements TelemetryService {

    private static final Logger LOGGER = LoggerFactory.getLogger(RefreshableTelemetryService.class);

    private final TelemetryService delegate;
    private final CeipConsentConfiguration ceipConfig;

    public RefreshableTelemetryService(TelemetryService delegate, CeipConsentConfiguration ceipConfig) {
        this.delegate = delegate;
        this.ceipConfig = ceipConfig;
        LOGGER.info("✅ RefreshableTelemetryService initialized with dynamic CEIP consent");
    }

    /**
     * Reads the atomic flag on each call instead of caching it. The result is the value
     * setCeipConsent last stored, or the ceip.consent property value after startup.
     */
    @Override
    public boolean checkUserConsent() {
        // Check CEIP consent from dynamic config
        boolean consent = ceipConfig.isCeipConsent();
        LOGGER.debug("CEIP consent check (from dynamic config): {}", consent);
        return consent;  // Return actual consent status from config
    }

    @Override
    public <T extends BaseTelemetryData> void send(final T data) {
        LOGGER.info("Sending telemetry data via RefreshableTelemetryService to destination {}", 
                data != null ? data.getDestination() : "null");
        // send does not check consent itself. It logs the destination, or "null" for a null
        // payload, and forwards the data unchanged, including null, to the delegate.
        delegate.send(data);
    }

}
