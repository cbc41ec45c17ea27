package com.vmware.vidm.federation.utils.saml;

import com.vmware.horizon.pki.util.CertUtilities;
import com.vmware.vidm.federation.utils.saml.signing.SigningKeyPair;
import com.vmware.vidm.federation.utils.saml.signing.SigningService;

import jakarta.annotation.Nullable;

import java.nio.charset.StandardCharsets;
import java.security.cert.CertificateException;
import java.security.cert.X509Certificate;
import java.util.Collection;
import java.util.EnumMap;
import java.util.HashMap;
import java.util.Map;
import java.util.Optional;
import java.util.concurrent.CompletableFuture;
import java.util.concurrent.Executor;

import org.apache.commons.codec.binary.Base64;
import org.apache.commons.lang3.StringUtils;
import org.opensaml.core.xml.XMLObject;
import org.opensaml.core.xml.config.XMLObjectProviderRegistrySupport;
import org.opensaml.core.xml.io.Marshaller;
import org.opensaml.core.xml.io.MarshallerFactory;
import org.opensaml.core.xml.io.MarshallingException;
import org.opensaml.saml.common.SAMLObjectContentReference;
import org.opensaml.saml.common.SignableSAMLObject;
import org.opensaml.saml.common.xml.SAMLConstants;
import org.opensaml.security.credential.BasicCredential;
import org.opensaml.security.credential.UsageType;
import org.opensaml.xmlsec.signature.KeyInfo;
import org.opensaml.xmlsec.signature.Signature;
import org.opensaml.xmlsec.signature.X509Data;
import org.opensaml.xmlsec.signature.support.ContentReference;
import org.opensaml.xmlsec.signature.support.SignatureConstants;
import org.opensaml.xmlsec.signature.support.SignatureException;
import org.opensaml.xmlsec.signature.support.Signer;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Builder class for building SAML objects
 *
 * @param <T> Target SAML message class
 * @param <R> object to build (e.g. {@link org.opensaml.saml.saml2.core.AuthnRequest}
 * @param <B> builder class (the actual Builder implementation)
 */
public abstract class SamlMessageBuilder<T extends SamlMessage, R extends SignableSAMLObject,
        B extends SamlMessageBuilder<T, R, B>> {
    /**
     * Shared by every subclass, so log entries from signing and encoding all appear under
     * SamlMessageBuilder.
     */
    private static final Logger log = LoggerFactory.getLogger(SamlMessageBuilder.class);

    private static final String DEFAULT_SIGNATURE_ALGORITHM_STR = "http://www.w3.org/2000/09/xmldsig#rsa-sha1";
    private static final String DEFAULT_DIGEST_ALGORITHM_STR = "http://www.w3.org/2000/09/xmldsig#sha1";
    private static final String DIGEST_ALGORITHM_256_STR = "http://www.w3.org/2001/04/xmlenc#sha256";

    /**
     * Maps JCA signature names, as accepted by withSignatureAlgorithm, to XML-DSig algorithm URIs.
     * It is filled once in the static block and never written afterwards.
     */
    private static final Map<String, String> signatureAlgorithmMap = new HashMap<>();
    private static final Map<DigestAlgorithm, String> digestAlgorithmMap;

    static {
        // The SHA1withRSA entry reuses the constant that resolveSignatureAlgorithm also returns
        // for unknown names.
        signatureAlgorithmMap.put("SHA1withRSA", DEFAULT_SIGNATURE_ALGORITHM_STR);
        signatureAlgorithmMap.put("SHA256withRSA", "http://www.w3.org/2001/04/xmldsig-more#rsa-sha256");
        digestAlgorithmMap = new EnumMap<>(DigestAlgorithm.class);
        digestAlgorithmMap.put(DigestAlgorithm.SHA1, DEFAULT_DIGEST_ALGORITHM_STR);
        digestAlgorithmMap.put(DigestAlgorithm.SHA256, DIGEST_ALGORITHM_256_STR);
    }

    /**
     * tenant associated with this object
     */
    private String tenantId;

    /**
     * is a signed authentication request wanted
     */
    private boolean wantSigned = true;

    /**
     * whether to include signing certificates in signature
     */
    private boolean includeSigningCert = false;

    /**
     * Used unless withDigestAlgorithm changes it. A null value is mapped to the SHA-1 digest URI
     * at signing time.
     */
    private DigestAlgorithm digestAlgorithm = DigestAlgorithm.SHA256;

    /**
     * This is a JCA name, not a URI. resolveSignatureAlgorithm turns it into the URI put on the
     * Signature element.
     */
    private String signatureAlgorithm = "SHA256withRSA";

    /**
     * To build XML ojects
     */
    private SamlXmlObjectBuilder samlXmlObjectBuilder = new SamlXmlObjectBuilder();

    /**
     * performs the actual signing if we request a signed AuthnRequest
     */
    private SigningService signingService;

    /**
     * executor for signing operations.
     */
    protected Executor executor;

    /**
     * Package-private so that subclasses in this package can read it when they build the message.
     */
    String requestId;

    /**
     * A null or blank binding makes asString use the HTTP-Redirect encoding.
     */
    String protocolBinding;

    /**
     * to make this class extendable, subclasses need to implement this method
     *
     * @return The builder object
     */
    protected abstract B that();

    /**
     * Builds the SAML object.
     *
     * @return The built SAML object
     */
    public abstract CompletableFuture<R> build();

    /**
     * Constructor
     * @param tenantId tenant Id to use
     * @param signingService A signing service.
     * @param executor executor for signing operations
     */
    public SamlMessageBuilder(String tenantId, SigningService signingService, Executor executor) {
        this.tenantId = tenantId;
        this.signingService = signingService;
        this.executor = executor;
    }

    /**
     * Set the request id.
     *
     * @param requestId The request id
     * @return The builder object
     */
    public B withRequestId(String requestId) {
        this.requestId = requestId;
        return that();
    }

    /**
     * Set the want signed flag.
     * If this flag is set true, the SAML element will be signed.
     * Else, the signature will be null.
     *
     * @param wantSigned True if want signed
     * @return The builder object
     */
    public B withWantSigned(boolean wantSigned) {
        this.wantSigned = wantSigned;
        return that();
    }

    /**
     * Set the flag to indicate whether to include the signing certificate in the signature
     *
     * @param wantCert True to include signing certificates in the signature, false otherwise
     * @return The builder object
     */
    public B withIncludeSigningCert(boolean wantCert) {
        includeSigningCert = wantCert;
        return that();
    }

    /**
     * Sets the digest algorithm to use.  If this option is not specified, SHA-256 is used.
     *
     * @param digestAlgorithm The digest algorithm to use.
     * @return The builder object
     */
    public B withDigestAlgorithm(DigestAlgorithm digestAlgorithm) {
        this.digestAlgorithm = digestAlgorithm;
        return that();
    }

    /**
     * Sets the signature algorithm to use.  If this option is not specified, SHA256withRSA is used.
     *
     * @param signatureAlgorithm The signature algorithm to use. Only can be SHA1withRSA, SHA256withRSA.
     * @return The builder object
     */
    public B withSignatureAlgorithm(String signatureAlgorithm) {
        this.signatureAlgorithm = signatureAlgorithm;
        return that();
    }

    /**
     * Sets the protocol binding to use.
     *
     * @param protocolBinding The protocol binding to use
     * @return The builder object
     */
    public B withProtocolBinding(String protocolBinding) {
        this.protocolBinding = protocolBinding;
        return that();
    }

    /**
     * Builds a encoded SAMLRequest string.
     *
     * @return An encoded SAMLRequest string
     */
    public CompletableFuture<String> buildAsString() {
        // The binding is read when the build future completes, not when buildAsString is called.
        return build().thenApply(r -> asString(r, protocolBinding));
    }

    /**
     * Return a handle to SamlXmlObjectBuilder. This can be used by subclass to
     * build other object required by the message
     *
     * @return an instance of SamlXmlObjectBuilder
     */
    SamlXmlObjectBuilder getXmlBuilder() {
        return samlXmlObjectBuilder;
    }

    /**
     * Converts a XMLobject to a encoded string.
     * Returned string might be base64 or a compressed and encoded based or post binding.
     *
     * @param auth The XMLobject to encode
     * @param protocolBinding binding to use
     * @return The converted string
     * @throws SamlException If exceptions thrown when marshalling the XMLobject or encoding the string
     */
    String asString(XMLObject auth, @Nullable String protocolBinding) throws SamlException {
        // Blank covers null, empty and whitespace-only values. All of them select Redirect.
        if (StringUtils.isBlank(protocolBinding)) {
            protocolBinding = SAMLConstants.SAML2_REDIRECT_BINDING_URI;
        }
        String requestXml = SamlUtilities.marshallObject(auth);

        // POST gets plain Base64 with no line chunking. For example, a 300-byte XML encodes to 400
        // characters on one line. Every other binding URI is compressed first by
        // compressAndEncode.
        return (protocolBinding.equals(SAMLConstants.SAML2_POST_BINDING_URI))
                ? new String(Base64.encodeBase64(requestXml.getBytes(StandardCharsets.UTF_8), false), StandardCharsets.UTF_8)
                : SamlUtilities.compressAndEncode(requestXml);
    }

    /**
     * Signs the SAML object if a signed message is wanted.
     *
     * @param saml The SAML object to sign
     * @return The (optionally signed) SAML object
     * @throws SamlException If exceptions thrown when marshalling the object or signing it with its private key
     */
    CompletableFuture<R> signSaml(final R saml) {
        // If the object was marshalled to get the ID than we should make sure the signature is null
        saml.setSignature(null);
        // When no signature is wanted, the object comes back with its signature cleared and
        // nothing else changed.
        return wantSigned ? signSamlObject(saml) : CompletableFuture.completedFuture(saml);
    }


    /**
     * Returns the URIs, not the JCA names that withSignatureAlgorithm accepts. The order follows
     * the HashMap and is unspecified.
     */
    public static Collection<String> getSupportedSignatureAlgorithms() {
        return signatureAlgorithmMap.values();
    }


    <S extends SignableSAMLObject> CompletableFuture<S> signSamlObject(final S saml) {
            // The tenant id serves as both the tenant and the key container name.
            final String keyContainer = tenantId;
            // Without includeSigningCert the certificate is never fetched, and the signature
            // carries no KeyInfo.
            return getSigningCertForKeyContainer(keyContainer, includeSigningCert).thenCompose(signingCert -> {
                // register() runs on every signing, before the key pair is created.
                signingService.register();
                SigningKeyPair signingKeyPair = signingService.createSigningKeyPair(tenantId, keyContainer);

                BasicCredential signingCredential = new BasicCredential(signingKeyPair.getPublic(), signingKeyPair.getPrivate());
                signingCredential.setUsageType(UsageType.SIGNING);

                // Unknown or null algorithm names resolve to the RSA-SHA1 URI in
                // generateSignature.
                Signature signature = generateSignature(signingCert, signingCredential, signatureAlgorithm);
                // Attaching the signature creates its content references, so the digest loop below
                // must run after this line.
                saml.setSignature(signature);

                // A null digest algorithm, or one missing from digestAlgorithmMap, falls back to
                // the SHA-1 digest URI.
                for (ContentReference reference : signature.getContentReferences()) {
                    // Java implementation need this to be cast
                    ((SAMLObjectContentReference) reference).setDigestAlgorithm(digestAlgorithm != null
                            && digestAlgorithmMap.containsKey(digestAlgorithm)
                            ? digestAlgorithmMap.get(digestAlgorithm) : DEFAULT_DIGEST_ALGORITHM_STR);
                }

                // Create the XML object client prior to signing it
                try {
                    // Get marshaller
                    MarshallerFactory marshallerFactory = XMLObjectProviderRegistrySupport.getMarshallerFactory();
                    // Signer.signObject works on the marshalled DOM, so the object must be
                    // marshalled before either signing call.
                    Marshaller marshaller = marshallerFactory.getMarshaller(saml);

                    marshaller.marshall(saml);
                } catch (MarshallingException e) {
                    log.warn("Unexpected exception while marshalling SAML message", e);
                    // Throwing inside thenCompose completes the returned future exceptionally
                    // instead of reaching the caller directly.
                    throw new SamlException("Unexpected exception while marshalling SAML message", e);
                }

                // First signing, done before signingService.sign is started with the key pair.
                invokeSignObject(saml);

                return signingService.sign(signingKeyPair);
            }).thenCompose(signingKey -> {
                // Signs the same marshalled object again once signingService.sign has completed.
                // The value the future completes with is ignored.
                invokeSignObject(saml);
                return CompletableFuture.completedFuture(saml);
            });
    }

    /**
     * Completes with an empty Optional when the certificate is not to be included, so no lookup is
     * made.
     */
    private CompletableFuture<Optional<X509Certificate>> getSigningCertForKeyContainer(String keyContainer, boolean includeCert) {
        if (includeCert) {
            return signingService.getSigningCertificate(keyContainer);
        }
        return CompletableFuture.completedFuture(Optional.empty());
    }

    private void invokeSignObject(final SignableSAMLObject saml) {
        try {
            // The signature's credential and content references must already be set on it, which
            // signSamlObject does first.
            Signer.signObject(saml.getSignature());
        } catch (SignatureException e) {
            log.warn("Unexpected exception while signing SAML object", e);
            throw new SamlException("Unexpected exception while signing SAML object", e);
        }
    }

    /**
     * Generates a signature
     *
     * @param signingCert         signing certificates to be included in signature
     * @param signingCredential   signing credential object
     * @param signatureAlgorithm  signature algorithm
     * @return The generated signature
     * @throws SamlException If exceptions happen while adding the signture to the signer
     */
    private Signature generateSignature(Optional<X509Certificate> signingCert,
                                        BasicCredential signingCredential,
                                        final String signatureAlgorithm)
            throws SamlException {
        Signature signature =
                samlXmlObjectBuilder.buildXmlObject(Signature.DEFAULT_ELEMENT_NAME);

        signature.setSigningCredential(signingCredential);
        // Exclusive canonicalization without comments is applied whichever signature algorithm is
        // chosen.
        signature.setCanonicalizationAlgorithm(SignatureConstants.ALGO_ID_C14N_EXCL_OMIT_COMMENTS);
        signature.setSignatureAlgorithm(resolveSignatureAlgorithm(signatureAlgorithm));

        if (signingCert.isPresent()) {
            signature.setKeyInfo(generateKeyInfoWithSigningCert(signingCert.get()));
        }

        return signature;
    }

    /**
     * Builds KeyInfo holding one X509Data, which in turn holds exactly one Base64 certificate.
     */
    private KeyInfo generateKeyInfoWithSigningCert(X509Certificate signingCert)
            throws SamlException {

        org.opensaml.xmlsec.signature.X509Certificate x509CertElement =
                samlXmlObjectBuilder
                        .buildXmlObject(org.opensaml.xmlsec.signature.X509Certificate.DEFAULT_ELEMENT_NAME);


        try {
            x509CertElement.setValue(CertUtilities.convertCertToB64(signingCert));
        } catch (CertificateException e) {
            // Unlike marshalling and signing failures, this one is not logged here before being
            // rethrown.
            throw new SamlException("Unable to encode signing cert", e);
        }

        X509Data x509Data = samlXmlObjectBuilder.buildXmlObject(X509Data.DEFAULT_ELEMENT_NAME);
        x509Data.getX509Certificates().add(x509CertElement);

        KeyInfo keyInfo = samlXmlObjectBuilder.buildXmlObject(KeyInfo.DEFAULT_ELEMENT_NAME);
        keyInfo.getX509Datas().add(x509Data);
        return keyInfo;
    }

    /**
     * Null and names absent from signatureAlgorithmMap both count as not requested.
     */
    private boolean useRequestedSignatureAlgorithm(@Nullable final String signatureAlgorithm) {
        return signatureAlgorithm != null && signatureAlgorithmMap.containsKey(signatureAlgorithm);
    }

    private String resolveSignatureAlgorithm(@Nullable final String signatureAlgorithm) {
        return useRequestedSignatureAlgorithm(signatureAlgorithm)
                ? signatureAlgorithmMap.get(signatureAlgorithm) : DEFAULT_SIGNATURE_ALGORITHM_STR;
    }

}
