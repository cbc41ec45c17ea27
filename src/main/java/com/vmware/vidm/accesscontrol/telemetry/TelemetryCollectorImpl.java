/*
 * Keeps eight in-memory counters, one per tracked event, which any thread can bump through atomic
 * increments. getAndResetTelemetryStats drains the totals collected since the last reset into a
 * TelemetryStats snapshot and zeroes them. Counts exist only in this bean, so they start at zero
 * whenever it is created.
 */
package com.vmware.vidm.accesscontrol.telemetry;

import java.util.concurrent.atomic.AtomicInteger;

import org.springframework.stereotype.Service;

/**
 * In memory statistics collector implementation.
 */
@Service("telemetryCollectorImplAcs")
public class TelemetryCollectorImpl implements TelemetryCollector {

    /**
     * AtomicInteger keeps concurrent increments from being lost. A counter that reaches
     * Integer.MAX_VALUE without a reset wraps to a negative value on its next increment.
     */
    private final AtomicInteger loginCount = new AtomicInteger(0);
    private final AtomicInteger testLoginAttemptCount = new AtomicInteger(0);
    private final AtomicInteger testLoginSuccessCount = new AtomicInteger(0);
    private final AtomicInteger createdClientsCount = new AtomicInteger(0);
    private final AtomicInteger rotatedClientSecretsCount = new AtomicInteger(0);
    private final AtomicInteger idpTokenExchangeCount = new AtomicInteger(0);
    private final AtomicInteger standaloneUiLoginCount = new AtomicInteger(0);
    private final AtomicInteger emergencyAccessTokensCount = new AtomicInteger(0);

    /**
     * Each increment method returns the new total; for example, the first login after a reset
     * returns 1.
     */
    @Override
    public int incrementTotalCountOfLogin() {
        return loginCount.incrementAndGet();
    }

    @Override
    public int incrementTotalCountOfTestLoginAttempts() {
        return testLoginAttemptCount.incrementAndGet();
    }

    @Override
    public int incrementTotalCountOfSuccessfulTestLogins() {
        return testLoginSuccessCount.incrementAndGet();
    }

    @Override
    public int incrementTotalCreatedClients() {
        return createdClientsCount.incrementAndGet();
    }

    @Override
    public int incrementTotalRotatedClientSecrets() {
        return rotatedClientSecretsCount.incrementAndGet();
    }

    @Override
    public int incrementTotalIdpTokenExchanges() {
        return idpTokenExchangeCount.incrementAndGet();
    }

    @Override
    public int incrementTotalStandaloneUiLogins() {
        return standaloneUiLoginCount.incrementAndGet();
    }

    @Override
    public int incrementTotalEmergencyAccessTokens() {
        return emergencyAccessTokensCount.incrementAndGet();
    }

    @Override
    public TelemetryStats getAndResetTelemetryStats() {
        // Each counter is read and zeroed atomically on its own, but not as a group. An increment
        // made during the snapshot lands either in this snapshot or in the next, and is never
        // lost. Arguments are evaluated left to right and must stay in the order of the
        // TelemetryStats constructor parameters.
        return new TelemetryStats(
            this.loginCount.getAndSet(0),
            this.testLoginAttemptCount.getAndSet(0),
            this.testLoginSuccessCount.getAndSet(0),
            this.createdClientsCount.getAndSet(0),
            this.rotatedClientSecretsCount.getAndSet(0),
            this.idpTokenExchangeCount.getAndSet(0),
            this.standaloneUiLoginCount.getAndSet(0),
            this.emergencyAccessTokensCount.getAndSet(0)
        );
    }
}
