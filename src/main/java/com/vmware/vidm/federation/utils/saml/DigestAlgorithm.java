package com.vmware.vidm.federation.utils.saml;

/**
 * Digest algorithm of the references in a signed SAML message.
 */
public enum DigestAlgorithm {
    SHA1,
    SHA256
}
