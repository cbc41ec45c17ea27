/*
 * Collects validation errors for a rule set: unsupported services or bad service prefixes in
 * resources, actions and condition keys, invalid or restricted rules, and invalid names or ids. It
 * is created with its implicit constructor, then given errors through with... methods. Each method
 * wraps a key and one parameter in a FormattableImpl and returns the exception typed as this
 * class, so calls can be chained. withInvalidServicePrefix picks the matching prefix method from a
 * RuleAttributeType, and withInvalidIds flattens a list of ids into one parameter string.
 */
package com.vmware.vidm.accesscontrol.exceptions;

import com.vmware.vidm.accesscontrol.model.RuleAttributeType;
import com.vmware.vidm.common.exception.Formattable;
import com.vmware.vidm.common.exception.FormattableImpl;
import com.vmware.vidm.common.exception.MultiFormattableRuntimeException;

import java.util.List;
import java.util.UUID;
import java.util.stream.Collectors;

public class RuleSetInvalidException extends MultiFormattableRuntimeException {

	private static final long serialVersionUID = -2540028953083652419L;

	public static final String KEY_UNSUPPORTED_SERVICE_FOR_RESOURCE                  = "ruleset.unsupported.resource";
	public static final String KEY_UNSUPPORTED_SERVICE_FOR_ACTION                    = "ruleset.unsupported.action";
	public static final String KEY_INVALID_SERVICE_PREFIX_FOR_RESOURCE               = "ruleset.invalid.service.prefix.resource";
	public static final String KEY_INVALID_SERVICE_PREFIX_FOR_ACTION                 = "ruleset.invalid.service.prefix.action";
	public static final String KEY_INVALID_SERVICE_PREFIX_FOR_CONDITION_KEY          = "ruleset.invalid.service.prefix.condition.key";
	public static final String KEY_INVALID_RULE                                      = "ruleset.invalid.rule";
	public static final String KEY_RESTRICTED_RULE                                   = "ruleset.restricted.rule";
	public static final String KEY_INVALID_NAME                                      = "ruleset.invalid.name";
	public static final String KEY_INVALID_ID                                        = "ruleset.invalid.id";
	public static final String KEY_INVALID_IDS                                       = "ruleset.invalid.ids";

	/**
	 * Parameter names attached to the exception instances
	 */
	public static final String PARAM_RESOURCE  = "resource";
	/**
	 * Rule values in both the invalid and restricted cases are reported under "resource", not a
	 * parameter of their own, so they share that slot with resource values.
	 */
	public static final String PARAM_ACTION    = "action";
	public static final String PARAM_CONDITION_KEY = "conditionKey";
	public static final String PARAM_NAME      = "name";
	public static final String PARAM_ID        = "id";


	/**
	 * The cast works only if the superclass returns this instance or another
	 * RuleSetInvalidException; otherwise ClassCastException is thrown.
	 */
	@Override
	public RuleSetInvalidException withFormatable(Formattable ...formattables) {
		return (RuleSetInvalidException) super.withFormatable(formattables);
	}

	public RuleSetInvalidException withInvalidRule(String ruleValue) {
		return withFormatable(new FormattableImpl(KEY_INVALID_RULE).addParameter(PARAM_RESOURCE, ruleValue));
	}

	public RuleSetInvalidException withRestrictedRule(String ruleValue) {
		return withFormatable(new FormattableImpl(KEY_RESTRICTED_RULE).addParameter(PARAM_RESOURCE, ruleValue));
	}

	public RuleSetInvalidException withUnsupportedServiceInResource(String resource) {
		return withFormatable(new FormattableImpl(KEY_UNSUPPORTED_SERVICE_FOR_RESOURCE).addParameter(PARAM_RESOURCE, resource));
	}

	public RuleSetInvalidException withInvalidServicePrefixInAction(String action) {
		return withFormatable(new FormattableImpl(KEY_INVALID_SERVICE_PREFIX_FOR_ACTION).addParameter(PARAM_ACTION, action));
	}

	public RuleSetInvalidException withInvalidServicePrefixInResource(String resource) {
		return withFormatable(new FormattableImpl(KEY_INVALID_SERVICE_PREFIX_FOR_RESOURCE).addParameter(PARAM_RESOURCE, resource));
	}

	public RuleSetInvalidException withInvalidServicePrefixInConditionKey(String conditionKey) {
		return withFormatable(new FormattableImpl(KEY_INVALID_SERVICE_PREFIX_FOR_CONDITION_KEY).addParameter(PARAM_CONDITION_KEY, conditionKey));
	}

	public RuleSetInvalidException withUnsupportedServiceInAction(String action) {
		return withFormatable(new FormattableImpl(KEY_UNSUPPORTED_SERVICE_FOR_ACTION).addParameter(PARAM_ACTION, action));
	}

	/**
	 * Dispatches on the attribute type. A value with RULE_ATTRIBUTE_RESOURCE, for example, ends up
	 * under KEY_INVALID_SERVICE_PREFIX_FOR_RESOURCE with "resource" set to that value. A null type
	 * throws NullPointerException at the switch.
	 */
	public RuleSetInvalidException withInvalidServicePrefix(String value, RuleAttributeType type) {
		switch (type) {
		case RULE_ATTRIBUTE_ACTION :
			return withInvalidServicePrefixInAction(value);
		case RULE_ATTRIBUTE_RESOURCE :
			return withInvalidServicePrefixInResource(value);
		case RULE_ATTRIBUTE_CONDITION_KEY :
		    return withInvalidServicePrefixInConditionKey(value);
		}
		// Reached for any RuleAttributeType constant not matched above. It passes an empty
		// formattable array, so this call supplies no key.
		return withFormatable();
	}

	public RuleSetInvalidException withInvalidName(String ruleSetName) {
		return withFormatable(new FormattableImpl(KEY_INVALID_NAME).addParameter(PARAM_NAME, ruleSetName));
	}

	public RuleSetInvalidException withInvalidId(UUID ruleSetId) {
		// The UUID is attached as an object, unlike withInvalidIds, which converts ids to strings
		// first; how it is rendered is left to FormattableImpl.
		return withFormatable(new FormattableImpl(KEY_INVALID_ID).addParameter(PARAM_ID, ruleSetId));
	}

	public RuleSetInvalidException withInvalidIds(List<UUID> ruleSetIds) {
		// Each id is turned into text with String.valueOf, so a null element becomes "null". The
		// ids are joined with commas and no spaces under the single "id" parameter; for two ids
		// the value is the first, a comma, then the second. A null list throws
		// NullPointerException at stream().
		return withFormatable(new FormattableImpl(KEY_INVALID_IDS).addParameter(PARAM_ID, ruleSetIds.stream().map(String::valueOf).collect(Collectors.joining(","))));
	}

}
