/*
 * Bean Validation check that a certificate string, when present, contains both the PEM begin and
 * end marker lines.
 */
package com.vmware.vidm.usergroup.validation;

import jakarta.validation.ConstraintValidator;
import jakarta.validation.ConstraintValidatorContext;

import org.apache.commons.lang3.StringUtils;

public class CertificateValidator implements ConstraintValidator<ValidCertificate, String> {
    @Override
    public boolean isValid(String certificate, ConstraintValidatorContext constraintValidatorContext) {

        if (certificate == null) {
            return true;
        }

        // Null passes, but empty or whitespace-only text fails.
        if (StringUtils.isBlank(certificate)) {
            return false;
        }

        // Only the presence of both markers is checked, not their order or the content between
        // them.
        if (!certificate.contains("-----BEGIN CERTIFICATE-----") || !certificate.contains("-----END CERTIFICATE-----")) {
            return false;
        }

        return true;
    }

}
