package com.vmware.vidm.dirsynclib.datastore.transformers.request.openldap;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class OpenLdapDynamicSearchObjectData {
	/**
	 *  Used to filter object.
	 */
	private List<String> objectCategories;

	/**
	 * Attributes in the directory by which to search for entries
	 */
	private List<String> searchByAttributeNames;

	/**
	 * Unique identifiers of objects (from objectCategories) on which concrete search by searchByAttributeNames will be applied
	 */
	private List<String> objectIdentifiers;

	/**
	 * List of attributes required to be paged from LDAP.
	 */
	private List<String> paginatedAttributes = new ArrayList<>();

	/**
	 * Requested attributes. Applicable for all objects from objectCategories
	 */
	private List<String> requiredAttributes;
	
	private Map<String, String> attributeNameToObjectIdentifier = new HashMap<>();
	private String operation;

	public void setPaginatedAttributes(List<String> paginatedAttributes) {
		this.paginatedAttributes = paginatedAttributes;
	}

	public List<String> getPaginatedAttributes() {
		return paginatedAttributes;
	}

	public void setObjectCategories(List<String> objectCategories) {
		this.objectCategories = objectCategories;
	}

	public List<String> getObjectCategories() {
		return objectCategories;
	}

	public List<String> getSearchByAttributeNames() {
		return searchByAttributeNames;
	}

	public void setSearchByAttributeNames(List<String> searchByAttributeNames) {
		this.searchByAttributeNames = searchByAttributeNames;
	}

	public List<String> getObjectIdentifiers() {
		return objectIdentifiers;
	}

	public void setObjectIdentifiers(List<String> objectIdentifiers) {
		this.objectIdentifiers = objectIdentifiers;
	}

	public List<String> getRequiredAttributes() {
		return requiredAttributes;
	}

	public void setRequiredAttributes(List<String> requiredAttributes) {
		this.requiredAttributes = requiredAttributes;
	}

	public Map<String, String> getAttributeNameToObjectIdentifier() {
		return attributeNameToObjectIdentifier;
	}

	public void setAttributeNameToObjectIdentifier(Map<String, String> attributeNameToObjectIdentifier) {
		this.attributeNameToObjectIdentifier = attributeNameToObjectIdentifier;
	}
	
	public String getOperation() {
		return operation;
	}

	public void setOperation(String operation) {
		this.operation = operation;
	}
}
