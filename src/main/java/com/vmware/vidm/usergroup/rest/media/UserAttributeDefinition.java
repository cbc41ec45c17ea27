/*
 * Describes one user attribute definition for the REST layer. It wraps a UserAttributeDefinitionTO
 * and forwards every property getter and setter to it, so the wrapper holds no attribute values of
 * its own. The constructor chosen decides the backing object: an empty new one, a caller-supplied
 * one kept by reference, or a new one filled with defaults from a name and label. JSON output
 * omits null properties. getDisplayName adds a lookup from well-known attribute names to display
 * keys.
 */
package com.vmware.vidm.usergroup.rest.media;

import com.fasterxml.jackson.annotation.JsonIgnore;
import com.fasterxml.jackson.annotation.JsonInclude;
import com.vmware.vidm.common.media.AbstractMediaType;
import com.vmware.vidm.usergroup.UserAttributeDefinitionTO;
import com.vmware.vidm.usergroup.UserAttributeStorageType;

import java.util.HashMap;
import java.util.Map;
import java.util.UUID;

import javax.annotation.Nonnull;
import javax.annotation.Nullable;
import javax.xml.bind.annotation.XmlRootElement;
import javax.xml.bind.annotation.XmlType;

@XmlRootElement(namespace = "http://www.vmware.com/hws/v2.0")
@XmlType(namespace = "http://www.vmware.com/hws/v2.0")
@JsonInclude(JsonInclude.Include.NON_NULL)
public class UserAttributeDefinition  extends AbstractMediaType {
    public static final String MEDIA_TYPE_NAME = "application/vnd.vmware.horizon.manager.vidm.userattributedefinition+json";
    /**
     * Every accessor dereferences this, so building the wrapper with a null transfer object makes
     * each later property call throw NullPointerException.
     */
    private UserAttributeDefinitionTO attrTO;
    private boolean extended;
    
    public UserAttributeDefinition() {
        attrTO = new UserAttributeDefinitionTO();
    }
    
    public UserAttributeDefinition(UserAttributeDefinitionTO attrTO) {
        // Stores the given reference, not a copy, so setter calls here change the caller's object
        // and the other way round.
        this.attrTO = attrTO;
    }
    
    public UserAttributeDefinition(@Nonnull String name, @Nonnull String label) {
        // Builds a writable, optional, non-sensitive, non-extended attribute with persistent
        // storage. Fields not set here, such as uuid or description, keep whatever a new transfer
        // object starts with.
        attrTO = new UserAttributeDefinitionTO();
        attrTO.setName(name);
        attrTO.setLabel(label);
        attrTO.setReadOnly(false);
        attrTO.setRequired(false);
        attrTO.setSensitive(false);
        attrTO.setExtended(false);
        attrTO.setStorageType(UserAttributeStorageType.STORAGE_PERSISTENT);
    }
    
    /**
     * Excluded from JSON so the transfer object is not written as a nested property next to the
     * forwarded ones.
     */
    @JsonIgnore
    public UserAttributeDefinitionTO getUserAttributeDefinitionTO() {
        return attrTO;
    }
    
    @Nullable
    public UUID getUuid() {
        return attrTO.getUuid();
    }

    public void setUuid(@Nonnull UUID uuid) {
        attrTO.setUuid(uuid);
    }

    @Nullable
    public String getName() {
        return attrTO.getName();
    }

    public void setName(@Nonnull String name) {
        attrTO.setName(name);
    }

    @Nullable
    public String getLabel() {
        return attrTO.getLabel();
    }

    public void setLabel(@Nonnull String label) {
        attrTO.setLabel(label);
    }

    @Nullable
    public String getDescription() {
        return attrTO.getDescription();
    }

    public void setDescription(@Nonnull String description) {
        attrTO.setDescription(description);
    }

    @Nullable
    public String getData() {
        return attrTO.getData();
    }

    public void setData(@Nullable String data) {
        attrTO.setData(data);
    }
    
    public boolean isSensitive() {
        return attrTO.isSensitive();
    }

    public void setSensitive(boolean sensitive) {
        attrTO.setSensitive(sensitive);
    }

    public boolean isRequired() {
        return attrTO.isRequired();
    }

    public void setRequired(boolean required) {
        attrTO.setRequired(required);
    }

    public boolean isExtended() {
        return attrTO.isExtended();
    }

    public void setExtended(boolean extended) {
        attrTO.setExtended(extended);
    }

    public boolean isReadOnly() {
        return attrTO.isReadOnly();
    }

    public void setReadOnly(boolean readOnly) {
        attrTO.setReadOnly(readOnly);
    }

    public boolean isPermanent() {
        return attrTO.isPermanent();
    }

    public void setPermanent(boolean permanent) {
        attrTO.setPermanent(permanent);
    }

    public UserAttributeStorageType getStorageType() {
        return attrTO.getStorageType();
    }

    public void setStorageType(UserAttributeStorageType storageType) {
        attrTO.setStorageType(storageType);
    }
    
    @Nullable
    public Long getDisplayOrder() {
        return attrTO.getDisplayOrder();
    }

    public void setDisplayOrder(@Nullable Long displayOrder) {
        attrTO.setDisplayOrder(displayOrder);
    }
    
    @Nullable
    public UUID getOwnerUuid() {
        return attrTO.getOwnerUuid();
    }

    public void setOwnerUuid(@Nullable UUID ownerUuid) {
        attrTO.setOwnerUuid(ownerUuid);
    }

    @Nullable
    public String getOwnerType() {
        return attrTO.getOwnerType();
    }

    public void setOwnerType(@Nullable String ownerType) {
        attrTO.setOwnerType(ownerType);
    }
    
    /**
     * Filled once at class load with nine built-in attribute names mapped to message keys, and
     * afterwards only read, by getDisplayName.
     */
    private static final Map<String, String> DISPLAY_NAME_MAP;
    static {
        Map<String, String> map = new HashMap<String, String>();
        map.put("firstName", "uad.first.name");
        map.put("lastName", "uad.last.name");
        map.put("userName", "uad.user.name");
        map.put("email", "uad.email");
        map.put("domain", "uad.domain");
        map.put("employeeID", "uad.employee.id");
        map.put("phone", "uad.phone");
        map.put("userPrincipalName", "uad.user.principal.name");
        map.put("distinguishedName", "uad.distinguished.name");
        DISPLAY_NAME_MAP = map;
    }
    
    @Nullable
    public String getDisplayName() {
        // Looks up the current name. "email" gives "uad.email", while a custom name such as
        // "department", or a null name, gives null, which NON_NULL then leaves out of the JSON.
        return DISPLAY_NAME_MAP.get(attrTO.getName());
    }
}
