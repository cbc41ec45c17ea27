/*
 * Represents one PEM certificate and its filename as a JSON bean, exposed to the API under the
 * name "Certificate", with unknown properties ignored on read. Validation sits on the getters: the
 * filename must not be blank and the certificate must pass the ValidCertificate check, each
 * reporting a message key rather than text.
 */
package com.vmware.vidm.usergroup.broker.connector;

import com.fasterxml.jackson.annotation.JsonIgnoreProperties;
import com.vmware.vidm.usergroup.validation.ValidCertificate;

import io.swagger.v3.oas.annotations.media.Schema;

import jakarta.validation.constraints.NotBlank;

@Schema(
        name = "Certificate",
        description = "Represents an SSL certificate"
)
@JsonIgnoreProperties(ignoreUnknown = true)
public class LdapCertificate {

    private String filename;
    private String certificate;

    /**
     * Lets Jackson create an instance before it sets the properties.
     */
    public LdapCertificate() {

    }

    public LdapCertificate(String filename, String certificate) {
        this.filename = filename;
        this.certificate = certificate;
    }

    @Schema(
            description = "Filename of the certificate",
            example = "server.crt")
    @NotBlank(message = "ldapdirectoryconfig.certificate.filename.required")
    public String getFilename() {
        return filename;
    }

    public void setFilename(String filename) {
        this.filename = filename;
    }

    @Schema(
            description = "A certificate encoded in PEM format.",
            example = "[\"-----BEGIN CERTIFICATE-----\\n" +
                    "<encoded-certificate>\\n-----END CERTIFICATE-----\\")
    @ValidCertificate(message = "ldapdirectoryconfig.certificate.pem.required")
    public String getCertificate() {
        return certificate;
    }

    public void setCertificate(String certificate) {
        this.certificate = certificate;
    }

}
