/*
 * Carries base64 cipher text to unwrap with a private key, the encryption algorithm name, and
 * optional OAEP settings: main digest, mask-generation digest and a base64 parameter.
 */
package com.vmware.vidm.crypto;

import com.vmware.vidm.common.media.AbstractMediaType;

import io.swagger.v3.oas.annotations.media.Schema;

@Schema(description = "Request media which contains base 64 encoded data to be unwrapped by a private key.")
public class UnwrapRequestMedia extends AbstractMediaType {

    public static final String MEDIA_TYPE = Constants.MICROSERVICE_MEDIA_TYPE_BASE_NAME + ".unwrap.request+json";
    private String cipherText;
    private String encryptionAlgorithm;
    private String oaepDigestAlgorithm;
    private String oaepMgfDigestAlgorithm;
    private String oaepParam;

    public UnwrapRequestMedia() { }

    /**
     * The constructor's algorithm argument fills encryptionAlgorithm; the three OAEP fields are
     * not set here and stay null until their setters are called.
     */
    public UnwrapRequestMedia(String cipherText, String algorithm) {
        this.cipherText = cipherText;
        this.encryptionAlgorithm = algorithm;
    }

    @Schema(description = "Base64 encoded data to be unwrapped.")
    public String getCipherText() {
        return cipherText;
    }

    @Schema(description = "algorithm.")
    public String getEncryptionAlgorithm() {
        return encryptionAlgorithm;
    }

    @Schema(description = "base 64 encoded oaepParam.")
    public String getOaepParam() {
        return oaepParam;
    }

    /**
     * Unlike the other request media here, this class exposes plain setters, so OAEP settings are
     * filled after construction, e.g. new UnwrapRequestMedia(ct, alg) followed by
     * setOaepDigestAlgorithm(d) and setOaepMgfDigestAlgorithm(m).
     */
    public void setOaepParam(String oaepParam) {
        this.oaepParam = oaepParam;
    }

    @Schema(description = "base 64 encoded oaepParam. SHA1 or SHA-256 or SHA-384 or ")
    public String getOaepDigestAlgorithm() {
        return oaepDigestAlgorithm;
    }

    /**
     * Stored as given, with no check against the digest names listed in the schema text.
     */
    public void setOaepDigestAlgorithm(String oaepDigestAlgorithm) {
        this.oaepDigestAlgorithm = oaepDigestAlgorithm;
    }

    @Schema(description = "base 64 encoded oaepParam.")
    public String getOaepMgfDigestAlgorithm() {
        return oaepMgfDigestAlgorithm;
    }

    public void setOaepMgfDigestAlgorithm(String oaepMgfDigestAlgorithm) {
        this.oaepMgfDigestAlgorithm = oaepMgfDigestAlgorithm;
    }
}
