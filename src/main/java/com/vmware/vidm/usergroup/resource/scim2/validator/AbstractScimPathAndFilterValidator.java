package com.vmware.vidm.usergroup.resource.scim2.validator;

import com.fasterxml.jackson.core.JsonProcessingException;
import com.fasterxml.jackson.databind.ObjectMapper;
import com.unboundid.scim2.common.Path;
import com.unboundid.scim2.common.exceptions.ScimException;
import com.unboundid.scim2.common.filters.Filter;
import com.unboundid.scim2.common.types.Meta;
import com.unboundid.scim2.common.utils.JsonUtils;
import com.vmware.vidm.usergroup.model.exceptions.scim.ScimAttributesConversionException;
import com.vmware.vidm.usergroup.resource.exception.BadResourceAttributeValueFormatException;
import com.vmware.vidm.usergroup.resource.scim2.InvalidPathOrFilterException;
import com.vmware.vidm.usergroup.resource.util.FieldTrimmer;

import jakarta.annotation.Nullable;
import jakarta.validation.ConstraintViolation;
import jakarta.validation.ConstraintViolationException;
import jakarta.validation.Validator;

import java.nio.charset.StandardCharsets;
import java.util.Base64;
import java.util.Calendar;
import java.util.Optional;
import java.util.Set;
import java.util.function.Function;

import javax.annotation.ParametersAreNonnullByDefault;

