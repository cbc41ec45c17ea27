/*
 * Builds, for one tenant and downstream system, the Jackson CSV mapper and column schema that
 * write the group, user and membership sections of a migration diff report. postConstruct derives
 * the identifying column names from the declared fields of GroupIdentifyingInfo and
 * UserIdentifyingInfo. Every later schema build reads those shared sets, so
 * getDiffObjectCsvSerializerMap must only run after it. The group and user schemas wait on the
 * tenant's attribute definitions, which are filtered by suppressed and ignored names. The
 * membership schema is built at once. The three results are gathered into one EnumMap after all
 * three futures complete.
 */
package com.vmware.vidm.usergroup.calculator.migration.report.serializer;

import static com.vmware.vidm.usergroup.calculator.migration.report.serializer.DiffSerializationConstants.USER_SPECIFIC_ADDITIONAL_CUSTOM_ATTRIBUTES_FOR_REPORTING;
import static com.vmware.vidm.usergroup.model.business.MigrationReportingEntityType.GROUP;
import static com.vmware.vidm.usergroup.model.business.MigrationReportingEntityType.MEMBERSHIP;
import static com.vmware.vidm.usergroup.model.business.MigrationReportingEntityType.USER;

import com.fasterxml.jackson.core.JsonGenerator;
import com.fasterxml.jackson.databind.JsonSerializer;
import com.fasterxml.jackson.databind.module.SimpleModule;
import com.fasterxml.jackson.dataformat.csv.CsvGenerator;
import com.fasterxml.jackson.dataformat.csv.CsvMapper;
import com.fasterxml.jackson.dataformat.csv.CsvSchema;
import com.vmware.vidm.usergroup.calculator.migration.model.DiffIgnoredAttributesProvider;
import com.vmware.vidm.usergroup.calculator.migration.model.diff.DiffAttributeMapping;
import com.vmware.vidm.usergroup.calculator.migration.model.diff.GroupDiff;
import com.vmware.vidm.usergroup.calculator.migration.model.diff.MembershipDiff;
import com.vmware.vidm.usergroup.calculator.migration.model.diff.UserDiff;
import com.vmware.vidm.usergroup.calculator.migration.model.diff.UserIdentifyingInfo;
import com.vmware.vidm.usergroup.model.business.MigrationReportingEntityType;
import com.vmware.vidm.usergroup.model.migration.GroupIdentifyingInfo;
import com.vmware.vidm.usergroup.service.AttributeDefinitionAliasService;
import com.vmware.vidm.usergroup.util.EntityConversionUtil;

import jakarta.annotation.PostConstruct;

import java.util.Arrays;
import java.util.Collections;
import java.util.EnumMap;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.CompletableFuture;
import java.util.stream.Collectors;

import javax.annotation.ParametersAreNonnullByDefault;

import org.apache.commons.lang3.tuple.Pair;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Service;

@Service
@ParametersAreNonnullByDefault
public class MigrationReportCsvSerializerFactory {
    
    private static final Logger log = LoggerFactory.getLogger(MigrationReportCsvSerializerFactory.class);
    /**
     * Renames the firstName and lastName fields of UserIdentifyingInfo to the SCIM name paths used
     * as column headers. Any other field name passes through unchanged through getOrDefault.
     */
    private static final Map<String, String> CUSTOM_USER_CSV_HEADER_MAPPING = Map.of(
            "firstName",
            "name.givenName",
            "lastName",
            "name.familyName"
    );
    
    private final AttributeDefinitionAliasService attributeDefinitionAliasService;
    private final DiffIgnoredAttributesProvider diffIgnoredAttributesProvider;
    
    /**
     * Sets of identifying column names, shared by the report and membership schemas. They stay
     * null until postConstruct fills them.
     */
    private Set<String> userIdentifyingInfo;
    private Set<String> groupIdentifyingInfo;
    
    @Autowired
    public MigrationReportCsvSerializerFactory(final AttributeDefinitionAliasService attributeDefinitionAliasService,
                                               final DiffIgnoredAttributesProvider diffIgnoredAttributesProvider) {
        this.attributeDefinitionAliasService = attributeDefinitionAliasService;
        this.diffIgnoredAttributesProvider = diffIgnoredAttributesProvider;
    }
    
