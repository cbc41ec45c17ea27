/*
 * Holds decrypted data as a string for the text decryption response.
 */
package com.vmware.vidm.crypto;

import com.vmware.vidm.common.media.AbstractMediaType;

import io.swagger.v3.oas.annotations.media.Schema;

@Schema(description = "Represents response for decrypted data.")
public class DecryptionResponseTextMedia extends AbstractMediaType {

    public static final String MEDIA_TYPE = Constants.MICROSERVICE_MEDIA_TYPE_BASE_NAME + ".decryption.response.text+json";
    private String plainText;

    public DecryptionResponseTextMedia() { }

    /**
     * The text is stored as given; no decoding happens here.
     */
    public DecryptionResponseTextMedia(String plainText) {
        this.plainText = plainText;
    }

    @Schema(description = "Decrypted data.")
    public String getPlainText() {
        return plainText;
    }

    @Override
    public String toString() {
        // Produces e.g. DecryptionResponseTextMedia{plainText='abc'} for "abc", with the text
        // itself included; a null value prints as 'null'.
        return "DecryptionResponseTextMedia{"
                + "plainText='" + plainText + '\''
                + '}';
    }
}
