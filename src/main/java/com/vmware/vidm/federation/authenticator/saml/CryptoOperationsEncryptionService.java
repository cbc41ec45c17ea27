/*
 * Turns the encrypted symmetric keys of SAML encrypted content into OpenSAML credentials without
 * decrypting anything locally: each key's wrapped bytes and OAEP settings are packed into an
 * unwrap request for the CryptoOperations service. The work runs as a chain of futures. First the
 * tenant's encryption-certificate setting is read. Then, on the federation executor, keys are
 * parsed and unwrap calls are submitted. Finally each unwrapped key becomes a secret-key
 * credential. The injected bean carries no tenant; forTenant creates a copy bound to one tenant id
 * that shares the same collaborators.
 */
package com.vmware.vidm.federation.authenticator.saml;

import com.vmware.vidm.common.async.CompletableFutures;
import com.vmware.vidm.common.async.ContextPassingExecutor;
import com.vmware.vidm.crypto.KeyContainerType;
import com.vmware.vidm.crypto.UnwrapRequestMedia;
import com.vmware.vidm.crypto.operations.CryptoOperations;
import com.vmware.vidm.federation.cds.TenantConfigProvider;
import com.vmware.vidm.federation.utils.saml.EncryptionService;
import com.vmware.vidm.federation.utils.saml.SamlException;

import jakarta.annotation.Nonnull;

import java.util.Base64;
import java.util.List;
import java.util.concurrent.CompletableFuture;
import java.util.stream.Collectors;
import java.util.stream.Stream;

import javax.crypto.spec.SecretKeySpec;

import org.apache.xml.security.algorithms.JCEMapper;
import org.apache.xml.security.encryption.XMLCipher;
import org.apache.xml.security.encryption.XMLCipherInput;
import org.opensaml.security.credential.BasicCredential;
import org.opensaml.security.credential.Credential;
import org.opensaml.xmlsec.encryption.EncryptedKey;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.beans.factory.annotation.Qualifier;
import org.springframework.stereotype.Component;

@Component
public class CryptoOperationsEncryptionService implements EncryptionService {

    private static final Logger log = LoggerFactory.getLogger(CryptoOperationsEncryptionService.class);

    private CryptoOperations cryptoOperations;

    private TenantConfigProvider tenantConfigProvider;

    /**
     * Runs both async stages of getDecryptionCredentials, so parsing and credential building never
     * happen on the thread that completed the config lookup.
     */
    private ContextPassingExecutor executor;

    /**
     * Null on the Spring-injected bean and set only by the private constructor that forTenant
     * uses. It is passed to both the encryption-cert lookup and every unwrapKey call.
     */
    private String tenantId;

    @Autowired
    public CryptoOperationsEncryptionService(
            final CryptoOperations cryptoOperations,
            final TenantConfigProvider tenantConfigProvider,
            @Qualifier("businessOperationsExecutorFederation") ContextPassingExecutor executor) {
        this.cryptoOperations = cryptoOperations;
        this.tenantConfigProvider = tenantConfigProvider;
        this.executor = executor;
    }

    /**
     * Chains to the public constructor so the three collaborators are assigned in one place, then
     * adds the tenant binding.
     */
    private CryptoOperationsEncryptionService(
            final CryptoOperations cryptoOperations,
            final TenantConfigProvider tenantConfigProvider,
            final ContextPassingExecutor executor,
            final String tenantId) {
        this(cryptoOperations, tenantConfigProvider, executor);
        this.tenantId = tenantId;
    }

    /**
     * Returns a new instance on each call rather than mutating this one, so the shared bean stays
     * tenant-less and callers for different tenants cannot overwrite each other's tenant.
     */
    public CryptoOperationsEncryptionService forTenant(final String tenantId) {
        return new CryptoOperationsEncryptionService(
                this.cryptoOperations,
                this.tenantConfigProvider,
                this.executor,
                tenantId);
    }

