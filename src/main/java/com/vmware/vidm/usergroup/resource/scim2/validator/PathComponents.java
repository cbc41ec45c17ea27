/*
 * Splits a SCIM attribute path, once the supplied function has normalized it, into a schema URN, a
 * top-level attribute name and a dotted sub-attribute string, so validators can look up a field by
 * name. The normalizer is kept so that a sub-attribute set later is normalized the same way as the
 * constructor's path. The sub-attribute is the only mutable state.
 */
package com.vmware.vidm.usergroup.resource.scim2.validator;

import com.unboundid.scim2.common.Path;

import jakarta.annotation.Nullable;

import java.util.Iterator;
import java.util.Optional;
import java.util.function.Function;

import javax.annotation.ParametersAreNonnullByDefault;

import org.apache.commons.lang3.StringUtils;

/**
 * Utility class to accommodate multiple criteria into one object.
 */
@ParametersAreNonnullByDefault
class PathComponents {
    /**
     * Separates the attribute name from its sub-attribute and joins the levels of a deeper
     * sub-attribute.
     */
    public static final String SUB_ATTRIBUTE_DELIMITER = ".";

    private final Path attributePath;
    private final String attributeSchema;
    private final String attributeName;
    private final String attributeNameWithSchema;
    private final Function<Path, Path> pathNormalizer;
    private String subAttribute;

    public PathComponents(final Path attributePath,
                          final Function<Path, Path> pathNormalizer) {
        Iterator<Path.Element> attributePathIter = attributePath.iterator();
        // An empty path has no attribute name to read, so it is rejected before normalizing.
        if (!attributePathIter.hasNext()) {
            throw new IllegalArgumentException("Attribute path must not be empty");
        }
        this.pathNormalizer = pathNormalizer;
        // Schema, name and sub-attribute below all come from the normalized path, not the input.
        this.attributePath = pathNormalizer.apply(attributePath);
        this.attributeSchema = this.attributePath.getSchemaUrn();
        Iterator<Path.Element> attributeElementIter = this.attributePath.iterator();
        this.attributeName = attributeElementIter.next().getAttribute();
        this.attributeNameWithSchema =
                (null == attributeSchema)
                ? attributeName
                : String.format("%s:%s", attributeSchema, attributeName);
        // Example: elements "name" and "givenName" give attributeName "name" and subAttribute
        // "givenName". Each further element's string form is added after a dot, and with a single
        // element the sub-attribute stays null.
        if (attributeElementIter.hasNext()) {
            final StringBuilder stringBuilder = new StringBuilder()
                    .append(attributeElementIter.next());
            while (attributeElementIter.hasNext()) {
                stringBuilder.append(SUB_ATTRIBUTE_DELIMITER)
                        .append(attributeElementIter.next());
            }
            subAttribute = stringBuilder.toString();
        }
    }

    public Path getAttributePath() {
        return attributePath;
    }

    @Nullable
    public String getAttributeSchema() {
        return attributeSchema;
    }

    public String getAttributeNameWithSchema() {
        return attributeNameWithSchema;
    }

    public String getAttributeName() {
        return attributeName;
    }

    public Optional<String> getSubAttribute() {
        return Optional.ofNullable(subAttribute);
    }

    public void setSubAttribute(@Nullable final String subAttribute) {
        // The value is prefixed with the attribute name, run through the normalizer, rendered as
        // path text, and then the leading "name." prefix is stripped again, so only the normalized
        // sub-attribute is stored. A null argument clears it.
        this.subAttribute = Optional.ofNullable(subAttribute)
                .map(subAttr -> StringUtils.join(attributeName, SUB_ATTRIBUTE_DELIMITER, subAttr))
                .map(qualifiedSubAttributeName -> pathNormalizer.apply(Path.root().attribute((qualifiedSubAttributeName))))
                .map(normalizedPath -> Path.root().attribute(normalizedPath))
                .map(Path::toString)
                .map(attributeNameAndSubAttribute ->
                        StringUtils.removeStart(attributeNameAndSubAttribute, attributeName + SUB_ATTRIBUTE_DELIMITER))
                .orElse(null);
    }

    public String getAttributeWithSubAttribute() {
        // Example: "name" with sub-attribute "givenName" gives "name.givenName", and with none it
        // gives just "name".
        return attributeName + getSubAttribute().map(subAttr -> SUB_ATTRIBUTE_DELIMITER + subAttr).orElse("");
    }
}
