package com.vmware.vidm.accesscontrol.exceptions;

import com.vmware.vidm.common.exception.FormattableRuntimeException;

/**
 * Exception that is thrown when attempting to add or edit a rule set within a tenant
 * which is same as the built in directory rule sets.
 * Built-in directory rule sets cannot be added or edited within a tenant.
 *
 */
public class BuiltInRuleSetNotEditable extends FormattableRuntimeException {

    public static final String KEY_NAME = "ruleset.builtin.not.editable";
    public static final String PARAM_NAME = "name";

    private static final long serialVersionUID = 1010889219937779174L;

    /**
     * The rejected rule set name is attached under PARAM_NAME, so the message can identify which
     * built-in set was targeted.
     */
    public BuiltInRuleSetNotEditable(String ruleSetName) {
        super(KEY_NAME);
        this.addParameter(PARAM_NAME, ruleSetName);
    }
}