    /**
     * Builds one BasicCredential per unwrap response, wrapping a SecretKeySpec of the
     * Base64-decoded key bytes under the caller's keyAlg (for example an AES JCE name). The key
     * container is SAMLENC when the tenant setting is Boolean.TRUE and SAML otherwise, and a null
     * setting also selects SAML. A failed config lookup, key parse or unwrap fails the returned
     * future.
     */
    @SuppressWarnings({"AbbreviationAsWordInName", "unchecked"})
    @Override
    public CompletableFuture<List<Credential>> getDecryptionCredentials(
            @Nonnull final List<EncryptedKey> encryptedKeys,
            @Nonnull final String keyAlg) {

        // The key stream is lazy and only runs when toList collects it inside the compose lambda,
        // one key at a time: parse, then submit its unwrap. A SamlException thrown by parsing
        // escapes the lambda and completes the returned future exceptionally.
        return tenantConfigProvider
                .isEncryptionCertEnabled(tenantId)
                .thenComposeAsync(useEncryptionCert -> {
                    // Pre-process keys and convert them into UnwrapRequestMedia
                    Stream<UnwrapRequestMedia> requestMediaStream = encryptedKeys.stream()
                                                                                 .map(encryptedKey -> {
                                                                                     try {
                                                                                         // Creates a fresh cipher for each key. UNWRAP_MODE
                                                                                         // with a null key is enough here because the cipher
                                                                                         // is only used to load the EncryptedKey structure,
                                                                                         // while the real unwrap happens in cryptoOperations.
                                                                                         XMLCipher xmlCipher =
                                                                                                 XMLCipher.getInstance();
                                                                                         xmlCipher.init(
                                                                                                 XMLCipher.UNWRAP_MODE,
                                                                                                 null);

                                                                                         // Re-reads OpenSAML's EncryptedKey through its DOM
                                                                                         // element into the XML security library's model,
                                                                                         // which exposes the cipher data and the
                                                                                         // EncryptionMethod details used below.
                                                                                         org.apache.xml.security.encryption.EncryptedKey
                                                                                                 encKey = xmlCipher
                                                                                                 .loadEncryptedKey(
                                                                                                         encryptedKey.getDOM());

                                                                                         XMLCipherInput cipherInput
                                                                                                 = new XMLCipherInput(
                                                                                                 encKey);
                                                                                         // Turns on the library's secure validation while the
                                                                                         // cipher data is resolved.
                                                                                         cipherInput
                                                                                                 .setSecureValidation(
                                                                                                         true);

                                                                                         // These are the still-wrapped key bytes; they are
                                                                                         // sent Base64-encoded and never decrypted in this
                                                                                         // process.
                                                                                         byte[] encryptedBytes
                                                                                                 = cipherInput
                                                                                                 .getBytes();

                                                                                         // The unwrap service receives the JCE algorithm name
                                                                                         // rather than the XML Encryption URI.
                                                                                         String algorithmFromUri =
                                                                                                 JCEMapper.translateURItoJCEID(
                                                                                                         encKey.getEncryptionMethod()
                                                                                                               .getAlgorithm());
                                                                                         UnwrapRequestMedia requestMedia
                                                                                                 = new UnwrapRequestMedia(
                                                                                                 Base64.getEncoder()
                                                                                                       .encodeToString(
                                                                                                               encryptedBytes),
                                                                                                 algorithmFromUri);
                                                                                         // The remote side never sees the XML, so the OAEP
                                                                                         // digest, MGF digest and optional parameters must
                                                                                         // travel in the request itself.
                                                                                         addParamsToRequestMedia(
                                                                                                 encKey,
                                                                                                 requestMedia);
                                                                                         return requestMedia;

                                                                                     } catch (Exception e) {
                                                                                         // Catches every failure, checked XML security
                                                                                         // exceptions included, because a lambda in
                                                                                         // Stream.map cannot throw checked exceptions. The
                                                                                         // failure is logged and rethrown unchecked as
                                                                                         // SamlException with the cause attached.
                                                                                         log.error(
                                                                                                 "Unexpected exception while processing encrypted key",
                                                                                                 e);
                                                                                         throw new SamlException(
                                                                                                 "Unexpected exception "
                                                                                                         +
                                                                                                         "while " +
                                                                                                         "processing " +
                                                                                                         "encrypted " +
                                                                                                         "key", e);
                                                                                     }
                                                                                 });

                    // Unwrap the keys asynchronously.Create one Request for each Key
                    return CompletableFutures.allOf(
                            requestMediaStream.map(request -> cryptoOperations.unwrapKey(tenantId, Boolean.TRUE.equals(
                                    useEncryptionCert) ? KeyContainerType.SAMLENC : KeyContainerType.SAML, request))
                                              .toList());
                }, executor)
                .thenApplyAsync(responseMediaList ->
                        responseMediaList.stream()
                                         .map(responseMedia ->
                                                      new BasicCredential(
                                                              new SecretKeySpec(
                                                                      Base64.getDecoder()
                                                                            .decode(responseMedia.getB64Data()),
                                                                      keyAlg))
                                         ).collect(Collectors.toList()), executor);
    }

