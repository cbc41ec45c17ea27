/*
 * Reports a generated key by its algorithm id and, depending on the constructor used, either a
 * certificate name or a key id with status; no field holds key material.
 */
package com.vmware.vidm.crypto;

import com.vmware.vidm.common.media.AbstractMediaType;

import io.swagger.v3.oas.annotations.media.Schema;

@Schema(description = "Will describe generated crypto key along with algorithmId and key size used. (No key material returned)")
public class CryptoKeyResponseMedia extends AbstractMediaType {

    public static final String MEDIA_TYPE = Constants.MICROSERVICE_MEDIA_TYPE_BASE_NAME + ".key.response+json";
    private String algorithmId;
    private String certName;
    private String kid;
    private String keyStatus;

    public CryptoKeyResponseMedia() {
    }

    /**
     * Sets only the algorithm id; certName, kid and keyStatus stay null.
     */
    public CryptoKeyResponseMedia(String algorithmId) {
        this.algorithmId = algorithmId;
    }

    /**
     * Certificate-name variant: kid and keyStatus stay null.
     */
    public CryptoKeyResponseMedia(String algorithmId, String certName) {
        this.algorithmId = algorithmId;
        this.certName = certName;
    }

    /**
     * Key-id variant: certName stays null, so a response built through these constructors holds
     * either a certificate name or a kid, never both.
     */
    public CryptoKeyResponseMedia(String algorithmId, String kid, String keyStatus) {
        this.algorithmId = algorithmId;
        this.kid = kid;
        this.keyStatus = keyStatus;
    }

    @Schema(description = "Algorithm id.")
    public String getAlgorithmId() {
        return algorithmId;
    }

    @Schema(description = "Certificate name")
    public String getCertName() {
        return certName;
    }

    @Schema(description = "Key id of key")
    public String getKid() {
        return kid;
    }

    @Schema(description = "Key Status")
    public String getKeyStatus() {
        return keyStatus;
    }
}
