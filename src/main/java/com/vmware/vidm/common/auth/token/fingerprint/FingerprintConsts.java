/*
 * Names the fingerprint claim and its format: version 1, dot-separated parts, and a colon between
 * an evaluator key and its metadata.
 */
package com.vmware.vidm.common.auth.token.fingerprint;

/**
 * Constants for fingerprint evaluator and generation.
 */
public class FingerprintConsts {
    public static final String FINGERPRINT_CLAIM = "fp";

    public static final String VERSION_1 = "1";

    public static final String EVALUATOR_SEPARATOR = ":";
    public static final String FINGERPRINT_SEPARATOR = ".";

}
