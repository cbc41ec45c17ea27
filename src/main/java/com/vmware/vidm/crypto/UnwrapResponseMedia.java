/*
 * Holds the Base64 text of an unwrap result as a response body, set once through the constructor
 * and read back through a single getter.
 */
package com.vmware.vidm.crypto;

import com.vmware.vidm.common.media.AbstractMediaType;

import io.swagger.v3.oas.annotations.media.Schema;

@Schema(description = "Response media containing unwrapped data")
public class UnwrapResponseMedia extends AbstractMediaType {
    private String b64Data;
    public static final String MEDIA_TYPE = "application/vnd.vmware.vidm.crypto.unwrap.response+json";

    public UnwrapResponseMedia() {}

    /**
     * Stores the string as passed, without encoding or checking it.
     */
    public UnwrapResponseMedia(String data) {
        b64Data = data;
    }

    @Schema(description = "Base 64 encoded unwrapped data.")
    public String getB64Data() {
        return b64Data;
    }
}
