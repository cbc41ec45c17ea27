/*
 * Carries a string to encrypt plus an optional encryption context; both are set through fluent
 * with-methods, since the class declares no constructors of its own.
 */
package com.vmware.vidm.crypto;

import com.vmware.vidm.common.media.AbstractMediaType;

import io.swagger.v3.oas.annotations.media.Schema;

import java.util.HashMap;
import java.util.Map;

@Schema(description = "Contains data which needs to be encrypted. Data will be in String form.")
public class EncryptionRequestTextMedia extends AbstractMediaType {

    public static final String MEDIA_TYPE = Constants.MICROSERVICE_MEDIA_TYPE_BASE_NAME + ".encryption.request.text+json";
    private String plainText;
    /**
     * Empty by default, so getEncryptionContext returns an empty map until a context is supplied.
     */
    private Map<String, String> encryptionContext = new HashMap<>();

    @Schema(description = "Text to be encrypted.")
    public String getPlainText() {
        return plainText;
    }

    /**
     * Returns this so setup reads as new
     * EncryptionRequestTextMedia().withPlainText(text).withEncryptionContext(ctx).
     */
    public EncryptionRequestTextMedia withPlainText(String plainText) {
        this.plainText = plainText;
        return this;
    }

    @Schema(description = "Name-value pair that specifies the encryption context to be used for authenticated encryption. If used here, the same value must be supplied to the Decrypt API or decryption will fail.")
    public Map<String, String> getEncryptionContext() {
        return encryptionContext;
    }

    /**
     * Keeps the passed map by reference instead of copying its entries.
     */
    public EncryptionRequestTextMedia withEncryptionContext(Map<String, String> encryptionContext) {
        this.encryptionContext = encryptionContext;
        return this;
    }
}
