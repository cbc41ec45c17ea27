/*
 * Wraps a list of attribute mappings that can be grown item by item or replaced whole.
 */
package com.vmware.vidm.dirsynclib.model;

import java.util.ArrayList;
import java.util.List;

import org.apache.commons.collections4.CollectionUtils;

public class LdapUserAttributeMappingList {
    private List<LdapUserAttributeMapping> items = new ArrayList<>();

    public void addItem(LdapUserAttributeMapping mappingMedia) {
        // Replaces a null or empty list with a new one, so addItem still works after
        // setItems(null) or after setting an unmodifiable empty list.
        if (CollectionUtils.isEmpty(this.items)) {
            this.items = new ArrayList<>();
        }
        this.items.add(mappingMedia);
    }

    public List<LdapUserAttributeMapping> getItems() {
        return items;
    }

    public void setItems(List<LdapUserAttributeMapping> items) {
        this.items = items;
    }

}
