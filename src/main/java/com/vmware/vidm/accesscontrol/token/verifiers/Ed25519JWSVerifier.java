/*
 * Verifies Ed25519 JWS signatures (algorithm EdDSA) for the Nimbus JOSE library against one fixed
 * public key. Each verify call builds a new JCA Signature. It takes the provider set on the JCA
 * context when there is one, and uses the default provider lookup otherwise. Checked security
 * exceptions come back as JOSEException.
 */
package com.vmware.vidm.accesscontrol.token.verifiers;

import com.nimbusds.jose.JOSEException;
import com.nimbusds.jose.JWSAlgorithm;
import com.nimbusds.jose.JWSHeader;
import com.nimbusds.jose.JWSVerifier;
import com.nimbusds.jose.jca.JCAContext;
import com.nimbusds.jose.util.Base64URL;

import java.security.GeneralSecurityException;
import java.security.Provider;
import java.security.PublicKey;
import java.security.Signature;
import java.util.Collections;
import java.util.Objects;
import java.util.Set;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public final class Ed25519JWSVerifier implements JWSVerifier {

  private static final Logger log = LoggerFactory.getLogger(Ed25519JWSVerifier.class);


  /**
   * Set once in the constructor, never null, and used for every verification.
   */
  private final PublicKey key;

  /** The JCA context, specifies the JCA provider. */
  private final JCAContext jcaContext = new JCAContext();

  /**
   * Creates a new Ed25519 verifier.
   *
   * @param publicKey The Ed25519 public key. Must not be {@code null}.
   */
  public Ed25519JWSVerifier(PublicKey publicKey) {

    key = Objects.requireNonNull(publicKey);
  }

  @Override
  public Set<JWSAlgorithm> supportedJWSAlgorithms() {
    // Only EdDSA is reported; verify itself does not read the header's algorithm.
    return Collections.singleton(JWSAlgorithm.EdDSA);
  }

  @Override
  public boolean verify(
      JWSHeader header, final byte[] signedContent, final Base64URL signatureB64URL)
      throws JOSEException {

    try {
      final Provider desiredProvider = jcaContext.getProvider();
      final Signature signature = desiredProvider != null
          ? Signature.getInstance("Ed25519", desiredProvider)
          : Signature.getInstance("Ed25519");
      if (log.isDebugEnabled()) {
        log.debug("Will use the following security provider for signature verification: {}",
            signature.getProvider().getName());
      }
      signature.initVerify(key);
      signature.update(signedContent);
      // A signature that does not match returns false. A bad key or malformed signature bytes
      // raise GeneralSecurityException, which is wrapped below.
      return signature.verify(signatureB64URL.decode());

    } catch (GeneralSecurityException e) {
      throw new JOSEException("Ed25519 verification failed", e);
    }
  }

  @Override
  public JCAContext getJCAContext() {

    return jcaContext;
  }
}
