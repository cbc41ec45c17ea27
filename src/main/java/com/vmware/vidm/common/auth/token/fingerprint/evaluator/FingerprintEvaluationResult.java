package com.vmware.vidm.common.auth.token.fingerprint.evaluator;

/**
 * What one evaluator found for the current request: whether its part of the fingerprint holds, whether it
 * puts the check in monitoring mode, and the value it contributes to the fingerprint hash (may be empty).
 */
public class FingerprintEvaluationResult {

    private final Character evaluatorKey;
    private final boolean valid;
    private final boolean monitoring;
    private final String output;

    public FingerprintEvaluationResult(Character evaluatorKey, boolean valid, boolean monitoring, String output) {
        this.evaluatorKey = evaluatorKey;
        this.valid = valid;
        this.monitoring = monitoring;
        this.output = output;
    }

    public Character getEvaluatorKey() {
        return evaluatorKey;
    }

    public boolean isValid() {
        return valid;
    }

    public boolean isMonitoring() {
        return monitoring;
    }

    public String getOutput() {
        return output;
    }
}
