package com.vmware.vidm.federation.utils.saml.signing;

import java.security.PrivateKey;

/**
 * Stands in for the private key of a tenant's key container, which never leaves the crypto service.
 * The signature engine records on it the data to be signed and the JCA signature algorithm; once the
 * crypto service has signed that data, the signature is set here for the engine's second pass.
 */
public class SigningDataHolder implements PrivateKey {

	private static final long serialVersionUID = 4619232365216338710L;

	private final String tenantId;
	private final String keyContainer;
	private byte[] dataToBeSigned;
	private String signatureAlgorithm;
	private byte[] signature;

	public SigningDataHolder(final String tenantId, final String keyContainer) {
		this.tenantId = tenantId;
		this.keyContainer = keyContainer;
	}

	public String getTenantId() {
		return tenantId;
	}

	public String getKeyContainer() {
		return keyContainer;
	}

	public byte[] getDataToBeSigned() {
		return dataToBeSigned;
	}

	public void setDataToBeSigned(final byte[] dataToBeSigned) {
		this.dataToBeSigned = dataToBeSigned;
	}

	public String getSignatureAlgorithm() {
		return signatureAlgorithm;
	}

	public void setSignatureAlgorithm(final String signatureAlgorithm) {
		this.signatureAlgorithm = signatureAlgorithm;
	}

	public byte[] getSignature() {
		return signature;
	}

	public void setSignature(final byte[] signature) {
		this.signature = signature;
	}

	/**
	 * The SAML signing keys of the crypto service are RSA keys.
	 */
	@Override
	public String getAlgorithm() {
		return "RSA";
	}

	/**
	 * The key material is held by the crypto service, so there is no encoded form.
	 */
	@Override
	public String getFormat() {
		return null;
	}

	@Override
	public byte[] getEncoded() {
		return null;
	}
}
