/*
 * Holds the fields every audit document shares and turns them into one log line. JSON handling is
 * driven by the annotations: the subtype name goes into the "type" property, reading goes through
 * DocumentBaseDeserializer, unknown properties are ignored when reading, and null fields are left
 * out when writing. toFlattenedLogString asks collectFields, which subclasses extend, for the
 * named fields in order, then appends the values map; toString returns the same text.
 */
package com.vmware.vidm.audit.model;

import com.fasterxml.jackson.annotation.JsonIgnore;
import com.fasterxml.jackson.annotation.JsonIgnoreProperties;
import com.fasterxml.jackson.annotation.JsonInclude;
import com.fasterxml.jackson.annotation.JsonTypeInfo;
import com.fasterxml.jackson.databind.annotation.JsonDeserialize;
import com.vmware.vidm.audit.model.deserialization.DocumentBaseDeserializer;

import java.sql.Timestamp;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.TreeMap;
import java.util.UUID;
import java.util.stream.Collectors;

/**
 * Base of every audit document (audits, actions, alerts, provisioning events): who did it, where, on which
 * object, and the name-value pairs that describe it. The JSON form names its subtype in the "type" property.
 */
@JsonTypeInfo(use = JsonTypeInfo.Id.NAME, include = JsonTypeInfo.As.PROPERTY, property = "type")
@JsonDeserialize(using = DocumentBaseDeserializer.class)
@JsonIgnoreProperties(ignoreUnknown = true)
@JsonInclude(JsonInclude.Include.NON_NULL)
public abstract class DocumentBase {

    /**
     * The uuid doubles as the document id that getDocumentId exposes as text.
     */
    private UUID uuid;
    /**
     * A java.sql.Timestamp; the builders set it from epoch milliseconds.
     */
    private Timestamp timestamp;
    private String tenantId;
    /**
     * Named organizationId here; the builders set it through withOrgId.
     */
    private Integer organizationId;
    private Integer actorId;
    private String actorUserName;
    private String actorDomain;
    private UUID actorUuid;
    private String clientId;
    private String deviceId;
    private String sourceIp;
    private String workspaceId;
    private String objectType;
    private String objectId;
    private String objectName;
    /**
     * Starts empty and the setter replaces null with an empty map; being non-null, it is written
     * to JSON even when empty, since only nulls are left out.
     */
    private Map<String, String> values = new HashMap<>();

    public UUID getUuid() {
        return uuid;
    }

    public void setUuid(UUID uuid) {
        this.uuid = uuid;
    }

    /**
     * The document's id as text (its uuid), or null when it has none.
     */
    @JsonIgnore
    public String getDocumentId() {
        return uuid == null ? null : uuid.toString();
    }

    public Timestamp getTimestamp() {
        return timestamp;
    }

    public void setTimestamp(Timestamp timestamp) {
        this.timestamp = timestamp;
    }

    public String getTenantId() {
        return tenantId;
    }

    public void setTenantId(String tenantId) {
        this.tenantId = tenantId;
    }

    public Integer getOrganizationId() {
        return organizationId;
    }

    public void setOrganizationId(Integer organizationId) {
        this.organizationId = organizationId;
    }

    public Integer getActorId() {
        return actorId;
    }

    public void setActorId(Integer actorId) {
        this.actorId = actorId;
    }

    public String getActorUserName() {
        return actorUserName;
    }

    public void setActorUserName(String actorUserName) {
        this.actorUserName = actorUserName;
    }

    public String getActorDomain() {
        return actorDomain;
    }

    public void setActorDomain(String actorDomain) {
        this.actorDomain = actorDomain;
    }

    public UUID getActorUuid() {
        return actorUuid;
    }

    public void setActorUuid(UUID actorUuid) {
        this.actorUuid = actorUuid;
    }

    public String getClientId() {
        return clientId;
    }

    public void setClientId(String clientId) {
        this.clientId = clientId;
    }

    public String getDeviceId() {
        return deviceId;
    }

    public void setDeviceId(String deviceId) {
        this.deviceId = deviceId;
    }

    public String getSourceIp() {
        return sourceIp;
    }

    public void setSourceIp(String sourceIp) {
        this.sourceIp = sourceIp;
    }

    public String getWorkspaceId() {
        return workspaceId;
    }

    public void setWorkspaceId(String workspaceId) {
        this.workspaceId = workspaceId;
    }

    public String getObjectType() {
        return objectType;
    }

    public void setObjectType(String objectType) {
        this.objectType = objectType;
    }

    public String getObjectId() {
        return objectId;
    }

    public void setObjectId(String objectId) {
        this.objectId = objectId;
    }

    public String getObjectName() {
        return objectName;
    }

    public void setObjectName(String objectName) {
        this.objectName = objectName;
    }

    /**
     * Never null; a null map given to the setter is stored as an empty map, so callers can put entries directly.
     */
    public Map<String, String> getValues() {
        return values;
    }

    public void setValues(Map<String, String> values) {
        // Keeps the given map itself, so later changes by the caller show up in the document and
        // its log line.
        this.values = values != null ? values : new HashMap<>();
    }

    /**
     * One log line with every set field as key=value, the values map flattened into "values.KEY=VALUE" entries
     * (sorted by key), e.g. {@code Action[uuid=..., tenantId=acme, objectType=LOGIN, values.success=true]}.
     */
    public String toFlattenedLogString() {
        // A LinkedHashMap keeps the order in which collectFields puts the keys, so base fields
        // print first and subclass fields after them.
        final Map<String, Object> fields = new LinkedHashMap<>();
        collectFields(fields);
        // Unset (null) fields are dropped; the rest are printed with their own toString, e.g. the
        // timestamp in Timestamp's text form.
        final String flattened = fields.entrySet().stream()
                .filter(entry -> entry.getValue() != null)
                .map(entry -> entry.getKey() + "=" + entry.getValue())
                .collect(Collectors.joining(", "));
        // The values map is copied into a TreeMap only to sort it by key; the document's own map
        // is not changed.
        final String flattenedValues = new TreeMap<>(values).entrySet().stream()
                .map(entry -> "values." + entry.getKey() + "=" + entry.getValue())
                .collect(Collectors.joining(", "));
        // The comma between the two parts appears only when both are non-empty: with no fields set
        // and values {success=true} the result is Action[values.success=true], and with neither it
        // is Action[]. getSimpleName gives the runtime subtype's name.
        return getClass().getSimpleName() + '[' + flattened
                + (!flattened.isEmpty() && !flattenedValues.isEmpty() ? ", " : "") + flattenedValues + ']';
    }

    /**
     * Adds the fields to log, in order; subclasses add their own after calling this.
     */
    protected void collectFields(final Map<String, Object> fields) {
        // The order of these puts is the order of the fields in the log line.
        fields.put("uuid", uuid);
        fields.put("timestamp", timestamp);
        fields.put("tenantId", tenantId);
        fields.put("organizationId", organizationId);
        fields.put("actorId", actorId);
        fields.put("actorUserName", actorUserName);
        fields.put("actorDomain", actorDomain);
        fields.put("actorUuid", actorUuid);
        fields.put("clientId", clientId);
        fields.put("deviceId", deviceId);
        fields.put("sourceIp", sourceIp);
        fields.put("workspaceId", workspaceId);
        fields.put("objectType", objectType);
        fields.put("objectId", objectId);
        fields.put("objectName", objectName);
    }

    @Override
    public String toString() {
        // Logging a document, or concatenating it into a string, therefore yields the flattened
        // form.
        return toFlattenedLogString();
    }
}
