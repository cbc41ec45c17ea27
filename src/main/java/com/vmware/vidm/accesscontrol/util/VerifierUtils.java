package com.vmware.vidm.accesscontrol.util;

import com.nimbusds.jose.JOSEException;
import com.nimbusds.jose.JWSAlgorithm;
import com.nimbusds.jose.JWSVerifier;
import com.nimbusds.jose.crypto.ECDSAVerifier;
import com.nimbusds.jose.crypto.RSASSAVerifier;
import com.nimbusds.jose.jwk.ECKey;
import com.nimbusds.jose.jwk.JWK;
import com.nimbusds.jose.jwk.OctetKeyPair;
import com.nimbusds.jose.jwk.RSAKey;
import com.vmware.vidm.accesscontrol.token.verifiers.Ed25519JWSVerifier;

import java.io.IOException;
import java.security.KeyFactory;
import java.security.NoSuchAlgorithmException;
import java.security.PublicKey;
import java.security.spec.InvalidKeySpecException;
import java.security.spec.X509EncodedKeySpec;

import org.bouncycastle.asn1.edec.EdECObjectIdentifiers;
import org.bouncycastle.asn1.x509.AlgorithmIdentifier;
import org.bouncycastle.asn1.x509.SubjectPublicKeyInfo;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * OIDC: Create a JWSVerifier capable of verifying RSA, EC and ED JWSs
 */
public class VerifierUtils {
  private static final Logger log = LoggerFactory.getLogger(VerifierUtils.class);

  private VerifierUtils() {
  }

  /**
   * <p>
   * Creates the proper JWSVerifier based on the provided JWK
   * </p>
   *
   * @param jwk the JWK with public key material. Must not be null
   * @return a new JWSVerifier
   * @throws JOSEException if verifier cannot be created
   */
  public static JWSVerifier createVerifier(JWK jwk) throws JOSEException {
    // The branch is chosen from the JWK's declared alg, and each cast requires the key type to
    // match that family: RSA needs RSAKey, EC needs ECKey, ED needs OctetKeyPair.
    if (JWSAlgorithm.Family.RSA.contains(jwk.getAlgorithm())) {
      return new RSASSAVerifier((RSAKey) jwk);
    } else if (JWSAlgorithm.Family.EC.contains(jwk.getAlgorithm())) {
      return new ECDSAVerifier((ECKey) jwk);
    } else if (JWSAlgorithm.Family.ED.contains(jwk.getAlgorithm())) {
      return new Ed25519JWSVerifier(publicKeyFromOkpJwk((OctetKeyPair) jwk));
    }
    throw new UnsupportedOperationException("Key algorithm " + jwk.getAlgorithm().toString());
  }

  /**
   * Generates an Ed25519 public key from an Octet Key Pair
   *
   * @param octetKeyPair to be converted
   * @return the resulting public key
   * @throws JOSEException if the public key cannot be generated
   */
  public static PublicKey publicKeyFromOkpJwk(OctetKeyPair octetKeyPair) throws JOSEException {

    try {
      // Only the Ed25519 curve is accepted, matched case-insensitively. This
      // IllegalArgumentException is not one of the caught types, so it propagates as is rather
      // than as JOSEException.
      if (!"Ed25519".equalsIgnoreCase(octetKeyPair.getCurve().getName())) {
        throw new IllegalArgumentException("Expected Ed25519 OKP");
      }
      byte[] raw = octetKeyPair.getX().decode();
      // OID for Ed25519: 1.3.101.112
      AlgorithmIdentifier ai = new AlgorithmIdentifier(EdECObjectIdentifiers.id_Ed25519);
      // X509EncodedKeySpec expects a DER SubjectPublicKeyInfo, so the raw x bytes are wrapped with
      // the Ed25519 algorithm identifier before KeyFactory sees them.
      SubjectPublicKeyInfo spki = new SubjectPublicKeyInfo(ai, raw);
      byte[] derBytes = spki.getEncoded("DER");
      KeyFactory kf = KeyFactory.getInstance("Ed25519");
      // Guarded so the provider lookup runs only when debug logging is on.
      if (log.isDebugEnabled()) {
        log.debug("Will use the following security provider: {}", kf.getProvider().getName());
      }
      return kf.generatePublic(new X509EncodedKeySpec(derBytes));
    } catch (IOException | NoSuchAlgorithmException | InvalidKeySpecException e) {
      throw new JOSEException("Failed to generate public key from OctetKeyPair", e);
    }
  }

}
