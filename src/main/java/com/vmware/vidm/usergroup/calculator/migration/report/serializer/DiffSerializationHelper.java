/*
 * Writes the per-attribute fields of one diff row to a Jackson generator, turning each attribute
 * into a prefixed column name and wrapping write failures in MigrationReportGenerationException.
 * It is built with the set of identifying-attribute names. serializeDiffMap uses that set to leave
 * those attributes to the separate identifying-info columns, while writeIdentifyingInfoDiff
 * records whether such an attribute appeared in either diff map.
 */
package com.vmware.vidm.usergroup.calculator.migration.report.serializer;

import com.fasterxml.jackson.core.JsonGenerator;
import com.vmware.vidm.usergroup.calculator.exceptions.MigrationReportGenerationException;

import java.io.IOException;
import java.util.Map;
import java.util.Optional;
import java.util.Set;

public class DiffSerializationHelper {

    /**
     * Null so that Optional.ofNullable turns it into an empty Optional and the (Diff) field is
     * written as JSON null.
     */
    private static final String NO_DIFF = null;
    private final Set<String> identifyingInfoColumns;

    public DiffSerializationHelper(final Set<String> identifyingInfoColumns) {
        this.identifyingInfoColumns = identifyingInfoColumns;
    }

    /**
     * Writes "<attr>(Diff)" as DIFF when the attribute name is a key in either map; the values
     * themselves are not compared. If the key is in neither map, the field is JSON null.
     */
    void writeIdentifyingInfoDiff(
            final JsonGenerator jsonGenerator,
            final String identifyingAttributeName,
            final Map<String, String> identifyingInfoInDownstream,
            final Map<String, String> identifyingInfoInScim) {
        final boolean identifyingInfoPresentInDownstream = identifyingInfoInDownstream.containsKey(identifyingAttributeName);
        final boolean identifyingInfoPresentInScim = identifyingInfoInScim.containsKey(identifyingAttributeName);
        final boolean identifyingInfoIsDifferent = identifyingInfoPresentInScim || identifyingInfoPresentInDownstream;
        final String diffMarker = identifyingInfoIsDifferent ? DiffSerializationConstants.DIFF_MARKER : NO_DIFF;
        doWrite(
                jsonGenerator,
                String.format(DiffSerializationConstants.DIFF_HEADER_IDENTIFYING_INFO_DIFF_PATTERN, identifyingAttributeName),
                Optional.ofNullable(diffMarker)
        );
    }

    void serializeDiffMap(
            final JsonGenerator jsonGenerator,
            final String prefix,
            final Map<String, String> attributesToSerialize) {
        attributesToSerialize.forEach((key, value) -> {
            // Identifying attributes are skipped because the caller writes them under the same
            // prefix-attribute names from the identifying info; writing them here as well would
            // repeat a field name in one object.
            if(identifyingInfoColumns.contains(key)) {
                return;
            }
            // A key such as description under prefix SCIM becomes SCIM-description; a null map
            // value makes Optional.of throw NullPointerException.
            doWrite(
                    jsonGenerator,
                    String.format(DiffSerializationConstants.DIFF_ATTRIBUTE_VALUE_HEADER_PATTERN, prefix, key),
                    Optional.of(value)
            );
        });
    }

    void doWrite(final JsonGenerator jsonGenerator, final String fieldName, final Optional<String> valueOptional) {
        try {
            // An empty Optional writes the field with a JSON null value rather than omitting it,
            // so the column is still present.
            jsonGenerator.writeStringField(fieldName, valueOptional.orElse(null));
        } catch (final IOException e) {
            throw new MigrationReportGenerationException("Failed to write field [" + fieldName + "]", e);
        }
    }
}
