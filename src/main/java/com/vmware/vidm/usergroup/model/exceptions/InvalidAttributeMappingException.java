/*
 * Describes attribute mappings that fail checks: either aliases that do not exist or entries whose
 * required directory name is empty. Both factories attach the offending names as one collection
 * under the parameter "attrNames". The public constructor accepts any key and adds no parameter.
 */
package com.vmware.vidm.usergroup.model.exceptions;

import com.vmware.vidm.common.exception.FormattableRuntimeException;

import java.util.Collection;

public class InvalidAttributeMappingException extends FormattableRuntimeException {

    public static final String NON_EXISTING_ATTRIBUTE_ALIAS = "non.existing.attribute.alias";
    public static final String EMPTY_REQUIRED_DIRECTORY_NAME = "ldapuserattributemapping.invalid.directoryname";

    public static final String INVALID_ATTRIBUTE_MAPPING_NAMES_PARAM = "attrNames";

    public InvalidAttributeMappingException(String key) {
        super(key);
    }

    /**
     * The collection is passed as is, so the parameter holds exactly the names the caller
     * collected; the cast restores this type after addParameter.
     */
    public static InvalidAttributeMappingException withInvalidAttributeMappingNames(
                                                            Collection<String> invalidAttributeMappingNames) {

        return (InvalidAttributeMappingException) new InvalidAttributeMappingException(
                            NON_EXISTING_ATTRIBUTE_ALIAS)
                                .addParameter(INVALID_ATTRIBUTE_MAPPING_NAMES_PARAM, invalidAttributeMappingNames);
    }

    public static InvalidAttributeMappingException withEmptyRequiredDirectoryNames(
                                                           Collection<String> invalidAttributeMappingNames) {

        return (InvalidAttributeMappingException) new InvalidAttributeMappingException(
                            EMPTY_REQUIRED_DIRECTORY_NAME)
                                .addParameter(INVALID_ATTRIBUTE_MAPPING_NAMES_PARAM, invalidAttributeMappingNames);
    }
}
