/*
 * Carries bytes to encrypt along with an optional encryption context that the decrypt request must
 * repeat for decryption to succeed.
 */
package com.vmware.vidm.crypto;

import com.vmware.vidm.common.media.AbstractMediaType;

import io.swagger.v3.oas.annotations.media.Schema;

import java.util.HashMap;
import java.util.Map;

@Schema(description = "Contains data which needs to be encrypted. Data will be in base64 encoded bytes form.")
public class EncryptionRequestByteMedia extends AbstractMediaType {

    public static final String MEDIA_TYPE = Constants.MICROSERVICE_MEDIA_TYPE_BASE_NAME + ".encryption.request.byte+json";
    private byte[] b64Data;
    /**
     * Defaults to an empty map, so callers that never set a context read an empty map, not null.
     */
    private Map<String, String> encryptionContext = new HashMap<>();

    public EncryptionRequestByteMedia() { }

    public EncryptionRequestByteMedia(byte[] b64Data) {
        this.b64Data = b64Data;
    }

    @Schema(description = "Base64 encoded data bytes to be encrypted.")
    public byte[] getB64Data() {
        return b64Data;
    }

    @Schema(description = "Name-value pair that specifies the encryption context to be used for authenticated encryption. "
            + "If used here, the same value must be supplied to the Decrypt API or decryption will fail.")
    public Map<String, String> getEncryptionContext() {
        return encryptionContext;
    }

    /**
     * Swaps in the caller's map object itself, so the default is discarded and a null argument
     * makes getEncryptionContext return null; returns this to allow chaining after the
     * constructor.
     */
    public EncryptionRequestByteMedia withEncryptionContext(Map<String, String> encryptionContext) {
        this.encryptionContext = encryptionContext;
        return this;
    }
}
