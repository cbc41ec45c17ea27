/*
 * Parameter names used when building GenericConstraintDef instances, matching the attribute names
 * of the constraint annotations they configure.
 */
package com.vmware.vidm.usergroup.resource.util;

public class ConstraintContributorConstants {

    public static final String MAX_KEY = "max";
    public static final String MIN_KEY = "min";
    public static final String MESSAGE_KEY = "message";
    public static final String VALUE_KEY = "value";
    public static final String TYPE_KEY = "type";

    private ConstraintContributorConstants() {
    }
}
