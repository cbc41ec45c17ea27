/*
 * Pairs each group type with a one-letter code; PRE_PROVISIONED uses P.
 */
package com.vmware.vidm.usergroup.model.business;

public enum GroupType {
    PRE_PROVISIONED("P");

    private final String value;

    public String getValue(){
        return value;
    }
    GroupType(String value){
        this.value = value;
    }
}
