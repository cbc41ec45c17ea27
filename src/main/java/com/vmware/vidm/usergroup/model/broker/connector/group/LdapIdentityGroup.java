package com.vmware.vidm.usergroup.model.broker.connector.group;

import java.util.List;

/**
 * Model class for the groups found under one group base DN, with the selection state. The counts
 * and the selection flag are plain values from the caller; nothing here keeps them in step with
 * mappedGroupData. Stored as JSON inside the sync profile, under the property names mappedGroupData,
 * selected, numSelected and numTotal.
 */
public class LdapIdentityGroup {

    private List<LdapMappedGroupData> mappedGroupData;
    private boolean isSelected;
    private int numSelected;
    private int numTotal;

    public LdapIdentityGroup() {
    }

    public LdapIdentityGroup(List<LdapMappedGroupData> mappedGroupData, boolean isSelected, int numSelected,
            int numTotal) {
        this.mappedGroupData = mappedGroupData;
        this.isSelected = isSelected;
        this.numSelected = numSelected;
        this.numTotal = numTotal;
    }

    public List<LdapMappedGroupData> getMappedGroupData() {
        return mappedGroupData;
    }

    public void setMappedGroupData(List<LdapMappedGroupData> mappedGroupData) {
        this.mappedGroupData = mappedGroupData;
    }

    public boolean isSelected() {
        return isSelected;
    }

    public void setSelected(boolean selected) {
        isSelected = selected;
    }

    public int getNumSelected() {
        return numSelected;
    }

    public void setNumSelected(int numSelected) {
        this.numSelected = numSelected;
    }

    public int getNumTotal() {
        return numTotal;
    }

    public void setNumTotal(int numTotal) {
        this.numTotal = numTotal;
    }

    @Override
    public String toString() {
        return "LdapIdentityGroup{"
                + "mappedGroupData=" + mappedGroupData
                + ", isSelected=" + isSelected
                + ", numSelected=" + numSelected
                + ", numTotal=" + numTotal
                + '}';
    }
}
