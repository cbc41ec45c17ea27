package com.vmware.vidm.telemetry;

/**
 * Discards every payload passed to send and always reports that the user has not consented.
 */
public class NoOpTelemetryService implements TelemetryService {
    @Override
    public <T extends BaseTelemetryData> void send(T data) {
    }

    @Override
    public boolean checkUserConsent() {
        return false;
    }
}
