/*
 * Error raised when SCIM 2.0 data cannot be mapped, keyed by one of five message keys. Four
 * factories return a bare exception for user, filter, sub-attribute filter or attribute mapping
 * failures. invalidSchema also records the offending URI under PARAM_RESOURCE_NAME. The public
 * constructors let callers pair any key with a cause; the factories set no cause.
 */
package com.vmware.vidm.usergroup.provisioning.exceptions;

import com.vmware.vidm.common.exception.FormattableRuntimeException;

/**
 * Thrown when an exception occurs while trying to map data from scim 2.0 objects to domain objects or vice versa
 */
public class Scim20MappingException  extends FormattableRuntimeException {
    public static final String MSG_FAILED_USER_MAPPING = "scim.user.provision.map.error";
    public static final String MSG_FAILED_FILTER_MAPPING = "scim.user.filter.map.error";
    public static final String MSG_FAILED_SUB_ATTR_FILTER_MAPPING = "scim.subattr.filter.map.error";
    public static final String MSG_FAILED_ATTRIBUTE_MAPPING = "scim.attribute.map.error";
    /**
     * Only key that takes a parameter, PARAM_RESOURCE_NAME, set by invalidSchema.
     */
    public static final String INVALID_SCHEMA = "provisioning.invalid.schema";

    public static final String PARAM_RESOURCE_NAME = "resourceName";

    public Scim20MappingException(String messageKey) {
        super(messageKey);
    }

    public Scim20MappingException(String messageKey, Throwable ex) {
        super(messageKey, ex);
    }

    /**
     * Uses the user mapping key, MSG_FAILED_USER_MAPPING.
     */
    public static Scim20MappingException failedMapping() {
        return new Scim20MappingException(MSG_FAILED_USER_MAPPING);
    }

    public static Scim20MappingException failedFilterQueryMapping() {
        return new Scim20MappingException(MSG_FAILED_FILTER_MAPPING);
    }

    public static Scim20MappingException failedFilterParsingSubAttributes() {
        return new Scim20MappingException(MSG_FAILED_SUB_ATTR_FILTER_MAPPING);
    }

    public static Scim20MappingException failedAttributeMapping() {
        return new Scim20MappingException(MSG_FAILED_ATTRIBUTE_MAPPING);
    }

    public static Scim20MappingException invalidSchema(String uri) {
        // The cast is needed because addParameter is declared on the base type.
        return (Scim20MappingException)new Scim20MappingException(INVALID_SCHEMA)
                .addParameter(PARAM_RESOURCE_NAME, uri);
    }
}
