package com.vmware.vidm.usergroup.readonly.datastore;

import com.vmware.vidm.usergroup.datastore.entity.UserDb;

/**
 * Pairs the value a lookup matched on with its user, so callers can map each input value back to a
 * user.
 */
public class AttributeValueAndUser {
    private final String attributeValue;
    private final UserDb userDb;
    
    public AttributeValueAndUser(final String attributeValue, final UserDb userDb) {
        this.attributeValue = attributeValue;
        this.userDb = userDb;
    }
    
    /**
     * Get attribute value
     * 
     * @return Attribute value
     */
    public String getAttributeValue() {
        return attributeValue;
    }
    
    /**
     * Get the user DB corresponding to the attribute value
     * 
     * @return UserDb object
     */
    public UserDb getUserDb() {
        return userDb;
    }
}
