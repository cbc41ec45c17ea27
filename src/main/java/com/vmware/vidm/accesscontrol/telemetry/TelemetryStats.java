/*
 * Immutable holder of eight int counters describing ACS activity.
 * TelemetryReporterImpl.buildTelemetryData obtains one instance per report and copies each
 * getter's value into the matching TelemetryData field, so all counters in a record come from the
 * same snapshot.
 */
package com.vmware.vidm.accesscontrol.telemetry;

public class TelemetryStats {
    /**
     * Every field is final and assigned only in the constructor, so an instance's values never
     * change after it is built.
     */
    final private int loginCount;
    final private int testLoginAttemptCount;
    final private int testLoginSuccessCount;
    final private int createdClientsCount;
    final private int rotatedClientSecretsCount;
    final private int idpTokenExchangeCount;
    final private int standaloneUiLoginCount;
    final private int emergencyAccessTokensCount;

    public int getLoginCount() {
        return loginCount;
    }
    public int getTestLoginAttemptCount() {
        return testLoginAttemptCount;
    }
    public int getTestLoginSuccessCount() {
        return testLoginSuccessCount;
    }
    public int getCreatedClientsCount() {
        return createdClientsCount;
    }
    public int getRotatedClientSecretsCount() {
        return rotatedClientSecretsCount;
    }

    public int getIdpTokenExchangeCount() {
        return idpTokenExchangeCount;
    }

    public int getStandaloneUiLoginCount() {
        return standaloneUiLoginCount;
    }

    public int getEmergencyAccessTokensCount() {return emergencyAccessTokensCount; }

    /**
     * All eight parameters are positional ints, so a swapped pair still compiles; callers must
     * follow this order, for example the sixth argument becomes idpTokenExchangeCount and the
     * seventh standaloneUiLoginCount.
     */
    public TelemetryStats(final int loginCount,
                          final int testLoginAttemptCount,
                          final int testLoginSuccessCount,
                          final int createdClientsCount,
                          final int rotatedClientSecretsCount,
                          final int idpTokenExchangeCount,
                          final int standaloneUiLoginCount,
                          final int emergencyAccessTokensCount) {
        this.loginCount = loginCount;
        this.testLoginAttemptCount = testLoginAttemptCount;
        this.testLoginSuccessCount = testLoginSuccessCount;
        this.createdClientsCount = createdClientsCount;
        this.rotatedClientSecretsCount = rotatedClientSecretsCount;
        this.idpTokenExchangeCount = idpTokenExchangeCount;
        this.standaloneUiLoginCount = standaloneUiLoginCount;
        this.emergencyAccessTokensCount = emergencyAccessTokensCount;
    }
}
