/*
 * Serializes one GroupDiff as a flat JSON object for the migration report. It writes the diff
 * type, then the differing downstream and SCIM attributes prefixed with the downstream system name
 * or SCIM, then three columns per identifying attribute. All field writing goes through a
 * DiffSerializationHelper whose skip set is the group identifying-attribute names, so those
 * attributes appear only in the identifying-info columns. Any exception during a write, including
 * ones the helper already wrapped, is rethrown as MigrationReportGenerationException.
 */
package com.vmware.vidm.usergroup.calculator.migration.report.serializer;

import com.fasterxml.jackson.core.JsonGenerator;
import com.fasterxml.jackson.databind.JsonSerializer;
import com.fasterxml.jackson.databind.SerializerProvider;
import com.vmware.vidm.usergroup.calculator.exceptions.MigrationReportGenerationException;
import com.vmware.vidm.usergroup.calculator.migration.model.diff.GroupDiff;

import java.util.Collections;

public class GroupDiffSerializer extends JsonSerializer<GroupDiff> {

    private final String downstreamSystem;
    private final DiffSerializationHelper diffSerializationHelper;

    public GroupDiffSerializer(String downstreamSystem) {
        this.downstreamSystem = downstreamSystem;
        this.diffSerializationHelper = new DiffSerializationHelper(DiffSerializationConstants.groupIdInfoExtractionFunctions.keySet());
    }

    @Override
    public void serialize(GroupDiff groupDiff, JsonGenerator jsonGenerator, SerializerProvider serializerProvider) {
        try {
            jsonGenerator.writeStartObject();
            jsonGenerator.writeStringField(DiffSerializationConstants.DIFF_TYPE, groupDiff.getDiffType().name());
            // An absent attribute map writes nothing here; its identifying attributes still get
            // columns below.
            groupDiff.getDownstreamAttributes().ifPresent(attributes ->
                    diffSerializationHelper.serializeDiffMap(jsonGenerator, downstreamSystem, attributes)
            );
            groupDiff.getScimAttributes().ifPresent(attributes ->
                    diffSerializationHelper.serializeDiffMap(jsonGenerator, DiffSerializationConstants.DIFF_HEADER_SCIM_PREFIX, attributes)
            );
            // Written after both attribute maps so the identifying columns come last in each
            // object.
            writeIdentifyingInfo(jsonGenerator, groupDiff, downstreamSystem);
            jsonGenerator.writeEndObject();
        } catch (Exception e) {
            throw new MigrationReportGenerationException("Exception while serializing GroupDiff class", e);
        }
    }

    private void writeIdentifyingInfo(final JsonGenerator jsonGenerator, final GroupDiff groupDiff, final String downstreamSystemName) {
        // For each group identifying attribute, writes the SCIM value, the downstream value and
        // the (Diff) marker. With downstream system X and attribute displayName these are
        // SCIM-displayName, X-displayName and displayName(Diff); the two value columns are null
        // when the matching identifying info is absent.
        DiffSerializationConstants.groupIdInfoExtractionFunctions.forEach((attributeName, extractor) -> {
            diffSerializationHelper.doWrite(
                    jsonGenerator,
                    String.format(DiffSerializationConstants.DIFF_ATTRIBUTE_VALUE_HEADER_PATTERN, DiffSerializationConstants.DIFF_HEADER_SCIM_PREFIX, attributeName),
                    groupDiff.getScimGroupIdentifyingInfo().map(extractor)
            );
            diffSerializationHelper.doWrite(
                    jsonGenerator,
                    String.format(DiffSerializationConstants.DIFF_ATTRIBUTE_VALUE_HEADER_PATTERN, downstreamSystemName, attributeName),
                    groupDiff.getDownstreamGroupIdentifyingInfo().map(extractor)
            );

            diffSerializationHelper.writeIdentifyingInfoDiff(
                    jsonGenerator,
                    attributeName,
                    groupDiff.getDownstreamAttributes().orElse(Collections.emptyMap()),
                    groupDiff.getScimAttributes().orElse(Collections.emptyMap())
            );
        });
    }
}
