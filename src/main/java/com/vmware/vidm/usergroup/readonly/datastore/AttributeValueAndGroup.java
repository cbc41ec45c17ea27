package com.vmware.vidm.usergroup.readonly.datastore;

import com.vmware.vidm.usergroup.datastore.entity.GroupDb;

/**
 * Pairs the value a lookup matched on with its group, so callers can map each input value back to
 * a group.
 */
public class AttributeValueAndGroup {
    private final String attributeValue;
    private final GroupDb groupDb;
    
    public AttributeValueAndGroup(final String attributeValue, final GroupDb groupDb) {
        this.attributeValue = attributeValue;
        this.groupDb = groupDb;
    }
    
    /**
     * Get the attribute value
     * @return Attribute value
     */
    public String getAttributeValue() {
        return attributeValue;
    }
    
    /**
     * Get the group information corresponding to the attribute value
     * @return GroupDb object
     */
    public GroupDb getGroupDb() {
        return groupDb;
    }
}
