/*
 * Message-keyed runtime exception for OIDC configuration failures. The private constructor means
 * it is built only through two factories: one attaches the configuration URL under "configUrl" to
 * the validation-error key, and the other uses the certificate-error key with a fixed
 * "trustCertificates" parameter. Each factory casts the result of addParameter back to this type.
 */
package com.vmware.vidm.federation.oidc;

import com.vmware.vidm.common.exception.FormattableRuntimeException;

public class OidcIdpConfigurationException extends FormattableRuntimeException {

    public static final String MESSAGE_KEY = "oidc.config.api.validation.error";

    public static final String CERT_MESSAGE_KEY = "oidc.config.api.certificate.error";

    private static final String PARAM_CONFIG_URL = "configUrl";
    private static final String PARAM_CERT = "trustCertificates";

    private OidcIdpConfigurationException(String msgKey, Throwable cause) {
        super(msgKey, cause);
    }

    public static OidcIdpConfigurationException anOidIdpConfigurationException(String configUrl,
                                                                                Throwable cause) {
        return (OidcIdpConfigurationException) new OidcIdpConfigurationException(MESSAGE_KEY, cause)
                .addParameter(PARAM_CONFIG_URL, configUrl);
    }

    public static OidcIdpConfigurationException anOidcIdpCertificateException(Throwable cause) {
        return (OidcIdpConfigurationException) new OidcIdpConfigurationException(CERT_MESSAGE_KEY, cause)
                .addParameter(PARAM_CERT, "certificate(s)_unknown");
    }
}