    @PostConstruct
    public void postConstruct() {
        // The empty mapping keeps the group field names as they are. For users, for example, a
        // field firstName becomes the column name name.givenName.
        groupIdentifyingInfo = getIdentifyingInfo(GroupIdentifyingInfo.class, Collections.emptyMap());
        userIdentifyingInfo = getIdentifyingInfo(UserIdentifyingInfo.class, CUSTOM_USER_CSV_HEADER_MAPPING);
    }
    
    /**
     * Creates an {@link EnumMap} of csv MigrationReportSerializerProvider for user, group and membership diffs.
     *
     * @param tenantId            the tenant id to create serializer for
     * @param downstreamName      the downstream system name to create serializer for
     * @param attributesToIgnore  the attribute mapping for specific diff serialization helper to determine
     *                            which attributes to ignore for that specific diff serialization helper.
     * @return A future for the map from entity type to serializer
     */
    public CompletableFuture<EnumMap<MigrationReportingEntityType, MigrationReportSerializerProvider>> getDiffObjectCsvSerializerMap(
            final String tenantId,
            final String downstreamName,
            final Map<MigrationReportingEntityType, Set<String>> attributesToIgnore) {
        
        // EnumMap is not thread-safe, and each thenAccept callback may run on whatever thread
        // completes its source future. Because of this, every put below synchronizes on the map
        // itself.
        final EnumMap<MigrationReportingEntityType, MigrationReportSerializerProvider> writerMap = new EnumMap<>(MigrationReportingEntityType.class);
        // The ignored sets are resolved here, before any asynchronous work starts, so each lambda
        // captures a fixed set.
        final Set<String> groupAttributesToIgnore = diffIgnoredAttributesProvider.getIgnoredAttributes(GROUP, attributesToIgnore);
        final Set<String> userAttributesToIgnore = diffIgnoredAttributesProvider.getIgnoredAttributes(USER, attributesToIgnore);
        
        final CompletableFuture<Void> groupDiffSerializer = getGroupDiffSerializer(tenantId, downstreamName, groupAttributesToIgnore)
                .thenAccept(pair -> {
                    synchronized (writerMap) {
                        writerMap.put(GROUP, new MigrationReportSerializerProvider(pair.getKey(), pair.getValue()));
                    }
                });
        final CompletableFuture<Void> userDiffSerializer = getUserDiffSerializer(tenantId, downstreamName, userAttributesToIgnore)
                .thenAccept(pair -> {
                    synchronized (writerMap) {
                        writerMap.put(USER, new MigrationReportSerializerProvider(pair.getKey(), pair.getValue()));
                    }
                });
        final CompletableFuture<Void> membershipDiffSerializer = getMembershipDiffSerializer(tenantId, downstreamName)
                .thenAccept(pair -> {
                    synchronized (writerMap) {
                        writerMap.put(MEMBERSHIP, new MigrationReportSerializerProvider(pair.getKey(), pair.getValue()));
                    }
                });
        
        // allOf completes only after all three thenAccept stages have run, so the map holds all
        // three entries when it is returned. If any stage fails, the returned future completes
        // exceptionally instead.
        return CompletableFuture.allOf(groupDiffSerializer, userDiffSerializer, membershipDiffSerializer)
                .thenApply(ignored -> writerMap);
    }
    
    private CompletableFuture<Pair<CsvMapper, CsvSchema>> getGroupDiffSerializer(String tenantId,
                                                                                 String downstreamName,
                                                                                 final Set<String> groupAttributesToIgnore) {
        
        return attributeDefinitionAliasService
                .getGroupAttributeDefinitions(tenantId)
                .thenApply(groupAttributeDefinitionList -> {
                    // Each call creates a new mapper, and only the GroupDiff serializer for this
                    // downstream name is registered on it.
                    final CsvMapper groupCsvMapper = registerCustomSerializer(GroupDiff.class, new GroupDiffSerializer(downstreamName));
                    
                    final Set<String> defaultIgnoredColumnHeaders = diffIgnoredAttributesProvider.getSuppressedColumnHeaders(GROUP);
                    // An attribute becomes a plain two-column group only if it is not already an
                    // identifying column, not suppressed by default for groups, and not in the
                    // caller's ignore set.
                    final Set<String> attributeNamesWithoutIdentifyingInfo = groupAttributeDefinitionList.stream()
                            .map(EntityConversionUtil::getAttributeName)
                            .filter(s -> !groupIdentifyingInfo.contains(s))
                            .filter(s -> !defaultIgnoredColumnHeaders.contains(s))
                            .filter(s -> !groupAttributesToIgnore.contains(s))
                            .collect(Collectors.toSet());
                    
                    return Pair.of(groupCsvMapper,
                                   buildCsvSchemaForReport(downstreamName, groupIdentifyingInfo, attributeNamesWithoutIdentifyingInfo));
                });
    }
    
