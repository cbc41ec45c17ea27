/*
 * Carries base64 text to be signed by a private key; the field is a String, unlike the byte array
 * used by the byte encryption request.
 */
package com.vmware.vidm.crypto;

import com.vmware.vidm.common.media.AbstractMediaType;

import io.swagger.v3.oas.annotations.media.Schema;

@Schema(description = "Request media which contains base 64 encoded data to be signed by a private key.")
public class SignatureRequestMedia extends AbstractMediaType {

    public static final String MEDIA_TYPE = Constants.MICROSERVICE_MEDIA_TYPE_BASE_NAME + ".signature.request+json";
    private String b64Data;

    public SignatureRequestMedia() { }

    /**
     * Stores the text as given; no base64 check is made here.
     */
    public SignatureRequestMedia(String b64Data) {
        this.b64Data = b64Data;
    }

    @Schema(description = "Base64 encoded data to be signed.")
    public String getB64Data() {
        return b64Data;
    }

}
