/*
 * Shared constants for the crypto library: algorithm and signature names that match
 * AsymmetricAlgorithm's strings, key container names, certificate name prefixes, key types and
 * fixed set, date and UUID values.
 */
package com.vmware.vidm.crypto.consts;

import com.vmware.vidm.crypto.asymmetric.AsymmetricAlgorithm;

import java.util.Date;
import java.util.Set;
import java.util.UUID;
import java.util.concurrent.TimeUnit;

/**
 * All constants used in crypto library are stored here.
 */
public final class CryptoConstants {

  public static final String KEY_CONTAINER = "keyContainer";
  public static final String ENCRYPTION_CONTEXT_TENANT_ID_KEY = "tenantId";
  public static final String ALG_RSA = "RSA";
  public static final String ALG_ECDSA = "ECDSA";
  public static final String SIGN_ALG_RSA_SHA256 = "SHA256withRSA";
  public static final String SIGN_ALG_RSA_SHA1 = "SHA1withRSA";
  public static final String SIGN_ALG_ECDSA_SHA256 = "SHA256withECDSA";
  public static final String SAML_KEY_CONTAINER = "SAML";
  public static final String SAML_ENC_KEY_CONTAINER = "SAMLENC";
  public static final String JWT_KEY_CONTAINER = "JWT";
  public static final String DEFAULT_SIGNING_CERT_NAME_PREFIX = "signing-certificate-";
  public static final String DEFAULT_CSR_CERT_NAME_PREFIX = "csr-signing-certificate-";
  public static final String DEFAULT_ENC_CERT_NAME_PREFIX = "encryption-certificate-";

  public static final String NULL_KEY_TYPE = null;
  public static final String PRIMARY_KEY_TYPE = "primary";
  public static final String SECONDARY_KEY_TYPE = "secondary";
  public static final String EMPTY_CERT_NAME = "";


  /**
   * The same ":" separator AuditService splits a key container on, where the part before it is the
   * tenant.
   */
  public static final String TENANT_ID_KEY_CONTAINER_SPLIT_CRITERIA = ":";

  /**
   * Covers the SAML signing and SAML encryption containers.
   */
  public static final Set<String> KEYS_WITH_SHA2_ONLY = Set.of(SAML_KEY_CONTAINER,
          SAML_ENC_KEY_CONTAINER);

  /**
   * Exactly the two SHA-1 constants declared in AsymmetricAlgorithm.
   */
  public static final Set<AsymmetricAlgorithm> SHA1_ALGORITHM = Set.of(AsymmetricAlgorithm.ALG_RSA_2048_SHA1,
          AsymmetricAlgorithm.ALG_RSA_1024_SHA1);

  /**
   * Computed once, when the class is initialized, as that moment plus 3650 days with leap days
   * ignored. It does not move forward afterwards.
   */
  public static final Date DEFAULT_CERT_VALIDITY = new Date(System.currentTimeMillis() + TimeUnit.DAYS.toMillis(10 * 365));

  public static final UUID ALL_ZERO_UUID = new UUID(0L, 0L);

  public static final String CLOUD_CSP = "CLOUD_CSP";


  /**
   * The private constructor keeps this constants holder from being instantiated.
   */
  private CryptoConstants() {
  }
}
