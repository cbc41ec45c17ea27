/*
 * Holds decrypted data in a raw byte array field and exposes it through a getter and a readable
 * toString.
 */
package com.vmware.vidm.crypto;

import com.vmware.vidm.common.media.AbstractMediaType;

import io.swagger.v3.oas.annotations.media.Schema;

import java.util.Arrays;

@Schema(description = "Represents response for decrypted base 64 encoded data bytes.")
public class DecryptionResponseByteMedia extends AbstractMediaType {

    public static final String MEDIA_TYPE = Constants.MICROSERVICE_MEDIA_TYPE_BASE_NAME + ".decryption.response.byte+json";
    private byte[] b64Data;

    public DecryptionResponseByteMedia() { }

    public DecryptionResponseByteMedia(byte[] b64Data) {
        this.b64Data = b64Data;
    }

    @Schema(description = "Decrypted data in base 64 encoded bytes.")
    public byte[] getB64Data() {
        return b64Data;
    }

    @Override
    public String toString() {
        // Arrays.toString prints element values, e.g. bytes 72 and 105 give b64Data=[72, 105],
        // instead of the array's identity; a null array prints as null.
        return "DecryptionResponseByteMedia{"
                + "b64Data=" + Arrays.toString(b64Data)
                + '}';
    }
}
