package com.vmware.vidm.telemetry;

/**
 * Delivery is left to implementations. send accepts any BaseTelemetryData subtype, and consent is
 * a separate call that send's contract does not mention.
 */
public interface TelemetryService {
    /**
     * Sends telemetry data of type T to the telemetry service
     * @param data telemetry data to be sent
     * @param <T> telemetry data type
     */
    <T extends BaseTelemetryData> void send(T data);
    /**
     * Checks if the user has consented to send telemetry data
     * @return true if the user has consented, false otherwise
     */
    boolean checkUserConsent();
}
