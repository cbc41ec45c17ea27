/*
 * Defines registering the signing provider, creating per-tenant signing key pairs, looking up a
 * tenant's signing certificate and signing asynchronously with a key pair.
 */
package com.vmware.vidm.federation.utils.saml.signing;

import java.security.cert.X509Certificate;
import java.util.Optional;
import java.util.concurrent.CompletableFuture;

public interface SigningService {

	void register();

	SigningKeyPair createSigningKeyPair( final String tenantId, String keyContainer );

	CompletableFuture<Optional<X509Certificate>> getSigningCertificate( final String tenantId);

	CompletableFuture<Void> sign(SigningKeyPair signingKey );
}
