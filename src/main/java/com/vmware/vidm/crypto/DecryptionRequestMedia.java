/*
 * Carries cipher text to decrypt together with the name-value encryption context that must match
 * the one used at encryption time.
 */
package com.vmware.vidm.crypto;

import com.vmware.vidm.common.media.AbstractMediaType;

import io.swagger.v3.oas.annotations.media.Schema;

import java.util.HashMap;
import java.util.Map;

@Schema(description = "Contains cipher text which needs to be decrypted.")
public class DecryptionRequestMedia extends AbstractMediaType {

    public static final String MEDIA_TYPE = Constants.MICROSERVICE_MEDIA_TYPE_BASE_NAME + ".decryption.request+json";
    private String cipherText;
    /**
     * Starts as an empty map, so a request sent without a context reads an empty map rather than
     * null, unless withEncryptionContext(null) is called.
     */
    private Map<String, String> encryptionContext = new HashMap<>();

    public DecryptionRequestMedia() { }

    public DecryptionRequestMedia(String cipherText) {
        this.cipherText = cipherText;
    }

    @Schema(description = "Cipher text to be decrypted.")
    public String getCipherText() {
        return cipherText;
    }

    @Schema(description = "Name-value pair that specifies the encryption context to be used for decryption. "
            + "All the name-value pairs supplied for the encryption must be supplied for decryption, "
            + "else decryption will fail.")
    public Map<String, String> getEncryptionContext() {
        return encryptionContext;
    }

    /**
     * Replaces the map with the caller's own instance rather than merging into the default, so
     * later changes to that map show through here; returns this for chaining, e.g. new
     * DecryptionRequestMedia(ct).withEncryptionContext(ctx).
     */
    public DecryptionRequestMedia withEncryptionContext(Map<String, String> encryptionContext) {
        this.encryptionContext = encryptionContext;
        return this;
    }
}
