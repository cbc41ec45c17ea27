/*
 * Builds the SAML metadata validation exception. Every instance carries the METADATA_MISSING key.
 * Only the "details" parameter differs, depending on whether the details text is itself a message
 * code.
 */
package com.vmware.vidm.federation.datastore.exception;

import com.vmware.vidm.common.exception.FormattableRuntimeException;

import org.springframework.context.support.DefaultMessageSourceResolvable;

public class SamlValidationExceptions extends FormattableRuntimeException {

    public static final String METADATA_MISSING = "saml.metadata.validate.error";
    public static final String DETAILS = "details";
    public static final String SAML_METADATA_VALIDATION_PREFIX = "saml.metadata.validation";

    public SamlValidationExceptions(String msgKey) {
        super(msgKey);
    }

    /**
     * A null details throws NullPointerException at startsWith, before any exception is built.
     */
    public static SamlValidationExceptions withInvalidMetadata(String details) {
        // Details such as "saml.metadata.validation.cert" are wrapped in a Spring
        // DefaultMessageSourceResolvable, so they can be resolved as a message code. Plain text
        // such as "bad cert" falls through and is stored as a literal string.
        if(details.startsWith(SAML_METADATA_VALIDATION_PREFIX)) {
            return (SamlValidationExceptions) new SamlValidationExceptions(
                    METADATA_MISSING).addParameter(DETAILS,
                    new DefaultMessageSourceResolvable(details));
        }

        return (SamlValidationExceptions) new SamlValidationExceptions(
                METADATA_MISSING).addParameter(DETAILS, details);
    }
}
