package com.vmware.vidm.usergroup.cds.constants;

/**
 * The values here double as config owners and as the change-event selector filter, so renaming one
 * changes which events arrive.
 */
public class ServiceNames {

    public static final String VIDM = "vidm";
    public static final String USER_GROUP = "usergroup";

    private ServiceNames() {
        // This class can't be instantiated.
    }
}