    private CompletableFuture<Pair<CsvMapper, CsvSchema>> getUserDiffSerializer(String tenantId,
                                                                                String downstreamName,
                                                                                final Set<String> attributesToIgnore) {
        
        log.debug("Creating userDiff serializer for tenant {}, downstream {}", tenantId, downstreamName);
        
        return attributeDefinitionAliasService
                .getUserAttributeDefinitions(tenantId)
                .thenApply(userAttributeDefinitionList -> {
                    final CsvMapper userCsvMapper = registerCustomSerializer(UserDiff.class, new UserDiffSerializer(downstreamName));
                    
                    final Set<String> defaultIgnoredColumnHeaders = diffIgnoredAttributesProvider.getSuppressedColumnHeaders(USER);
                    // Applies the same three filters as for groups, here with the user identifying
                    // names and the user suppressed headers.
                    final Set<String> attributeNamesWithoutIdentifyingInfo = userAttributeDefinitionList.stream()
                            .map(EntityConversionUtil::getAttributeName)
                            .filter(s -> !userIdentifyingInfo.contains(s))
                            .filter(s -> !defaultIgnoredColumnHeaders.contains(s))
                            .filter(attributeName -> !attributesToIgnore.contains(attributeName))
                            .collect(Collectors.toSet());
                    // The extra custom attribute report names are added after filtering. As a
                    // result they always get columns, even when listed in attributesToIgnore or
                    // absent from the tenant's definitions.
                    attributeNamesWithoutIdentifyingInfo.addAll(getDiffReportNamesForAdditionalUserCustomAttributes());
                    
                    return Pair.of(userCsvMapper,
                                   buildCsvSchemaForReport(downstreamName, userIdentifyingInfo, attributeNamesWithoutIdentifyingInfo));
                });
    }
    
    private CompletableFuture<Pair<CsvMapper, CsvSchema>> getMembershipDiffSerializer(String tenantId, String downstreamName) {
        log.debug("Creating membershipDiff serializer for tenant {}, downstream {}", tenantId, downstreamName);
        
        // The membership schema needs no remote lookup, so the pair is wrapped in an already
        // completed future and can join the allOf in the same way as the other two.
        return CompletableFuture.completedFuture(Pair.of(registerCustomSerializer(MembershipDiff.class, new MembershipDiffSerializer(downstreamName)),
                                                         buildCsvSchemaForMembershipReport(downstreamName, getDiffReportNamesForAdditionalUserCustomAttributes())));
    }
    
    /**
     * getDeclaredFields returns every field the class declares, static ones included, and each
     * field name is mapped through customHeaderMapping. Collecting into a set drops field order,
     * so the schema builders sort the names again.
     */
    private Set<String> getIdentifyingInfo(final Class<?> identifyingInfoClass, final Map<String, String> customHeaderMapping) {
        return Arrays.stream(identifyingInfoClass.getDeclaredFields())
                .map(field -> customHeaderMapping.getOrDefault(field.getName(), field.getName()))
                .collect(Collectors.toSet());
    }
    
    /**
     * Column order is diffType, then the identifying columns, then the other attributes. Each
     * group is sorted, so the order stays stable even though both inputs are hash-based sets.
     */
    private CsvSchema buildCsvSchemaForReport(final String downstreamName,
                                              final Set<String> identifyingInfo,
                                              final Set<String> attributeNamesWithoutIdentifyingInfo) {
        final CsvSchema.Builder schemaBuilder = CsvSchema.builder();
        schemaBuilder.addColumn("diffType");
        // Example with downstream "AD", identifying {"id"} and attributes {"email"}: the columns
        // are diffType, AD-id, SCIM-id, id(Diff), AD-email, SCIM-email.
        identifyingInfo
                .stream()
                .sorted()
                .forEach(attribute -> addIdentifyingInfoColumnGroup(schemaBuilder, downstreamName, attribute));
        attributeNamesWithoutIdentifyingInfo
                .stream()
                .sorted()
                .forEach(attribute -> addAttributeColumnGroup(schemaBuilder, downstreamName, attribute));
        return schemaBuilder.build();
    }
    
