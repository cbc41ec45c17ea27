package com.vmware.vidm.federation.utils.saml;

import jakarta.annotation.Nonnull;

import java.util.List;
import java.util.concurrent.CompletableFuture;

import org.opensaml.security.credential.Credential;
import org.opensaml.xmlsec.encryption.EncryptedKey;

/** This exposes a service which can be used to lookup the appropriate decryption keys for a list of encrypted keys **/
public interface EncryptionService {
	/**
	 * Obtain the credentials given a list of encrypted keys and an identifier for the
	 * authority for which the credentials should be obtained
	 *
	 * @param encryptedKeys list of encrypted keys
	 * @param authorityId   ID for the authority
	 * @return a promise of a list of decryption keys.
	 */
	CompletableFuture<List<Credential>> getDecryptionCredentials(@Nonnull final List<EncryptedKey> encryptedKeys,
			@Nonnull final String authorityId)
			throws SamlException;
}
