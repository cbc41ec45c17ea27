/*
 * Carries one certificate as PEM text under its own media type, with an empty constructor and one
 * that takes the PEM string.
 */
package com.vmware.vidm.crypto;

import com.vmware.vidm.common.media.AbstractMediaType;

import io.swagger.v3.oas.annotations.media.Schema;

/**
 * A public certificate in PEM X509Certificate form.
 */
@Schema(description = "Media containing a certificate in PEM format.")
public class CertificateMedia extends AbstractMediaType {

    /**
     * Built from the service's shared media type prefix, so it follows any change to that
     * constant.
     */
    public static final String MEDIA_TYPE = Constants.MICROSERVICE_MEDIA_TYPE_BASE_NAME + ".certificate+json";

    private String cert;

    public CertificateMedia() { }

    public CertificateMedia(String cert) {
        this.cert = cert;
    }

    @Schema(description = "X509Certificate in PEM format.")
    public String getCert() {
        return cert;
    }

    public void setCert(String cert) {
        this.cert = cert;
    }
}
