/*
 * Runtime exception for timeouts while calling an OIDC endpoint, built only through its factory,
 * which attaches the URL under "configUrl". Its message key has the same text as
 * OidcIdpConfigurationException, so callers tell the two apart by type.
 */
package com.vmware.vidm.federation.oidc;

import com.vmware.vidm.common.exception.FormattableRuntimeException;

public class OidcIdpTimeoutException extends FormattableRuntimeException {

    public static final String MESSAGE_KEY = "oidc.config.api.validation.error";

    private static final String PARAM_CONFIG_URL = "configUrl";

    private OidcIdpTimeoutException(String msgKey, Throwable cause) {
        super(msgKey, cause);
    }

    public static OidcIdpTimeoutException anOidIdpTimeoutException(String configUrl,
                                                                   Throwable cause) {
        return (OidcIdpTimeoutException) new OidcIdpTimeoutException(MESSAGE_KEY, cause)
                .addParameter(PARAM_CONFIG_URL, configUrl);
    }
}
