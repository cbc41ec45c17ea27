/*
 * Serializes one MembershipDiff as a flat JSON object that pairs a user with a group. It writes
 * the diff type, the user's identifying attributes under SCIM, the downstream attribute map, and
 * the group's identifying attributes under the downstream system name. Column names come from the
 * User and Group membership patterns, so every field other than diffType reads
 * prefix-User-attribute or prefix-Group-attribute. Field writes go through the private doWrite,
 * which wraps generator failures in MigrationReportGenerationException; the outer catch handles
 * only IOException from the direct generator calls.
 */
package com.vmware.vidm.usergroup.calculator.migration.report.serializer;

import com.fasterxml.jackson.core.JsonGenerator;
import com.fasterxml.jackson.databind.JsonSerializer;
import com.fasterxml.jackson.databind.SerializerProvider;
import com.vmware.vidm.usergroup.calculator.exceptions.MigrationReportGenerationException;
import com.vmware.vidm.usergroup.calculator.migration.model.diff.MembershipDiff;
import com.vmware.vidm.usergroup.calculator.migration.model.diff.UserIdentifyingInfo;
import com.vmware.vidm.usergroup.model.migration.GroupIdentifyingInfo;

import java.io.IOException;
import java.util.Map;
import java.util.Optional;

public class MembershipDiffSerializer extends JsonSerializer<MembershipDiff> {

    private final String downstreamSystem;

    public MembershipDiffSerializer(final String downstreamName) {
        this.downstreamSystem = downstreamName;
    }

    @Override
    public void serialize(final MembershipDiff membershipDiff, final JsonGenerator jsonGenerator, final SerializerProvider serializerProvider) {
        try {
            jsonGenerator.writeStartObject();
            jsonGenerator.writeStringField(DiffSerializationConstants.DIFF_TYPE, membershipDiff.getDiffType().name());
            // Writes six user columns, such as SCIM-User-userName and SCIM-User-email, each null
            // when its getter returns null.
            writeUserIdentifyingInfo(
                    jsonGenerator,
                    membershipDiff.getUserIdentifyingInfo(),
                    DiffSerializationConstants.MEMBERSHIP_DIFF_USER_IDENTIFYING_INFO_HEADER_PATTERN,
                    DiffSerializationConstants.DIFF_HEADER_SCIM_PREFIX
            );

            // Reuses the User pattern with the downstream name, so with downstream X a key mail
            // becomes X-User-mail; unlike the helper's version, no identifying-attribute keys are
            // skipped.
            serializeDiffMap(
                    jsonGenerator,
                    DiffSerializationConstants.MEMBERSHIP_DIFF_USER_IDENTIFYING_INFO_HEADER_PATTERN,
                    downstreamSystem,
                    membershipDiff.getDownstreamAttributes()
            );

            // Group columns take the downstream system name as prefix, giving X-Group-displayName,
            // X-Group-distinguishedName and X-Group-externalId.
            writeGroupIdentifyingInfo(
                    jsonGenerator,
                    membershipDiff.getGroupIdentifyingInfo(),
                    DiffSerializationConstants.MEMBERSHIP_DIFF_GROUP_IDENTIFYING_INFO_HEADER_PATTERN,
                    downstreamSystem
            );

            jsonGenerator.writeEndObject();
        } catch (final IOException e) {
            throw new MigrationReportGenerationException("Failed to serialize MembershipDiff", e);
        }
    }

    private void writeUserIdentifyingInfo(
            final JsonGenerator jsonGenerator,
            final UserIdentifyingInfo userIdentifyingInfo,
            final String pattern, final String prefix) {

        // The lambda's value is the getter; a null result becomes an empty Optional and so a JSON
        // null field.
        DiffSerializationConstants.userIdInfoExtractionFunctions.forEach((key, value) ->
                doWrite(
                        jsonGenerator,
                        String.format(pattern, prefix, key),
                        Optional.ofNullable(value.apply(userIdentifyingInfo)))
        );
    }

    private void writeGroupIdentifyingInfo(
            final JsonGenerator jsonGenerator,
            final GroupIdentifyingInfo groupIdentifyingInfo,
            final String pattern, final String prefix) {

        DiffSerializationConstants.groupIdInfoExtractionFunctions.forEach((key, value) ->
                doWrite(
                        jsonGenerator,
                        String.format(pattern, prefix, key),
                        Optional.ofNullable(value.apply(groupIdentifyingInfo)))
        );
    }

    private void serializeDiffMap(
            final JsonGenerator jsonGenerator,
            final String pattern,
            final String prefix,
            final Map<String, String> attributesToSerialize) {

        // Optional.of rejects null, so a null value in the map throws NullPointerException, which
        // the IOException catch in serialize does not wrap.
        attributesToSerialize.forEach((key, value) -> doWrite(
                jsonGenerator,
                String.format(pattern, prefix, key),
                Optional.of(value)
        ));
    }

    private void doWrite(final JsonGenerator jsonGenerator, final String fieldName, final Optional<String> valueOptional) {
        try {
            jsonGenerator.writeStringField(fieldName, valueOptional.orElse(null));
        } catch (final IOException e) {
            throw new MigrationReportGenerationException("Failed to write field [" + fieldName + "]", e);
        }
    }
}
