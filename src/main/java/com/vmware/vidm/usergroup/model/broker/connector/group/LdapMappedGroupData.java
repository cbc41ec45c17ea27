/*
 * Pairs an LdapMappedGroup with a selection flag and offers a comparator that orders these
 * wrappers by the group's DN.
 */
package com.vmware.vidm.usergroup.model.broker.connector.group;

import java.util.Comparator;

/**
 * Wrapper on top of a {@link LdapMappedGroup} object.
 * This holds the selection state on top of the mapped group data.
 */
public class LdapMappedGroupData {
    private LdapMappedGroup mappedGroup;
    /**
     * Defaults to false when the no-argument constructor is used.
     */
    private boolean isSelected;

    public LdapMappedGroupData() {
    }

    public LdapMappedGroupData(LdapMappedGroup mappedGroup, boolean isSelected) {
        this.mappedGroup = mappedGroup;
        this.isSelected = isSelected;
    }

    public LdapMappedGroup getMappedGroup() {
        return mappedGroup;
    }

    public void setMappedGroup(LdapMappedGroup mappedGroup) {
        this.mappedGroup = mappedGroup;
    }

    public boolean isSelected() {
        return isSelected;
    }

    public void setSelected(boolean selected) {
        isSelected = selected;
    }


    /**
     * Nested holder for comparators; its private constructor prevents instances.
     */
    public static class Comparators {

        private Comparators() {

        }

        /**
         * Sorts null DNs first, then by case-sensitive String order, e.g. null, then "CN=A", then
         * "cn=a". nullsFirst covers only the DN, so a wrapper whose mappedGroup is null throws
         * NullPointerException.
         */
        public static final Comparator<LdapMappedGroupData> DISTINGUISHED_NAME =
                Comparator.comparing(o -> o.getMappedGroup().getDn(),
                        Comparator.nullsFirst(Comparator.naturalOrder()));

    }

    @Override
    public String toString() {
        return "LdapMappedGroupData{"
                + "mappedGroup=" + mappedGroup
                + ", isSelected=" + isSelected
                + '}';
    }
}
