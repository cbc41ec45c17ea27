/*
 * Serializable group record for syncing, holding an external id, a version, name/value attributes,
 * and lists of member and parent ids. Named attributes such as the group name are read through
 * getValue, which scans the attribute list. The id joins the class name with the external id. The
 * attribute and member getters create empty lists on demand, while the parent getter turns an
 * empty list into null, so the two kinds of list behave differently for callers.
 */
package com.vmware.vidm.usergroup.sync.entity;

import com.fasterxml.jackson.annotation.JsonIgnore;
import com.fasterxml.jackson.annotation.JsonIgnoreProperties;

import io.swagger.v3.oas.annotations.media.Schema;

import jakarta.annotation.Nullable;

import java.util.ArrayList;
import java.util.List;

@JsonIgnoreProperties(ignoreUnknown = true)
@Schema(description = "Represents a group object to be synced")
public class SyncGroup implements SyncableEntity {
    private String version;

    private String externalId;

    private List<SyncAttribute> attributes;

    private List<String> members;

    private List<String> parents;

    public static final String GROUP_NAME = "groupName";
    public static final String DESCRIPTION = "description";
    public static final String GROUP_EMAIL = "groupEmail";
    public static final String DISTINGUISHED_NAME = "distinguishedName";
    public static final String DOMAIN = "domain";

    /**
     * Fixed names of the attributes a group may carry; List.of makes this list unmodifiable, and
     * getValidAttributeNames hands out that same list.
     */
    private static final List<String> VALID_ATTRIBUTE_NAMES = List.of(GROUP_NAME, DESCRIPTION, GROUP_EMAIL, DISTINGUISHED_NAME, DOMAIN);

    public static List<String> getValidAttributeNames() {
        return VALID_ATTRIBUTE_NAMES;
    }

    public String getVersion() {
        return version;
    }

    public void setVersion(String version) {
        this.version = version;
    }

    public String getExternalId() {
        return externalId;
    }

    public void setExternalId(String externalId) {
        this.externalId = externalId;
    }

    @Schema(description = "This retrieves the attributes of group")
    public List<SyncAttribute> getAttributes() {
        // Creating the list lazily lets callers add attributes through the getter, and keeps
        // getValue from looping over null.
        if (attributes == null) {
            attributes = new ArrayList<>();
        }
        return attributes;
    }

    public void setAttributes(List<SyncAttribute> attributes) {
        this.attributes = attributes;
    }

    public void setMembers(List<String> members) {
        this.members = members;
    }

    @Schema(description = "The list of members of the group")
    public List<String> getMembers() {
        if (members == null) {
            members = new ArrayList<>();
        }
        return members;
    }

    public void setParents(List<String> parents) {
        this.parents = parents;
    }

    @Schema(description = "The list of parents of the group")
    public List<String> getParents() {
        // An empty parent list is replaced by null and stays null, so setting an empty list reads
        // back as null; callers must check for null, never for empty.
        if (parents != null && parents.isEmpty()) {
            parents = null;
        }
        return parents;
    }

    @JsonIgnore
    public String getName() {
        return getValue(GROUP_NAME);
    }

    @JsonIgnore
    public String getDistinguishedName() {
        return getValue(DISTINGUISHED_NAME);
    }

    @Nullable
    public String getValue(String key) {
        // Returns the first value of the first attribute with the given name
        for (SyncAttribute syncAttribute : getAttributes()) {
            // Returns null both when no attribute matches and when the first match has no values;
            // a later attribute with the same name is never read.
            if (syncAttribute.getName()
                             .equals(key)) {
                List<String> values = syncAttribute.getValues();
                if (values.isEmpty()) {
                    return null;
                }
                return values
                    .get(0);
            }
        }
        return null;
    }

    @Override
    @JsonIgnore
    public String getId() {
        // Example: externalId "abc" gives "SyncGroupabc", and a null externalId gives
        // "SyncGroupnull".
        return getClass().getSimpleName() + externalId;
    }
}
