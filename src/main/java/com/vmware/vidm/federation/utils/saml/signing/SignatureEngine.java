/*
 * Implements a JCA signature engine that computes no signature itself but works in two passes with
 * an outside signer, through a SigningDataHolder passed in as the private key. On the first
 * engineSign, the bytes fed through engineUpdate are stored in the holder along with the algorithm
 * name, and an empty array is returned. Once the holder carries a signature, a second run over the
 * same bytes returns that signature. The nested subclasses only fix the algorithm name, and
 * SigningServiceImpl maps algorithm names to them by class name.
 */
package com.vmware.vidm.federation.utils.saml.signing;

import java.io.ByteArrayOutputStream;
import java.nio.charset.StandardCharsets;
import java.security.InvalidKeyException;
import java.security.InvalidParameterException;
import java.security.PrivateKey;
import java.security.PublicKey;
import java.security.SignatureException;
import java.security.SignatureSpi;
import java.util.Arrays;
import java.util.Base64;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * A signature engine class that delegates the actual signing operation to an external engine. It uses the
 * engineInitSign & engineSign flow defined in the SignatureSpi API to interact with an external engine.
 *
 * @see SignatureSpi
 */
public abstract class SignatureEngine extends SignatureSpi {

	private static Logger log = LoggerFactory.getLogger(SignatureEngine.class);
	/**
	 * Set only by engineInitSign when the key is a SigningDataHolder; it carries the data,
	 * algorithm and signature between the two passes.
	 */
	private SigningDataHolder signingDataHolder;
	/**
	 * Buffers every byte passed to engineUpdate; while it is null the update methods do nothing
	 * and engineSign returns an empty array.
	 */
	private ByteArrayOutputStream data;
	/**
	 * JCA algorithm name copied into the holder on the first pass, e.g. SHA256withRSA for
	 * Sha256withRsa.
	 */
	private String algorithm;


	SignatureEngine(final String algorithm) {
		this.algorithm = algorithm;
	}

	@Override
	protected void engineInitVerify(final PublicKey publicKey) throws InvalidKeyException {
	}

	@Override
	protected void engineInitSign(final PrivateKey privateKey) throws InvalidKeyException {

		// Each matching init creates a fresh buffer, discarding bytes from any earlier round; a
		// key of any other type leaves the current fields as they are.
		if (SigningDataHolder.class.isAssignableFrom(privateKey.getClass()) ) {
			this.signingDataHolder = (SigningDataHolder) privateKey;
			this.data = this.createByteArrayOutputStream();
		}
	}

	@Override
	protected void engineUpdate(final byte b) throws SignatureException {
		if(null != this.data) {
			this.data.write(b);
		}
	}

	@Override
	protected void engineUpdate(final byte[] bytes, final int offset, final int length) throws SignatureException {
		if(null != this.data) {
			this.data.write(bytes, offset,length);
		}
	}

	@Override
	protected byte[] engineSign() throws SignatureException {
		if(null == this.data) {
			return new byte[0];
		}

		byte[] dataArray = this.data.toByteArray();

		// First pass: record the bytes and the algorithm so the outside signer can sign them, and
		// return an empty placeholder instead of a signature.
		if( this.signingDataHolder.getSignature() == null ) { // has not been signed yet
			if(log.isDebugEnabled()) {
				log.debug("Obtained dataToBeSigned for: {}", new String(dataArray, StandardCharsets.UTF_8));
			}
			this.signingDataHolder.setDataToBeSigned( dataArray );
			this.signingDataHolder.setSignatureAlgorithm(this.algorithm);
			return new byte[0];
		}

		// Second pass: the stored signature belongs only to the exact bytes captured earlier, so
		// any difference in the recomputed data fails here instead of returning a signature over
		// other content.
		if(!Arrays.equals(this.signingDataHolder.getDataToBeSigned(), dataArray)) {
			log.error("inconsistent dataToBeSigned calculation {} != {}", dataArray, this.signingDataHolder.getDataToBeSigned());
			throw new SignatureException("inconsistent dataToBeSigned calculation");
		}

		byte[] signature = this.signingDataHolder.getSignature();

		if(log.isDebugEnabled()) {
			log.debug("Signature applied: {}", Base64.getEncoder().encode(signature));
		}

		return signature;
	}

	@Override
	protected boolean engineVerify(final byte[] bytes) throws SignatureException {
		return false;
	}

	@Deprecated
	@Override
	protected void engineSetParameter(final String param, final Object value) throws InvalidParameterException {
	}

	@Override
	protected Object engineGetParameter(final String param) throws InvalidParameterException {
		return null;
	}

	/**
	 * Overridable factory for the buffer created on each matching engineInitSign.
	 */
	protected ByteArrayOutputStream createByteArrayOutputStream() {
		return new ByteArrayOutputStream();
	}

	public static class Sha1withRsa extends SignatureEngine {
		public static final String ALGORITHM = "SHA1withRSA";
		public Sha1withRsa() {
			super(ALGORITHM);
		}
	}

	public static class Sha256withRsa extends SignatureEngine {
		public static final String ALGORITHM = "SHA256withRSA";
		public Sha256withRsa() {
			super(ALGORITHM);
		}
	}

	public static class Sha384withRsa extends SignatureEngine {
		public static final String ALGORITHM = "SHA384withRSA";
		public Sha384withRsa() {
			super(ALGORITHM);
		}
	}

	public static class Sha512withRsa extends SignatureEngine {
		public static final String ALGORITHM = "SHA512withRSA";
		public Sha512withRsa() {
			super(ALGORITHM);
		}
	}

	public static class Sha256withEcdsa extends SignatureEngine {
		public static final String ALGORITHM = "SHA256withECDSA";
		public Sha256withEcdsa() {
			super(ALGORITHM);
		}
	}

	public static class Sha384withEcdsa extends SignatureEngine {
		public static final String ALGORITHM = "SHA384withECDSA";
		public Sha384withEcdsa() {
			super(ALGORITHM);
		}
	}

	public static class Sha512withEcdsa extends SignatureEngine {
		public static final String ALGORITHM = "SHA512withECDSA";
		public Sha512withEcdsa() {
			super(ALGORITHM);
		}
	}
}