    /**
     * Here the user identifying columns always carry the SCIM prefix, while the group columns and
     * the extra user attributes carry the downstream name.
     */
    private CsvSchema buildCsvSchemaForMembershipReport(final String downstreamName, final Set<String> additionalAttributesFromDownstream) {
        final CsvSchema.Builder schemaBuilder = CsvSchema.builder();
        schemaBuilder.addColumn("diffType");
        // Example with downstream "AD", a user field "id" and a group field "id": the columns are
        // diffType, SCIM-User-id, AD-Group-id, then AD-User-<name> for each additional attribute.
        userIdentifyingInfo
                .stream()
                .sorted()
                .forEach(attribute -> addColumn(schemaBuilder, "%s-User-%s", "SCIM", attribute));
        groupIdentifyingInfo
                .stream()
                .sorted()
                .forEach(attribute -> addColumn(schemaBuilder, "%s-Group-%s", downstreamName, attribute));
        additionalAttributesFromDownstream
                .stream()
                .sorted()
                .forEach(attribute -> addColumn(schemaBuilder, "%s-User-%s", downstreamName, attribute));
        return schemaBuilder.build();
    }
    
    /**
     * The pattern receives the prefix first and the column second. For example, "%s-Group-%s" with
     * "AD" and "id" gives "AD-Group-id".
     */
    private void addColumn(final CsvSchema.Builder schemaBuilder, final String pattern, final String prefix, final String column) {
        schemaBuilder.addColumn(String.format(pattern, prefix, column));
    }
    
    /**
     * Writes three columns per identifying attribute: the downstream value, the SCIM value, and a
     * (Diff) marker column that the diff serializers fill.
     */
    private void addIdentifyingInfoColumnGroup(final CsvSchema.Builder schemaBuilder, final String downstreamSystemName,
                                               final String columnName) {
        schemaBuilder.addColumn(String.format("%s-%s", downstreamSystemName, columnName));
        schemaBuilder.addColumn(String.format("%s-%s", "SCIM", columnName));
        schemaBuilder.addColumn(String.format("%s(Diff)", columnName));
    }
    
    /**
     * Writes two columns per attribute, the downstream value and the SCIM value, with no marker
     * column.
     */
    private void addAttributeColumnGroup(final CsvSchema.Builder schemaBuilder, final String downstreamSystemName, final String columnName) {
        schemaBuilder.addColumn(String.format("%s-%s", downstreamSystemName, columnName));
        schemaBuilder.addColumn(String.format("%s-%s", "SCIM", columnName));
    }
    
    /**
     * ALWAYS_QUOTE_STRINGS quotes every string value in the output.
     */
    private <T> CsvMapper registerCustomSerializer(Class<T> diffClass, JsonSerializer<T> jsonSerializer) {
        final CsvMapper csvMapper = CsvMapper.builder()
                .enable(CsvGenerator.Feature.ALWAYS_QUOTE_STRINGS)
                .build();
        csvMapper.registerModule(new SimpleModule().addSerializer(diffClass, jsonSerializer));
        // With IGNORE_UNKNOWN, the CSV generator skips any field whose name has no column in the
        // schema instead of throwing. This covers, for example, attributes that were filtered out
        // when the schema was built.
        csvMapper.configure(JsonGenerator.Feature.IGNORE_UNKNOWN, true);
        return csvMapper;
    }
    
    /**
     * Maps each DiffAttributeMapping to its report name. Duplicate report names collapse into one
     * set entry.
     */
    private Set<String> getDiffReportNamesForAdditionalUserCustomAttributes() {
        return USER_SPECIFIC_ADDITIONAL_CUSTOM_ATTRIBUTES_FOR_REPORTING.stream()
                .map(DiffAttributeMapping::getDiffReportName)
                .collect(Collectors.toSet());
    }
}
