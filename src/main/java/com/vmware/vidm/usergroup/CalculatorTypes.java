/*
 * Defines the string names and matching CalculatorType instances for six usergroup calculations,
 * covering provisioning evaluate and publish, directory and tenant deletion, and two migration
 * steps. Each CalculatorType is built from the string constant declared above it, so the string
 * and the type always carry the same name.
 */
package com.vmware.vidm.usergroup;

import com.vmware.vidm.calculators.CalculatorType;

/**
 * Class encapsulates all usergroup calculator types
 */
public class CalculatorTypes {
    /**
     * Changing one of these strings also renames the CalculatorType built from it below.
     */
    public static final String PROVISIONING_EVAL_NAME = "prov-eval";
    public static final String PROVISIONING_PUBLISH_NAME = "prov-publish";
    public static final String DIRECTORY_DELETE_NAME = "directory-delete";
    public static final String TENANT_DELETE_NAME = "tenant-delete";
    public static final String MIGRATION_REPORTING_NAME = "migration-reporting";
    public static final String MIGRATION_PREPARE_AUTHN_SWITCH_NAME = "migration-prepare-authn-switch";

    public static final CalculatorType PROVISIONING_EVAL = new CalculatorType(PROVISIONING_EVAL_NAME);
    public static final CalculatorType PROVISIONING_PUBLISH = new CalculatorType(PROVISIONING_PUBLISH_NAME);
    public static final CalculatorType DIRECTORY_DELETE = new CalculatorType(DIRECTORY_DELETE_NAME);
    public static final CalculatorType TENANT_DELETE = new CalculatorType(TENANT_DELETE_NAME);
    public static final CalculatorType MIGRATION_REPORTING = new CalculatorType(MIGRATION_REPORTING_NAME);
    public static final CalculatorType MIGRATION_PREPARE_AUTHN_SWITCH = new CalculatorType(
            MIGRATION_PREPARE_AUTHN_SWITCH_NAME);

    /**
     * The private constructor keeps the class a holder of constants only, so it cannot be
     * instantiated.
     */
    private CalculatorTypes() {}
}
