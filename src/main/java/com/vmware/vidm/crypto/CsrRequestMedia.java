/*
 * Carries the subject DN and algorithm id used to generate a key pair and certificate signing
 * request, plus an optional certificate name that is length- and character-constrained.
 */
package com.vmware.vidm.crypto;

import com.vmware.vidm.common.media.AbstractMediaType;
import com.vmware.vidm.common.validations.AllowedCharConstraint;

import io.swagger.v3.oas.annotations.media.Schema;

import jakarta.annotation.Nullable;

@Schema(description = "CSR info for generating CSR.")
public class CsrRequestMedia extends AbstractMediaType {

    public static final String MEDIA_TYPE = Constants.MICROSERVICE_MEDIA_TYPE_BASE_NAME + ".csr.request+json";
    private String subjectDn;
    private String algorithmId;

    /**
     * Left null by the two-argument constructor; the schema marks only subjectDn and algorithmId
     * as required.
     */
    @Nullable private String certName;

    public CsrRequestMedia() { }

    public CsrRequestMedia(String subjectDn, String algorithmId) {
        this.subjectDn = subjectDn;
        this.algorithmId = algorithmId;
    }

    public CsrRequestMedia(String subjectDn, String algorithmId, @Nullable String certName) {
        this.subjectDn = subjectDn;
        this.algorithmId = algorithmId;
        this.certName = certName;
    }

    @Schema(description = "Subject DN for CSR generation.", requiredMode = Schema.RequiredMode.REQUIRED)
    public String getSubjectDn() {
        return subjectDn;
    }

    @Schema(description = "Algorithm Id for key pair generation. Utilize GET /algoirthms to find the list.", example = "ALG_RSA_3072_SHA256", requiredMode = Schema.RequiredMode.REQUIRED)
    public String getAlgorithmId() {
        return algorithmId;
    }

    /**
     * The constraint annotation is given a 256-character maximum, an allowed set of Unicode
     * letters and digits plus the characters -_@()+,./:?, and invalid.cert.name as its message
     * key.
     */
    @Schema(description = "Certificate name for CSR generation.")
    @AllowedCharConstraint(max = 256, allowedCharPattern = "\\p{L}\\p{N}\\-_@()+,./:?", message = "invalid.cert.name")
    public String getCertName() {
        return certName;
    }

}
