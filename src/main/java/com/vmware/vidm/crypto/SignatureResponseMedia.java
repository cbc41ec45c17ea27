/*
 * Returns a signature as base64 text together with the name of the signature algorithm that
 * produced it, so a verifier knows which algorithm to apply.
 */
package com.vmware.vidm.crypto;

import com.vmware.vidm.common.media.AbstractMediaType;

import io.swagger.v3.oas.annotations.media.Schema;

@Schema(description = "Response media containing signature.")
public class SignatureResponseMedia extends AbstractMediaType {

    public static final String MEDIA_TYPE = Constants.MICROSERVICE_MEDIA_TYPE_BASE_NAME + ".signature.response+json";
    private String b64Data;
    private String signatureAlgorithm;

    public SignatureResponseMedia() { }

    /**
     * Both values are set together; the no-argument constructor leaves both null.
     */
    public SignatureResponseMedia(String b64Data, String signatureAlgorithm) {
        this.b64Data = b64Data;
        this.signatureAlgorithm = signatureAlgorithm;
    }

    @Schema(description = "Base 64 encoded signature data.")
    public String getB64Data() {
        return b64Data;
    }
    @Schema(description = "Signature algorithm used.")
    public String getSignatureAlgorithm() {
        return signatureAlgorithm;
    }
}
