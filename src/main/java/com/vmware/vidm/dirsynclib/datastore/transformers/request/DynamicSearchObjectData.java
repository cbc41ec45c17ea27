/*
 * Mutable holder for the settings of one dynamic search, filled through setters and passed to
 * DynamicRequestTransformer methods. Setters store the given list or map reference itself, so
 * later changes made by the caller show through the getters.
 */
package com.vmware.vidm.dirsynclib.datastore.transformers.request;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * Dynamic search object to hold all the configured properties values by an user
 */
public class DynamicSearchObjectData {

    /**
     * Stays null until set, as do searchByAttributeName, objectIdentifiers, requiredAttributes and
     * operation.
     */
    private List<String> objectCategories;

    private String searchByAttributeName;

    private List<String> objectIdentifiers; //objectGuid/ externalId

    private List<String> requiredAttributes;

    /**
     * Starts as an empty list, so the getter returns null only after a setter passes null.
     */
    private List<String> paginatedAttributes = new ArrayList<>();

    /**
     * Starts as an empty map; the setter replaces the whole map rather than merging entries into
     * it.
     */
    private Map<String, String> attributeNameToObjectIdentifier = new HashMap<>();

    private String operation;

    /**
     * Accepts null, which then replaces the default empty list.
     */
    public void setPaginatedAttributes(List<String> paginatedAttributes){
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

    public String getSearchByAttributeName() {
        return searchByAttributeName;
    }

    public void setSearchByAttributeName(String searchByAttributeName) {
        this.searchByAttributeName = searchByAttributeName;
    }

    public void setObjectIdentifiers(List<String> objectIdentifiers) {
        this.objectIdentifiers = objectIdentifiers;
    }

    public List<String> getObjectIdentifiers() {
        return objectIdentifiers;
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
