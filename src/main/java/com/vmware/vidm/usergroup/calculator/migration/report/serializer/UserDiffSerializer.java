/*
 * Writes one UserDiff as a CSV row object whose field names match the columns built by the report
 * schema. The row holds the diff type, then the SCIM value, the downstream value and a diff marker
 * for each identifying attribute. After those come the downstream and SCIM attribute maps, written
 * through DiffSerializationHelper. Any IOException from the generator is rethrown as
 * MigrationReportGenerationException.
 */
package com.vmware.vidm.usergroup.calculator.migration.report.serializer;

import static com.vmware.vidm.usergroup.calculator.migration.report.serializer.DiffSerializationConstants.userIdInfoExtractionFunctions;

import com.fasterxml.jackson.core.JsonGenerator;
import com.fasterxml.jackson.databind.JsonSerializer;
import com.fasterxml.jackson.databind.SerializerProvider;
import com.vmware.vidm.usergroup.calculator.exceptions.MigrationReportGenerationException;
import com.vmware.vidm.usergroup.calculator.migration.model.diff.UserDiff;

import java.io.IOException;
import java.util.Collections;
import java.util.Optional;

/**
 * {@link JsonSerializer} implementation to write out a {@link UserDiff} type data to csv.
 */
public class UserDiffSerializer extends JsonSerializer<UserDiff> {
    
    /**
     * Because this marker is null, Optional.ofNullable below turns the no-difference case into an
     * empty Optional.
     */
    public static final String NO_DIFF = null;
    
    private final String downstreamSystem;
    private final DiffSerializationHelper diffSerializationHelper;
    
    public UserDiffSerializer(final String downstreamName) {
        downstreamSystem = downstreamName;
        // The helper receives the identifying attribute names, which are the same keys that
        // writeIdentifyingInfo iterates over.
        diffSerializationHelper = new DiffSerializationHelper(userIdInfoExtractionFunctions.keySet());
    }
    
    @Override
    public void serialize(final UserDiff userDiff, final JsonGenerator jsonGenerator, final SerializerProvider serializerProvider) {
        try {
            jsonGenerator.writeStartObject();
            // The CSV generator places each value by its field name into the schema's columns, so
            // the write order here does not have to follow the schema order.
            jsonGenerator.writeStringField("diffType", userDiff.getDiffType().name());
            writeIdentifyingInfo(jsonGenerator, userDiff, downstreamSystem);
            // Either map may be absent; in that case nothing is written for that side.
            userDiff.getDownstreamAttributes()
                    .ifPresent(attributes -> diffSerializationHelper.serializeDiffMap(jsonGenerator, downstreamSystem, attributes));
            userDiff.getScimAttributes().ifPresent(attributes -> diffSerializationHelper.serializeDiffMap(jsonGenerator, "SCIM", attributes));
            jsonGenerator.writeEndObject();
        } catch (IOException e) {
            throw new MigrationReportGenerationException("Failed to serialize UserDiff", e);
        }
    }
    
    private void writeIdentifyingInfo(final JsonGenerator jsonGenerator, final UserDiff userDiff, final String downstreamSystemName) {
        // Each extractor is applied to both identifying-info Optionals. When a side is empty, map
        // yields an empty Optional for that column.
        userIdInfoExtractionFunctions.forEach((attributeName, extractor) -> {
            diffSerializationHelper.doWrite(
                    jsonGenerator,
                    String.format("%s-%s", "SCIM", attributeName),
                    userDiff.getScimUserIdentifyingInfo().map(extractor));
            diffSerializationHelper.doWrite(
                    jsonGenerator,
                    String.format("%s-%s", downstreamSystemName, attributeName),
                    userDiff.getDownstreamUserIdentifyingInfo().map(extractor));
            writeIdentifyingInfoDiff(jsonGenerator, userDiff, attributeName);
        });
    }
    
    private void writeIdentifyingInfoDiff(final JsonGenerator jsonGenerator, final UserDiff userDiff, final String identifyingAttributeName) {
        // Only key presence is checked, not the values. A missing map counts as an empty map. For
        // example, if "id" is a key only in the SCIM map, the id(Diff) column gets "DIFF".
        final boolean identifyingInfoPresentInScim = userDiff.getScimAttributes()
                .orElse(Collections.emptyMap())
                .containsKey(identifyingAttributeName);
        final boolean identifyingInfoPresentInDownstream = userDiff.getDownstreamAttributes()
                .orElse(Collections.emptyMap())
                .containsKey(identifyingAttributeName);
        
        // "DIFF" is written when the attribute key appears in either the SCIM or the
        // downstream attribute map. A key present in neither map writes nothing.
        final boolean identifyingInfoIsDifferent = identifyingInfoPresentInScim || identifyingInfoPresentInDownstream;
        final String diffMarker = identifyingInfoIsDifferent ? "DIFF" : NO_DIFF;
        diffSerializationHelper.doWrite(jsonGenerator, String.format("%s(Diff)", identifyingAttributeName), Optional.ofNullable(diffMarker));
    }
}
