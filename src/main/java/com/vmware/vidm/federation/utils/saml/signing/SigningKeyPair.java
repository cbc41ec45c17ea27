/*
 * Exposes the public and private key used for one signing request.
 */
package com.vmware.vidm.federation.utils.saml.signing;

import java.security.PrivateKey;
import java.security.PublicKey;

public interface SigningKeyPair {
	public PublicKey getPublic();
	public PrivateKey getPrivate();
}
