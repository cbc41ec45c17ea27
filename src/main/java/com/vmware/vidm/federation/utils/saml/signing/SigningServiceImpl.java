/*
 * Acts both as a JCA security provider that maps signature algorithm names and aliases to the
 * SignatureEngine subclasses, and as the service that completes the signing those engines defer.
 * createSigningKeyPair yields a pair whose private key is a SigningDataHolder. A first Signature
 * pass with that key stores the data to be signed. sign then sends that data to the crypto
 * operations for the tenant and writes the returned signature back into the holder, and a second
 * pass yields it. Registration state is static and guarded by one lock shared by all instances.
 */
package com.vmware.vidm.federation.utils.saml.signing;

import com.google.common.annotations.VisibleForTesting;
import com.vmware.vidm.common.async.ContextPassingExecutor;
import com.vmware.vidm.crypto.KeyContainerType;
import com.vmware.vidm.crypto.SignatureRequestMedia;
import com.vmware.vidm.crypto.operations.CryptoOperations;
import com.vmware.vidm.federation.utils.saml.SamlException;

import jakarta.annotation.PostConstruct;

import java.security.PrivateKey;
import java.security.Provider;
import java.security.PublicKey;
import java.security.Security;
import java.security.cert.X509Certificate;
import java.util.Arrays;
import java.util.Base64;
import java.util.List;
import java.util.Objects;
import java.util.Optional;
import java.util.concurrent.CompletableFuture;

import org.apache.commons.text.WordUtils;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.beans.factory.DisposableBean;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.beans.factory.annotation.Qualifier;
import org.springframework.stereotype.Component;

/**
 * External signature engine provider class to interact with external engine (crypto-engine) for message signature generation.
 */
@Component
public class SigningServiceImpl extends Provider implements DisposableBean, SigningService {
	private static final String DEFAULT_SIGNATURE_ENGINE_CLASS_BASE = SignatureEngine.class.getName();
	private static final String PROVIDER_NAME = "ESE"; // External Signature Engine
	private static final String ALG_ALIAS_SIG_PREFIX = "Alg.Alias.Signature.";
	/**
	 * Each entry yields an algorithm such as SHA256withRSA; the ECDSA list below has no SHA1
	 * entry.
	 */
	private static final List<String> RSA_HASHING_ALGORITHMS = Arrays.asList("SHA1", "SHA256", "SHA384", "SHA512");
	private static final List<String> ECDSA_HASHING_ALGORITHMS = Arrays.asList("SHA256", "SHA384", "SHA512");
	private static final Logger log = LoggerFactory.getLogger(SigningServiceImpl.class);
	private static final long serialVersionUID = -2040758075734024333L;
	/**
	 * Shared by register and destroy across all instances, since the set of installed providers is
	 * JVM-wide.
	 */
	private static final Object lock = new Object();

	/**
	 * True once a provider named ESE is present in Security, whether this instance or another one
	 * added it.
	 */
	private static boolean isRegistered = false;

	@VisibleForTesting
	static final PublicKey NULL_PUB_KEY = new PublicKey() {
		@Override public String getAlgorithm() { return null; }
		@Override public String getFormat() { return null; }
		@Override public byte[] getEncoded() { return new byte[0]; }
	};

	private final transient CryptoOperations cryptoOperations;
	private final transient ContextPassingExecutor executor;

	@Autowired
	public SigningServiceImpl(final CryptoOperations cryptoOperations,
			@Qualifier("businessOperationsExecutorFederation") final ContextPassingExecutor executor) {
		super(PROVIDER_NAME, 1.0, "External Signature Engine Provider");
		this.cryptoOperations = cryptoOperations;
		this.executor = executor;

		/**
		 * Provider aliases are added to point to the specific signature algorithm implementation, so that applications/API's get to instantiate
		 * the algorithm engines in accordance with well-known algorithm names.
		 * Aliases naming definition: Original name: "SHA256withRSA" -> aliases "SHA256WithRSA", "SHA256WithRSAEncryption", "SHA256withRSAEncryption".
		 */
		for(String hash: RSA_HASHING_ALGORITHMS) {
			final String signatureAlg = hash + "withRSA";
			// Builds the nested class name from the hash, e.g. SHA256 becomes Sha256 through
			// capitalizeFully, giving SignatureEngine$Sha256withRsa; the result must match a
			// nested class name exactly for the engine to be found.
			final String signatureEngineClassName = DEFAULT_SIGNATURE_ENGINE_CLASS_BASE + '$' + WordUtils.capitalizeFully(hash) + "withRsa";
			this.put("Signature." + signatureAlg, signatureEngineClassName);
			this.put(ALG_ALIAS_SIG_PREFIX + hash + "WithRSA", signatureAlg);
			this.put(ALG_ALIAS_SIG_PREFIX + hash + "WithRSAEncryption", signatureAlg);
			this.put(ALG_ALIAS_SIG_PREFIX + hash + "withRSAEncryption", signatureAlg);
		}

		for(String hash: ECDSA_HASHING_ALGORITHMS) {
			final String signatureAlg = hash + "withECDSA";
			// Same scheme for ECDSA, e.g. SHA384 gives SignatureEngine$Sha384withEcdsa with
			// aliases such as SHA384WithECDSA resolving to SHA384withECDSA.
			final String signatureEngineClassName = DEFAULT_SIGNATURE_ENGINE_CLASS_BASE + '$' + WordUtils.capitalizeFully(hash) + "withEcdsa";
			this.put("Signature." + signatureAlg, signatureEngineClassName);
			this.put(ALG_ALIAS_SIG_PREFIX + hash + "WithECDSA", signatureAlg);
			this.put(ALG_ALIAS_SIG_PREFIX + hash + "WithECDSAEncryption", signatureAlg);
			this.put(ALG_ALIAS_SIG_PREFIX + hash + "withECDSAEncryption", signatureAlg);
		}
	}

