/*
 * Refuses a rule set association change that the key describes as a change for self. The
 * constructor is private, so forAssociationToSelf is the only way to create one, and it fixes the
 * key.
 */
package com.vmware.vidm.accesscontrol.exceptions;

import com.vmware.vidm.common.exception.FormattableRuntimeException;

public class RuleSetAssociationChangeNotAllowed extends FormattableRuntimeException {

	private static final long serialVersionUID = 1052128569493953909L;

    public static final String KEY_ASSOCIATION_RULESET_FOR_SELF      = "ruleset.association.change.for.self";

    private RuleSetAssociationChangeNotAllowed(String key) {
        super(key);
    }

    public static RuleSetAssociationChangeNotAllowed forAssociationToSelf() {
        return new RuleSetAssociationChangeNotAllowed(KEY_ASSOCIATION_RULESET_FOR_SELF);
    }

}