    /**
     * Copies the RSA-OAEP parameters of the encrypted key into the unwrap request.
     * @param encKey org.apache.xml.security.encryption.EncryptedKey
     * @param requestMedia UnwrapRequestMedia
     */
    private static void addParamsToRequestMedia(
            org.apache.xml.security.encryption.EncryptedKey encKey, UnwrapRequestMedia requestMedia) {
        // All four values are read up front, and any of them may be null when the EncryptionMethod
        // lacks the matching child element.
        String encryptionAlgorithm = encKey.getEncryptionMethod().getAlgorithm();
        String digestAlgorithm = encKey.getEncryptionMethod().getDigestAlgorithm();
        String mgfAlgorithm = encKey.getEncryptionMethod().getMGFAlgorithm();
        byte[] oaepParam = encKey.getEncryptionMethod().getOAEPparams();

        // Only the two RSA-OAEP URIs get OAEP settings; keys using any other transport algorithm
        // leave the request media untouched.
        if ("http://www.w3.org/2001/04/xmlenc#rsa-oaep-mgf1p".equals(encryptionAlgorithm) ||
                "http://www.w3.org/2009/xmlenc11#rsa-oaep".equals(encryptionAlgorithm)) {
            // Defaults to SHA-1 when no DigestMethod is present; otherwise the URI is translated,
            // so the xmlenc sha256 digest URI becomes SHA-256.
            String jceDigestAlgorithm = "SHA-1";

            if (null != digestAlgorithm) {
                jceDigestAlgorithm = JCEMapper.translateURItoJCEID(digestAlgorithm);
            }

            // The MGF hash defaults to SHA-1, and mgf1p always keeps it. Only the xmlenc11
            // rsa-oaep algorithm reads the MGF element. For example, mgf1sha384 gives SHA-384,
            // while an absent or unrecognised MGF URI leaves SHA-1.
            String mgfAlgo = "SHA-1";
            if ("http://www.w3.org/2009/xmlenc11#rsa-oaep".equals(encryptionAlgorithm)) {
                if ("http://www.w3.org/2009/xmlenc11#mgf1sha256".equals(mgfAlgorithm)) {
                    mgfAlgo = "SHA-256";
                } else if ("http://www.w3.org/2009/xmlenc11#mgf1sha384".equals(mgfAlgorithm)) {
                    mgfAlgo = "SHA-384";
                } else if ("http://www.w3.org/2009/xmlenc11#mgf1sha512".equals(mgfAlgorithm)) {
                    mgfAlgo = "SHA-512";
                }
            }

            // The OAEP parameters are optional and are sent Base64-encoded only when the
            // EncryptionMethod carries them.
            if (null != oaepParam) {
                requestMedia.setOaepParam(Base64.getEncoder().encodeToString(oaepParam));
            }
            // Both digest names are always set for OAEP keys, even when each one fell back to
            // SHA-1.
            requestMedia.setOaepDigestAlgorithm(jceDigestAlgorithm);
            requestMedia.setOaepMgfDigestAlgorithm(mgfAlgo);
        }

    }
}