import org.apache.commons.lang3.StringUtils;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * SCIM path and filter validator.
 *
 * Every SCIM attribute is captured into a field of some POJO class.
 * When validating an attribute and its value from a path or filter, ScimPathValidator.validate() does the following:
 * 1. find the class and field name (the attribute could belong to the resource, Meta or an extension schema)
 * 2. convert the value of the attribute to the type of that field
 * 3. invoke {@link Validator#validateValue(Class, String, Object, Class[])} with the field's class
 *    to perform all the validations defined on that field
 */
@ParametersAreNonnullByDefault
abstract class AbstractScimPathAndFilterValidator
        implements com.vmware.vidm.usergroup.resource.scim2.validator.ScimPathValidator {
    private static final Logger log = LoggerFactory.getLogger(AbstractScimPathAndFilterValidator.class);

    private final Validator validator;
    // Use specially configured ObjectMapper to properly process date-time as well
    private final ObjectMapper scim2ObjectMapper;

    private final ValidatingFilterVisitor validatingFilterVisitor;

    protected final FieldTrimmer fieldTrimmer;
    protected final ScimPathValidator scimPathValidator;

    /**
     * One inner path validator and one filter visitor are built per instance and reused for every
     * call.
     */
    protected AbstractScimPathAndFilterValidator(final Validator validator,
                                                 final FieldTrimmer fieldTrimmer) {
        this.validator = validator;
        this.scim2ObjectMapper = JsonUtils.createObjectMapper();
        this.fieldTrimmer = fieldTrimmer;
        this.scimPathValidator = new ScimPathValidator();
        this.validatingFilterVisitor = new ValidatingFilterVisitor();
    }

    /**
     * SCIM2 filter validation.
     * The filter tree is traversed with the validating filter visitor; every attribute and its value
     * are verified against the field name and the type corresponding to that attribute.
     * @see #convertResourceAttributeValue(FieldAndClass, PathComponents, String)
     * @see #getClassAndFieldName(PathComponents)
     */
    @Nullable
    public Filter validateFilter(@Nullable final Filter scimFilter)
            throws InvalidPathOrFilterException {
        // A top-level filter has no enclosing path, so the visitor gets null path components.
        validateFilterInternal(scimFilter, Optional.empty());
        return scimFilter;
    }

    private void validateFilterInternal(@Nullable final Filter scimFilter,
                                        final Optional<PathComponents> pathComponentsOptional)
            throws InvalidPathOrFilterException {
        if (null == scimFilter) {
            return; // Nothing to do, filter not provided
        }
        // ScimException comes from visiting the filter; the other three come from attribute
        // resolution, value conversion and Bean Validation. All are reported as one
        // InvalidPathOrFilterException.
        try {
            // Note. Any errors thrown during conversion or validation will be reported
            // in one or another listed exceptions and we treat all of them as invalid request
            scimFilter.visit(validatingFilterVisitor,
                    new ValidatingFilterVisitor.FilterVisitorParameter(scimPathValidator,
                            pathComponentsOptional.orElse(null)));
        } catch (ScimException |
                ConstraintViolationException |
                ScimAttributesConversionException |
                BadResourceAttributeValueFormatException e) {
            throw new InvalidPathOrFilterException(e);
        }
    }

    /**
     * SCIM2 path validation.
     * Validates the attribute of the path and then the value filter of its first element, if any.
     */
    @Override
    @Nullable
    public void validatePath(@Nullable final Path path)
            throws InvalidPathOrFilterException {
        // Must run before PathComponents is built, because its constructor throws
        // IllegalArgumentException on an empty path.
        if (null == path || !path.iterator().hasNext()) {
            return; // Nothing to do, path not provided
        }
        final PathComponents pathComponents = new PathComponents(path, scimPathValidator.getPathNormalizer());
        try {
            // A path carries no value, so null is validated; an unknown attribute still fails in
            // getClassAndFieldName.
            scimPathValidator.validate(null, pathComponents);
            // Only the first element's value filter is checked, and it is validated together with
            // this path's components.
            final Filter valueFilter = pathComponents.getAttributePath().getElement(0).getValueFilter();
            // InvalidPathOrFilterException from the filter check is not caught here and passes
            // straight out.
            validateFilterInternal(valueFilter, Optional.of(pathComponents));
        } catch (ConstraintViolationException |
                ScimAttributesConversionException |
                BadResourceAttributeValueFormatException e) {
            throw new InvalidPathOrFilterException(e);
        }
    }

    /**
     * Shares its simple name with the ScimPathValidator interface. Inside this file the name means
     * this inner class, which is why the outer class names the interface in full.
     */
    @ParametersAreNonnullByDefault
    class ScimPathValidator {
        /**
         * Normalizes attribute paths using the field trimmer.
         */
        public Function<Path, Path> getPathNormalizer() {
            return fieldTrimmer::normalizeAttributePath;
        }

        /**
         * Convert and validate input value according to attribute type
         * @param attributeValue nullable string value
         */
        public void validate(@Nullable final String attributeValue,
                             final PathComponents attributePathComponents)
                throws BadResourceAttributeValueFormatException,
                ScimAttributesConversionException,
                ConstraintViolationException {
            // Throws ScimAttributesConversionException when the attribute cannot be mapped to a
            // field.
            final FieldAndClass fieldAndClass = getClassAndFieldName(attributePathComponents);
            // Get field value
            final Object fieldValue = extractFieldValue(fieldAndClass, attributePathComponents, attributeValue);
            try {
                // Validate value
                final Set<? extends ConstraintViolation<?>> violations =
                        validator.validateValue(fieldAndClass.objectClass, fieldAndClass.fieldName, fieldValue);
                if (!violations.isEmpty()) {
                    // One warning per violation. The input value is only ever logged
                    // Base64-encoded.
                    violations.stream()
                            .forEach(violation -> log.warn("Bad request. Invalid value for field {}: {}",
                                    fieldAndClass, encodeInvalidValueForLogging(attributeValue)));
                    // This exception is not an IllegalArgumentException, so it leaves the try
                    // block unchanged.
                    throw new ConstraintViolationException((Set<ConstraintViolation<?>>) violations);
                }
            } catch (IllegalArgumentException ex) {
                // Invalid property detected
                log.warn("Failed to validate. Invalid field {}", fieldAndClass);
                throw ScimAttributesConversionException.withFailConversion(
                        attributePathComponents.getAttributeWithSubAttribute());
            }
        }

        private Object extractFieldValue(final FieldAndClass fieldAndClass,
                                         final PathComponents attributePathComponents,
                                         @Nullable final String attributeValue) {
            // Only Meta.created and Meta.lastModified are parsed as date-time. A null value skips
            // parsing and goes to the subclass conversion.
            if ((null != attributeValue) && (fieldAndClass.objectClass == Meta.class) &&
                    (fieldAndClass.fieldName.equals("created") || fieldAndClass.fieldName.equals("lastModified"))) {
                // Parse the date-time value into Calendar using scim2ObjectMapper
                try {
                    // Quoting turns the raw text into a JSON string literal, e.g. abc becomes
                    // "abc", so the date-time aware mapper can read it.
                    return scim2ObjectMapper.readValue(StringUtils.join("\"", attributeValue, "\""), Calendar.class);
                } catch (JsonProcessingException ex) {
                    log.warn("Invalid datetime value format: {}",
                            encodeInvalidValueForLogging(attributeValue));
                    throw BadResourceAttributeValueFormatException
                            .invalidAttributeValueFormat(attributePathComponents.getAttributeWithSubAttribute());
                }
            }

            return convertResourceAttributeValue(fieldAndClass, attributePathComponents, attributeValue);
        }
    }

    /**
     * Given the path of the attribute (including the sub-attribute values),
     * resolve the class and field name. The "meta" attribute resolves to Meta,
     * everything else is resolved by {@link #getResourceClassAndFieldName(PathComponents)}.
     */
    protected FieldAndClass getClassAndFieldName(final PathComponents pathComponents) {
        // Checked before the subclass lookup, so "meta" maps to Meta for every schema. A bare
        // "meta" path validates Meta.created.
        if (pathComponents.getAttributeName().equals("meta")) {
            return new FieldAndClass(Meta.class, getSubAttribute(pathComponents, "created"));
        }
        final FieldAndClass fieldAndClass = getResourceClassAndFieldName(pathComponents);
        // Subclasses return null for an unknown schema or attribute; that becomes a conversion
        // failure here, never a null result.
        if (fieldAndClass == null) {
            // Unknown attribute or unsupported schema
            log.warn("Failed to validate. Unable to locate field based on attribute {} with schema {}",
                    pathComponents.getAttributeWithSubAttribute(), pathComponents.getAttributeSchema());
            throw ScimAttributesConversionException.withFailConversion(pathComponents.getAttributeWithSubAttribute());
        }
        return fieldAndClass;
    }

    /**
     * Given the path of the attribute (including the subattribute values),
     * resolve the field name.
     * @return Return null in case of invalid schema/attribute name.
     */
    @Nullable
    protected abstract FieldAndClass getResourceClassAndFieldName(final PathComponents pathComponents);

    /**
     * Convert the value string to the field type
     */
    @Nullable
    protected abstract Object convertResourceAttributeValue(final FieldAndClass fieldAndClass,
                                                            final PathComponents attributeInfo,
                                                            @Nullable final String attributeValue);

    /**
     * Get sub-attribute of the path component. If absent, it will return "value".
     */
    protected String getSubAttribute(final PathComponents pathComponents) {
        // For example, a path of just "members" resolves to field "value".
        return getSubAttribute(pathComponents, "value");
    }

    protected String getSubAttribute(final PathComponents pathComponents, final String defaultSubAttribute) {
        return pathComponents.getSubAttribute().orElse(defaultSubAttribute);
    }

    protected String encodeInvalidValueForLogging(@Nullable final String invalidValue) {
        // Null logs as an empty string; otherwise the UTF-8 bytes are Base64-encoded, e.g. "ab"
        // logs as "YWI=".
        return null == invalidValue
                ? StringUtils.EMPTY
                : Base64.getEncoder().encodeToString(invalidValue.getBytes(StandardCharsets.UTF_8));
    }

    protected static class FieldAndClass {
        private Class<?> objectClass;
        private String fieldName;

        FieldAndClass(Class<?> objectClass, String fieldName) {
            this.objectClass = objectClass;
            this.fieldName = fieldName;
        }

        @Override
        public String toString() {
            // Used in log messages, e.g. Meta.created.
            return StringUtils.join(objectClass.getSimpleName(), ".", fieldName);
        }

        public Class<?> getObjectClass() {
            return objectClass;
        }

        public String getFieldName() {
            return fieldName;
        }
    }
}
