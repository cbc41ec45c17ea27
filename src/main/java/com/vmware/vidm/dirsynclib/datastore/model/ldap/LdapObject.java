/*
 * Base for LDAP entries. The distinguished and canonical names are held in fields and mirrored
 * into the attribute map by their setters, while the unique id and binary values stay outside that
 * map. Subtypes supply getCanonicalForm, and a conversion through the CanonicalObject copy
 * constructor carries only the attributes and the external id.
 */
package com.vmware.vidm.dirsynclib.datastore.model.ldap;

import java.util.HashMap;
import java.util.Map;

import org.checkerframework.checker.nullness.qual.NonNull;

/**
 * Base Object for all specific objects(User, Group) of ldap
 */
public abstract class LdapObject<T extends LdapObject<T>>  extends CanonicalObject<T> {

    private String distinguishedName;
    private String canonicalName;
    private String uniqueId;
    /**
     * Binary values keyed by attribute name. They are not part of the attribute map, and the
     * inherited clone leaves a clone sharing this map with its source.
     */
    Map<String,Object> binaryAttributeMap = new HashMap<String,Object>();

    @Override
    public LdapObject<T> clone(){
        return (LdapObject<T>) super.clone();
    }

    public final String getDistinguishedName() {
        return distinguishedName;
    }

    public final void setDistinguishedName(@NonNull String distinguishedName) {
        this.distinguishedName = distinguishedName;
        // Mirroring the value into the attribute map lets getOneAttributeValue, and canonical
        // copies such as Group, read it under the distinguishedName key.
        setOneAttributeValue(DefaultFields.distinguishedName.name(), distinguishedName);
    }

    public final String getCanonicalName() {
        return canonicalName;
    }

    public final void setCanonicalName(String canonicalName) {
        this.canonicalName = canonicalName;
        // With a null name, the attribute holds a one-element set containing null rather than
        // being removed.
        setOneAttributeValue(DefaultFields.canonicalName.name(), canonicalName);
    }

    public String toString(){
        return getDistinguishedName();
    }
    public static enum DefaultFields {
        objectClass, objectGUID, distinguishedName, member, canonicalName,
        objectSid, securityIdentifier, primaryGroupToken, sAMAccountName,entryDn,
    }

    /*
     * setter method to add binary attribute to a LdapObject.
     */
    public void setBinaryAttribute(String key, Object value) {
        this.binaryAttributeMap.put(key, value);
    }

    /*
     * Getter method to retrieve binary attribute from LdapObject.
     */
    public Object getBinaryAttribute(String key) {
        return this.binaryAttributeMap.get(key);
    }

	public abstract CanonicalObject<T> getCanonicalForm();
	
	public String getUniqueId() {
		return uniqueId;
	}
	public void setUniqueId(String uniqueId) {
		this.uniqueId = uniqueId;
	}
	
}
