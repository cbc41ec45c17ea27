/*
 * Holds the change-record fields that Audit adds to the base document and feeds them into the base
 * class's log line. Builders fill these fields through setters, and collectFields appends them
 * after the base fields so the flattened log string lists them in a fixed order.
 */
package com.vmware.vidm.audit.model;

import com.fasterxml.jackson.annotation.JsonTypeName;

import java.util.HashMap;
import java.util.Map;
import java.util.TreeMap;

/**
 * The record of a change to a stored object: what was done to the object (object action), which record
 * carried the change (record type and action), an optionally linked object, and the new and old values of the
 * changed properties.
 */
@JsonTypeName("Audit")
public class Audit extends DocumentBase {

    /**
     * What happened to the object.
     */
    public enum Type {
        CREATE,
        UPDATE,
        DELETE,
        LINK,
        UNLINK,
        ASSIGN,
        UNASSIGN,
        RESET
    }

    /**
     * objectAction and recordAction share the Type enum: one tells what happened to the object,
     * the other what happened to the record that carried the change.
     */
    private Type objectAction;
    private String recordType;
    private Type recordAction;
    private String linkedObjectType;
    private String linkedObjectId;
    private String linkedObjectName;
    private String roleName;
    private Long roleId;
    /**
     * Starts empty and the setter replaces null with an empty map, so getOldValues never returns
     * null.
     */
    private Map<String, String> oldValues = new HashMap<>();

    public Type getObjectAction() {
        return objectAction;
    }

    public void setObjectAction(Type objectAction) {
        this.objectAction = objectAction;
    }

    public String getRecordType() {
        return recordType;
    }

    public void setRecordType(String recordType) {
        this.recordType = recordType;
    }

    public Type getRecordAction() {
        return recordAction;
    }

    public void setRecordAction(Type recordAction) {
        this.recordAction = recordAction;
    }

    public String getLinkedObjectType() {
        return linkedObjectType;
    }

    public void setLinkedObjectType(String linkedObjectType) {
        this.linkedObjectType = linkedObjectType;
    }

    public String getLinkedObjectId() {
        return linkedObjectId;
    }

    public void setLinkedObjectId(String linkedObjectId) {
        this.linkedObjectId = linkedObjectId;
    }

    public String getLinkedObjectName() {
        return linkedObjectName;
    }

    public void setLinkedObjectName(String linkedObjectName) {
        this.linkedObjectName = linkedObjectName;
    }

    public String getRoleName() {
        return roleName;
    }

    public void setRoleName(String roleName) {
        this.roleName = roleName;
    }

    public Long getRoleId() {
        return roleId;
    }

    public void setRoleId(Long roleId) {
        this.roleId = roleId;
    }

    /**
     * Never null; a null map given to the setter is stored as an empty map.
     */
    public Map<String, String> getOldValues() {
        return oldValues;
    }

    public void setOldValues(Map<String, String> oldValues) {
        this.oldValues = oldValues != null ? oldValues : new HashMap<>();
    }

    @Override
    protected void collectFields(final Map<String, Object> fields) {
        // Called first so the base fields come before the Audit fields in the LinkedHashMap the
        // log string is built from.
        super.collectFields(fields);
        fields.put("objectAction", objectAction);
        fields.put("recordType", recordType);
        fields.put("recordAction", recordAction);
        fields.put("linkedObjectType", linkedObjectType);
        fields.put("linkedObjectId", linkedObjectId);
        fields.put("linkedObjectName", linkedObjectName);
        fields.put("roleName", roleName);
        // roleId is a Long, so an unset role is null and is left out of the log line.
        fields.put("roleId", roleId);
        // An empty map is put as null so toFlattenedLogString drops it; otherwise a sorted copy is
        // logged, e.g. {b=2, a=1} prints as oldValues={a=1, b=2}.
        fields.put("oldValues", oldValues.isEmpty() ? null : new TreeMap<>(oldValues));
    }
}
