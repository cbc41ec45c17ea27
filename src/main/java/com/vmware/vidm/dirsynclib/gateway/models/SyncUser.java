/*
 * User entity mapped to JSON and XML, with an external id, a version and a list of named
 * attributes whose names here carry the SCIM core User schema URN as a prefix. getAttributes
 * creates and stores an empty list when none is set. The single-value accessors read the first
 * value of, or replace, the first attribute with a given name. getName reads the userName
 * attribute, and getId combines class name and external id.
 */
package com.vmware.vidm.dirsynclib.gateway.models;

import com.fasterxml.jackson.annotation.JsonIgnore;
import com.fasterxml.jackson.annotation.JsonIgnoreProperties;

import jakarta.xml.bind.annotation.XmlRootElement;
import jakarta.xml.bind.annotation.XmlTransient;

import java.util.ArrayList;
import java.util.List;

@SuppressWarnings("unused")
@XmlRootElement
@JsonIgnoreProperties(ignoreUnknown = true)
public class SyncUser implements SyncableEntity {

	/**
	 * Each name is the schema URN plus the attribute path, e.g. USER_NAME ends in :User:userName.
	 */
	public final static String USER_NAME = "urn:ietf:params:scim:schemas:core:2.0:User:" + "userName";
	public final static String FIRST_NAME = "urn:ietf:params:scim:schemas:core:2.0:User:" + "name.givenName";
	public final static String LAST_NAME = "urn:ietf:params:scim:schemas:core:2.0:User:" + "name.familyName";
	public final static String EMAIL = "urn:ietf:params:scim:schemas:core:2.0:User:" + "emails";
	public final static String PHONE = "urn:ietf:params:scim:schemas:core:2.0:User:" + "phoneNumbers";

	private String version;

	private String externalId;

	private List<SyncAttribute> attributes;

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

	public List<SyncAttribute> getAttributes() {
		if (attributes == null) {
			attributes = new ArrayList<>();
		}
		return attributes;
	}

	public void setAttributes(List<SyncAttribute> attributes) {
		this.attributes = attributes;
	}

	/**
   * Everybody is came from json and in json they are in list even single
   * types. Take the first one.
   */
  public String getAttributeSingleValue(String attributeName) {
    String value = null;
    for (SyncAttribute attribute : getAttributes()) {
      // The first match ends the search even when it has no values, and null is then returned.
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

  public void setAttributeSingleValue(String attributeName, String attributeValue) {
    SyncAttribute newAttribute = new SyncAttribute(attributeName, attributeValue);
    Integer found = null;
    List<SyncAttribute> syncAttributes = getAttributes();
    for (int i = 0; i < syncAttributes.size() ; i++) {
      SyncAttribute attribute = syncAttributes.get(i);
      if (attribute.getName().equals(attributeName)) {
        found = i;
        break;
      }
    }
    // Replaces the first match in place or appends; the attributes list must be modifiable.
    if (found != null) {
      syncAttributes.set(found, newAttribute);
    } else {
      syncAttributes.add(newAttribute);
    }
  }

	
	@XmlTransient
    @JsonIgnore 
	public String getName() {
		for (SyncAttribute attribute : getAttributes()) {
			if (attribute.getName().equals(SyncUser.USER_NAME)) {
				// No empty check here, so a userName attribute with an empty value list makes
				// get(0) throw IndexOutOfBoundsException.
				return attribute.getValues().get(0);
			}
		}
		return null;
	}
	
	@JsonIgnore 
	@Override
	public String getId() {
		// e.g. SyncUser plus u1 gives SyncUseru1; a null externalId gives SyncUsernull.
		return this.getClass().getSimpleName()+externalId;
	}
}
