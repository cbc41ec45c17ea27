/*
 * Returns the generated CSR text for a CA to sign, optionally with a certificate name.
 */
package com.vmware.vidm.crypto;

import com.vmware.vidm.common.media.AbstractMediaType;

import io.swagger.v3.oas.annotations.media.Schema;

import jakarta.annotation.Nullable;

@Schema(description = "Response media containing CSR.")
public class CsrResponseMedia extends AbstractMediaType {

    public static final String MEDIA_TYPE = Constants.MICROSERVICE_MEDIA_TYPE_BASE_NAME + ".csr.response+json";
    private String csr;

    @Nullable private String certName;

    public CsrResponseMedia() { }

    /**
     * Leaves certName null.
     */
    public CsrResponseMedia(String csr) {
        this.csr = csr;
    }

    /**
     * Sets both fields; certName is still null if the caller passes null.
     */
    public CsrResponseMedia(String csr, String certName) {
        this.csr = csr;
        this.certName = certName;
    }

    @Schema(description = "CSR, which can be used by CA to sign.")
    public String getCsr() {
        return csr;
    }

    @Schema(description = "Certificate name for the generated csr")
    public String getCertName() {
        return certName;
    }
}
