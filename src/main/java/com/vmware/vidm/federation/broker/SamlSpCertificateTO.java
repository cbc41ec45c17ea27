/*
 * Describes one service-provider certificate as it appears in the metadata response. It holds the
 * PEM text plus issuer, subject and expiry details, and exposes them through plain getters and
 * setters. Swagger marks only the certificate as required.
 */
package com.vmware.vidm.federation.broker;

import com.fasterxml.jackson.annotation.JsonIgnoreProperties;
import com.fasterxml.jackson.annotation.JsonProperty;

import io.swagger.v3.oas.annotations.media.Schema;

import java.time.LocalDate;

@Schema(description = "Represents a certificate returned in SAML Service Provider metadata")
@JsonIgnoreProperties(ignoreUnknown = true)
public class SamlSpCertificateTO {

    private String certificate;
    private String issuer;
    private String subject;
    /**
     * A LocalDate holds a calendar date with no time or zone, so the time of day at which the
     * certificate expires is not represented.
     */
    private LocalDate expireDate;

    /**
     * REQUIRED only shapes the generated schema; no validation annotation here rejects a null
     * certificate.
     */
    @Schema(description = "The certificate in PEM format",
        example = "-----BEGIN CERTIFICATE-----\nMIICMzCCAZygAwIBAgIJALiPnVsvq8dsMA0GCSqGSIb3DQEBBQUAMFMxCzAJBgNV\n"
            + "BAYTAlVTMQwwCgYDVQQIEwNmb28xDDAKBgNVBAcTA2ZvbzEMMAoGA1UEChMDZm9v\n"
            + "MQwwCgYDVQQLEwNmb28xDDAKBgNVBAMTA2ZvbzAeFw0xMzAzMTkxNTQwMTlaFw0x\n"
            + "ODAzMTgxNTQwMTlaMFMxCzAJBgNVBAYTAlVTMQwwCgYDVQQIEwNmb28xDDAKBgNV\n"
            + "BAcTA2ZvbzEMMAoGA1UEChMDZm9vMQwwCgYDVQQLEwNmb28xDDAKBgNVBAMTA2Zv\n"
            + "bzCBnzANBgkqhkiG9w0BAQEFAAOBjQAwgYkCgYEAzdGfxi9CNbMf1UUcvDQh7MYB\n"
            + "OveIHyc0E0KIbhjK5FkCBU4CiZrbfHagaW7ZEcN0tt3EvpbOMxxc/ZQU2WN/s/wP\n"
            + "xph0pSfsfFsTKM4RhTWD2v4fgk+xZiKd1p0+L4hTtpwnEw0uXRVd0ki6muwV5y/P\n"
            + "+5FHUeldq+pgTcgzuK8CAwEAAaMPMA0wCwYDVR0PBAQDAgLkMA0GCSqGSIb3DQEB\n"
            + "BQUAA4GBAJiDAAtY0mQQeuxWdzLRzXmjvdSuL9GoyT3BF/jSnpxz5/58dba8pWen\n"
            + "v3pj4P3w5DoOso0rzkZy2jEsEitlVM2mLSbQpMM+MUVQCQoiG6W9xuCFuxSrwPIS\n"
            + "pAqEAuV4DNoxQKKWmhVv+J0ptMWD25Pnpxeq5sXzghfJnslJlQND\n-----END CERTIFICATE-----",
        requiredMode = Schema.RequiredMode.REQUIRED
    )
    public String getCertificate() {
        return certificate;
    }

    public void setCertificate(String certificate) {
        this.certificate = certificate;
    }

    /**
     * READ_ONLY marks issuer and subject as output in the schema, yet the public setters still let
     * Jackson bind them from input.
     */
    @Schema(description = "Issuer information from the certificate",
        example = "C=US, O=myorg, CN=Identity Broker",
        accessMode = Schema.AccessMode.READ_ONLY)
    public String getIssuer() {
        return issuer;
    }

    public void setIssuer(String issuer) {
        this.issuer = issuer;
    }

    @Schema(description = "Subject information from the certificate",
        example = "C=US, O=myorg, CN=Identity Broker",
        accessMode = Schema.AccessMode.READ_ONLY)
    public String getSubject() {
        return subject;
    }

    public void setSubject(String subject) {
        this.subject = subject;
    }

    @JsonProperty("expire_date")
    @Schema(description = "Expiration date on certificate in ISO 8601 date format",
        example = "2025-06-12",
        accessMode = Schema.AccessMode.READ_ONLY)
    public LocalDate getExpireDate() {
        return expireDate;
    }

    public void setExpireDate(LocalDate expireDate) {
        this.expireDate = expireDate;
    }
}
