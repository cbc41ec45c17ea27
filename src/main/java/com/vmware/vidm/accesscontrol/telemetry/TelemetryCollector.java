package com.vmware.vidm.accesscontrol.telemetry;

/**
 * Counts accumulate between calls to getAndResetTelemetryStats, which returns them and starts
 * every counter again from zero.
 */
public interface TelemetryCollector {
    /**
     * Increment the telemetry counter when user logs in successfully.
     */
    int incrementTotalCountOfLogin();

    /**
     * Increment the telemetry counter when test login attempts.
     */
    int incrementTotalCountOfTestLoginAttempts();

    /**
     * Increment the telemetry counter when test login attempts succeeded.
     */
    int incrementTotalCountOfSuccessfulTestLogins();

    /**
     * Increment the telemetry counter when a client is successfully created.
     */
    int incrementTotalCreatedClients();

    /**
    * Increment telemetry counter when client secrets are rotated.
    */
    int incrementTotalRotatedClientSecrets();

    /**
     * Increment telemetry counter for IDP token exchanges.
     */
    int incrementTotalIdpTokenExchanges();

    /**
     * Increment telemetry counter for standalone UI logins.
     */
    int incrementTotalStandaloneUiLogins();

    /**
     * Increment telemetry counter when emergency access token is created successfully.
     */
    int incrementTotalEmergencyAccessTokens();

    /**
     * Get the current telemetry statistics and reset all counters.
     *
     * @return The current collected telemetry statistics.
     */
    TelemetryStats getAndResetTelemetryStats();
}
