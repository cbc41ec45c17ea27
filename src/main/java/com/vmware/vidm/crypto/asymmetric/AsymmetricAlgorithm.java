/*
 * Defines the supported asymmetric signing algorithms, each carrying its key family, an RSA key
 * size or an EC curve name, a JCA signature algorithm name and a priority number. Two static lists
 * mark which constants count as FIPS-supported and which as non-FIPS-supported. The two list
 * lookups turn a constant name into a constant with valueOf, then return it only if it is in the
 * chosen list, and return null otherwise. fromName does the same conversion without any list
 * filter and also accepts null.
 */
package com.vmware.vidm.crypto.asymmetric;

import jakarta.annotation.Nullable;

import java.util.Arrays;
import java.util.List;

/**
 * It is enum class for supported algorithms.
 */
public enum AsymmetricAlgorithm {
  /**
   * Constructor arguments in order are family, key size in bits, signature algorithm name, EC
   * curve name and priority. RSA entries set a size and no curve, and ECDSA entries set a curve
   * and no size.
   */
  ALG_RSA_4096_SHA256("RSA", 4096, "SHA256withRSA", null, 1),
  ALG_RSA_3072_SHA256("RSA", 3072, "SHA256withRSA", null, 1),
  ALG_RSA_2048_SHA256("RSA", 2048, "SHA256withRSA", null, 1),
  ALG_RSA_1024_SHA256("RSA", 1024, "SHA256withRSA", null, 1),
  ALG_ECDSA_P521_SHA256("ECDSA", null, "SHA256withECDSA", "P-521", 4),
  ALG_ECDSA_P384_SHA256("ECDSA", null, "SHA256withECDSA", "P-384", 2),
  ALG_ECDSA_P256_SHA256("ECDSA", null, "SHA256withECDSA", "P-256", 3),
  /**
   * Both SHA-1 entries share priority 5, the largest value here, while every RSA SHA-256 entry
   * shares priority 1.
   */
  @Deprecated ALG_RSA_2048_SHA1("RSA", 2048, "SHA1withRSA", null, 5),
  @Deprecated ALG_RSA_1024_SHA1("RSA", 1024, "SHA1withRSA", null, 5),
  ;

  private final String algorithm;
  private final Integer keySize;
  private final String hashingAlgorithm;
  private final String ecParamName;
  private final Integer priority;
  // Potential lists of supported encryption algorithms
  private static List<AsymmetricAlgorithm> fipsSupportedEncryptionAlgorithms = Arrays.asList(
          ALG_RSA_3072_SHA256,
          ALG_RSA_2048_SHA256,
          ALG_ECDSA_P521_SHA256,
          ALG_ECDSA_P384_SHA256,
          ALG_ECDSA_P256_SHA256,
          ALG_RSA_2048_SHA1);
  /**
   * Holds all nine constants, so any name valueOf accepts passes this filter. The FIPS list above
   * leaves out ALG_RSA_4096_SHA256, ALG_RSA_1024_SHA256 and ALG_RSA_1024_SHA1.
   */
  private static List<AsymmetricAlgorithm> nonFipsSupportedEncryptionAlgorithms = Arrays.asList(
          ALG_RSA_4096_SHA256,
          ALG_RSA_3072_SHA256,
          ALG_RSA_2048_SHA256,
          ALG_RSA_1024_SHA256,
          ALG_ECDSA_P521_SHA256,
          ALG_ECDSA_P384_SHA256,
          ALG_ECDSA_P256_SHA256,
          ALG_RSA_2048_SHA1,
          ALG_RSA_1024_SHA1);

  AsymmetricAlgorithm(String algorithm, Integer keySize,
                      String hashingAlgorithm, String ecParamName, Integer priority) {
    this.algorithm = algorithm;
    this.keySize = keySize;
    this.hashingAlgorithm = hashingAlgorithm;
    this.ecParamName = ecParamName;
    this.priority = priority;
  }

  public String getAlgorithm() {
    return algorithm;
  }

  public String getHashingAlgorithm() {
    return hashingAlgorithm;
  }

  public String getEcParamName() {
    return ecParamName;
  }

  public Integer getKeySize() {
    return keySize;
  }

  /**
   * Unboxes the Integer field, which is safe here because every constant passes a non-null
   * priority.
   */
  public int getPriority() {
    return priority;
  }

  /**
   * Returns the shared static list instance rather than a copy.
   */
  public static List<AsymmetricAlgorithm> getFipsSupportedEncryptionAlgorithms() {
    return fipsSupportedEncryptionAlgorithms;
  }

  public static List<AsymmetricAlgorithm> getNonFipsSupportedEncryptionAlgorithms() {
    return nonFipsSupportedEncryptionAlgorithms;
  }

  /**
   * Method to return AsymmetricAlgorithm Type from FIPS supported list for passed strings.
   *
   * @param name algorithm constant name
   * @return AsymmetricAlgorithm type, or null if not supported
   */
  @Nullable
  public static AsymmetricAlgorithm getFipsSupportedEncryptionAlgorithm(String name) {
    // For example, "ALG_RSA_4096_SHA256" is a valid constant name but is not in the FIPS list, so
    // this returns null.
    return getAsymmetricAlgorithm(name, fipsSupportedEncryptionAlgorithms);
  }

  /**
   * Method to return AsymmetricAlgorithm Type from Non-FIPS supported list for passed strings.
   *
   * @param name algorithm constant name
   * @return AsymmetricAlgorithm type, or null if not supported
   */
  @Nullable
  public static AsymmetricAlgorithm getNonFipsSupportedEncryptionAlgorithm(String name) {
    return getAsymmetricAlgorithm(name, nonFipsSupportedEncryptionAlgorithms);
  }

  @Nullable
  public static AsymmetricAlgorithm fromName(String name) {
    // Null is checked first because Enum.valueOf rejects a null name with NullPointerException,
    // which the catch below does not handle.
    if (name == null) {
      return null;
    }
    try {
      // valueOf needs the exact, case-sensitive constant name, so "alg_rsa_2048_sha256" yields
      // null.
      return AsymmetricAlgorithm.valueOf(name);
    } catch (IllegalArgumentException x) {
      return null;
    }
  }

  private static AsymmetricAlgorithm getAsymmetricAlgorithm(String name, List<AsymmetricAlgorithm> supportedEncryptionAlgorithms) {
    AsymmetricAlgorithm asymmetricAlgorithm;
    try {
      asymmetricAlgorithm = AsymmetricAlgorithm.valueOf(name);
    } catch (IllegalArgumentException e) {
      return null;
    }
    // For enum constants, contains compares by identity, so a name resolves only when that exact
    // constant appears in the list.
    return supportedEncryptionAlgorithms.contains(asymmetricAlgorithm) ? asymmetricAlgorithm : null;
  }
}
