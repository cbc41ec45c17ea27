/*
 * Group entity mapped to JSON and XML, with an external id, a version, named attributes, member
 * ids, a member-to-directness map and parent ids. Collection getters create and store an empty
 * collection when the field is null, so additions through the returned object persist. Attribute
 * lookups scan in list order and use the first entry whose name matches. getName reads the
 * groupName attribute through getValue, and getId keys the entity by class name and external id.
 */
package com.vmware.vidm.dirsynclib.gateway.models;

import com.fasterxml.jackson.annotation.JsonIgnore;
import com.fasterxml.jackson.annotation.JsonIgnoreProperties;
import com.fasterxml.jackson.annotation.JsonInclude;

import jakarta.xml.bind.annotation.XmlRootElement;
import jakarta.xml.bind.annotation.XmlTransient;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

@SuppressWarnings("unused")
@XmlRootElement
@JsonIgnoreProperties(ignoreUnknown = true)
@JsonInclude(JsonInclude.Include.NON_NULL)
public class SyncGroup implements SyncableEntity {
	private String version;
	private String externalId;
	private List<SyncAttribute> attributes;
	private List<String> members;
	private Map<String, String> membersWithDirectness;
	/**
	 * Starts non-null, but setParents(null) is allowed, and getParents then recreates an empty
	 * list.
	 */
	private List<String> parents = new ArrayList<>();
	
	 public static final String GROUP_NAME =                  "groupName";
	  public static final String DISTINGUISHED_NAME =          "distinguishedName";
	    public static final String DOMAIN =                      "domain";

	public String getVersion() {
		return version;
	}

	public void setVersion(String version) {
		this.version = version;
	}

	public List<SyncAttribute> getAttributes() {
		// Storing the new list, not just returning it, keeps additions made through the returned
		// list, which setAttributeSingleValue relies on.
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

	public List<String> getMembers() {
		if (members == null) {
			members = new ArrayList<String>();
		}
		return members;
	}

	public Map<String, String> getMembersWithDirectness() {
		if (membersWithDirectness == null) {
			membersWithDirectness = new HashMap<String, String>();
		}
		return membersWithDirectness;
	}

	public String getExternalId() {
		return externalId;
	}

	public void setExternalId(String externalId) {
		this.externalId = externalId;
	}

	public void setMembersWithDirectness(Map<String, String> membersWithDirectness) {
		this.membersWithDirectness = membersWithDirectness;
	}

	public List<String> getParents() {
		if (this.parents == null) {
			this.parents = new ArrayList<String>();
		}
		return parents;
	}

	public void setParents(List<String> parents) {
		this.parents = parents;
	}

	/**
	 * Everybody is came from json and in json they are in list even single
	 * types. Take the first one.
	 */
	public String getAttributeSingleValue(String attributeName) {
		String value = null;
		for (SyncAttribute attribute : getAttributes()) {
			// Stops at the first match even when its value list is empty, so [groupName:[],
			// groupName:[Admins]] yields null, not Admins.
			if (attribute.getName().equals(attributeName)) {
				List<String> values = attribute.getValues();
				if (!values.isEmpty()) {
					value = attribute.getValues().get(0);
				}
				break;
			}
		}
		return value;
	}

	/**
	 * Kept out of JSON and XML output because it only derives from the attributes.
	 */
	@XmlTransient
	@JsonIgnore 
	public String getName() {
		return getValue(GROUP_NAME);
	}
	
	public void setAttributeSingleValue(String attributeName, String attributeValue) {
    Integer found = null;
    SyncAttribute newAttribute = new SyncAttribute(attributeName, attributeValue);
    List<SyncAttribute> syncAttributes = getAttributes();
    // Records the index of the first attribute with this name; later duplicates are left
    // untouched.
    for (int i = 0; i < syncAttributes.size(); i++) {
      SyncAttribute attribute = syncAttributes.get(i);
      if (attribute.getName().equals(attributeName)) {
        found = i;
        break;
      }
    }
    setAttributeValue(newAttribute, found, syncAttributes);
  }

	private void setAttributeValue(SyncAttribute newAttribute, Integer found, List<SyncAttribute> syncAttributes) {
	  // Replacing in place keeps position, so [a, groupName, b] keeps the new groupName at index
	  // 1, while an unknown name is appended. The list must be modifiable or set/add throws
	  // UnsupportedOperationException.
	  if (found != null) {
	    syncAttributes.set(found, newAttribute);
	  } else {
	    syncAttributes.add(newAttribute);
	  }
	}
	
    public String getValue(String key) {
        for (SyncAttribute syncAttribute : getAttributes()) {
            if (syncAttribute.getName().equals(key)) {
                List<String> values = syncAttribute.getValues();
                // Unlike getAttributeSingleValue there is no empty check, so a matching attribute
                // with no values makes get(0) throw IndexOutOfBoundsException.
                return values.get(0);
            }
        }
        return null;
    }
    

	@JsonIgnore 
	@Override
	public String getId() {
		// Simple class name plus external id, e.g. SyncGroup and g1 give SyncGroupg1; a null
		// externalId gives SyncGroupnull.
		return this.getClass().getSimpleName()+externalId;
	}

}