	/**
	 * Register provider in the java crypto framework. Shall be registered before using it.
	 *
	 * For e.g.
	 * ese.register();
	 * signature = Signature.getInstance("SHA256withRSA", ese);
	 */
	@Override
	@PostConstruct
	public void register() {
		// no locks for isRegistered as the contended section is 'synchronized'
		synchronized (lock) {
			if(!isRegistered) {
				// A provider with this name may already be installed; finding it counts as
				// registered, so no second one is added.
				for (final Provider prov : Security.getProviders()) {
					if (PROVIDER_NAME.equals(prov.getName())) {
						isRegistered = true;
						break;
					}
				}

				if(!isRegistered) {
					Security.addProvider(this); // registers at the end of order
					isRegistered = true;
					log.info("Signature provider registered : {}", this);
				}
			}
		}
	}

	@Override
	public void destroy() throws Exception {
		// no locks for isRegistered as the contended section is 'synchronized'
		synchronized (lock) {
			if(isRegistered) {
				final Provider provider = Security.getProvider(PROVIDER_NAME);
				// Removes the provider only when the installed one equals this instance, so an ESE
				// provider added by another source stays in place.
				if(this.equals(provider)) {
					Security.removeProvider(PROVIDER_NAME);
					isRegistered = false;
					log.info("Security provider un-registered : {}", provider);
				}
			}
		}
	}

	@Override
	public CompletableFuture<Optional<X509Certificate>> getSigningCertificate(final String tenantId) {
		// no signing certificate is provided
		return CompletableFuture.completedFuture(Optional.empty());
	}

	@Override
	public CompletableFuture<Void> sign(final SigningKeyPair signingKey) {
		// The key must come from createSigningKeyPair; any other private key type is rejected
		// before a remote call is made.
		if(!SigningDataHolder.class.isAssignableFrom(signingKey.getPrivate().getClass())) {
			log.error("Invalid private key: {}", signingKey.getPrivate().getClass().getName());
			throw new IllegalArgumentException("Invalid private key");
		}

		final SigningDataHolder privateKey = (SigningDataHolder)signingKey.getPrivate();
		// Data is present only after a first Signature pass with this key, so sign must run after
		// that pass.
		if(privateKey.getDataToBeSigned() == null ) {
			log.error("Missing data to be signed");
			throw new IllegalArgumentException("Missing data to be signed");
		}

		// Sends the data Base64 encoded, together with the tenant and the algorithm recorded by
		// the engine, then decodes the Base64 reply and stores it on the holder via the injected
		// executor; the returned future completes once the signature is stored.
		return this.cryptoOperations.sign(privateKey.getTenantId(), KeyContainerType.SAML,
			new SignatureRequestMedia(Base64.getEncoder().encodeToString(privateKey.getDataToBeSigned())),
			privateKey.getSignatureAlgorithm())
			.thenAcceptAsync(response ->
				privateKey.setSignature(Base64.getDecoder().decode(response.getB64Data())),
				this.executor)
			.exceptionally(e -> {
				// Any failure of the remote call or of decoding is logged and rethrown as a
				// SamlException, so the returned future completes exceptionally with it as the
				// cause.
				log.error("signing failure: ", e);
				throw new SamlException("signing failed", e);
			});
	}

	@Override
	public SigningKeyPair createSigningKeyPair(final String tenantId, final String keyContainer) {
		return new SigningKeyPair() {
			// Each pair gets its own holder, so one pair holds the state of exactly one signing
			// request.
			PrivateKey privateKey = new SigningDataHolder(tenantId, keyContainer);

			@Override
			public PublicKey getPublic() {
				return NULL_PUB_KEY;
			}

			@Override
			public PrivateKey getPrivate() {
				return this.privateKey;
			}
		};
	}

	@Override
	public synchronized boolean equals(Object o) {
		if (this == o) { return true; }
		if (o == null || getClass() != o.getClass()) { return false; }
		if (!super.equals(o)) { return false; }
		SigningServiceImpl that = (SigningServiceImpl) o;
		return cryptoOperations.equals(that.cryptoOperations) && this.executor.equals(that.executor);
	}

	@Override
	public synchronized int hashCode() {
		return Objects.hash(super.hashCode(), this.cryptoOperations,  this.executor);
	}
}
