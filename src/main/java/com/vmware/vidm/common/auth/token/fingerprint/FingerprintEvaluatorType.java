package com.vmware.vidm.common.auth.token.fingerprint;

/**
 * Types of fingerprint evaluators.
 */
public enum FingerprintEvaluatorType {
    /**
     * Checks whether a fingerprint belongs to an IP address.
     */
    IP_ADDRESS('a'),
    /**
     * Checks whether a fingerprint belongs to a predetermined Network Range.
     */
    NETWORK_RANGE('r'),
    /**
     * Checks whether a fingerprint belongs to a User Agent.
     */
    USER_AGENT('u'),
    /**
     * Checks whether a fingerprint belongs to a monitoring mode.
     */
    MONITORING('m');

    /**
     * Must be one unique character. The parser reads exactly one character before
     * EVALUATOR_SEPARATOR and looks up the evaluator by it.
     */
    private final char key;

    /**
     * Create Fingerprint evaluator to key mapping.
     *
     * @param key The unique mapping key.
     */
    FingerprintEvaluatorType(char key) {
        this.key = key;
    }

    /**
     * Returns the unique key for a fingerprint evaluator.
     * @return Unique identifiable fingerprint evaluator key.
     */
    public char getKey() {
        return key;
    }
}
