/*
 * Bean Validation check for the response-type constraint: the value must be non-blank and at most
 * 20 characters, and every space-separated token must be in ResponseType.RESPONSE_TYPES. Each
 * failure is logged and returns false rather than throwing.
 */
package com.vmware.vidm.accesscontrol.validation;

import com.vmware.vidm.accesscontrol.enums.ResponseType;

import jakarta.validation.ConstraintValidator;
import jakarta.validation.ConstraintValidatorContext;

import org.apache.commons.lang3.StringUtils;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class ResponseTypeValidator implements ConstraintValidator<ResponseTypeConstraint, String> {
    private static final Logger logger = LoggerFactory.getLogger(ResponseTypeValidator.class);

    private static final int RESPONSE_TYPE_MAX_LENGTH = 20;

    @Override
    public boolean isValid(String responseType, ConstraintValidatorContext constraintValidatorContext) {
        if (StringUtils.isBlank(responseType)) {
            return false;
        }

        if (responseType.length() > RESPONSE_TYPE_MAX_LENGTH) {
            logger.warn("Invalid length for response type.");
            return false;
        }

        // The split is on single spaces, so two adjacent spaces yield an empty token that is
        // checked like any other.
        for (String type : responseType.split(" ")) {
            if (!ResponseType.RESPONSE_TYPES.contains(type)) {
                logger.warn("Invalid type : {} provided.", type);
                return false;
            }
        }

        return true;
    }
}
