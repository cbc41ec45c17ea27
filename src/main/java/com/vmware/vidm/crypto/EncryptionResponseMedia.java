/*
 * Returns the result of an encryption as a single cipher text string.
 */
package com.vmware.vidm.crypto;

import com.vmware.vidm.common.media.AbstractMediaType;

import io.swagger.v3.oas.annotations.media.Schema;

@Schema(description = "Represents response for encrypted data.")
public class EncryptionResponseMedia extends AbstractMediaType {

    public static final String MEDIA_TYPE = Constants.MICROSERVICE_MEDIA_TYPE_BASE_NAME + ".encryption.response+json";
    private String cipherText;

    public EncryptionResponseMedia() { }

    /**
     * Stores the cipher text as given; no encoding is applied here.
     */
    public EncryptionResponseMedia(String cipherText) {
        this.cipherText = cipherText;
    }

    @Schema(description = "The encrypted data (Base64 encoded)")
    public String getCipherText() {
        return cipherText;
    }

    @Override
    public String toString() {
        // Formats as EncryptionResponseMedia{cipherText='...'} with the value quoted, so a null
        // value shows as 'null'.
        return "EncryptionResponseMedia{"
                + "cipherText='" + cipherText + '\''
                + '}';
    }
}
