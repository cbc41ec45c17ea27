package com.vmware.vidm.federation.ruleset;

import com.vmware.vidm.common.accesscontrol.decision.matcher.exception.MissingConditionAttributesException;
import com.vmware.vidm.common.accesscontrol.decision.operation.Operation;

import java.util.Arrays;
import java.util.List;
import java.util.Optional;
import java.util.regex.Pattern;

import javax.annotation.ParametersAreNonnullByDefault;

import org.apache.commons.lang3.StringUtils;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Provides equality comparison of multiple attribute values split by the configured
 * separator. Depending on configuration case can be ignored. A value made of pipe
 * separated alternatives that matches is treated as uncertain and reported as a
 * missing condition attribute.
 */
@ParametersAreNonnullByDefault
class EqualsAnyOperation implements Operation {

	private static final Logger log = LoggerFactory.getLogger(EqualsAnyOperation.class);
	private boolean caseInsensitiveEquality;
	private String separator;

	private static final String UNCERTAIN_VALUE_SEPARATOR_REGEX = Pattern.quote("|");

	public EqualsAnyOperation(boolean caseInsensitiveEquality, String separator) {
		this.caseInsensitiveEquality = caseInsensitiveEquality;
		this.separator = separator;
	}

	@Override
	public boolean evaluate(String ruleConditionKey,String userValue, Optional<List<String>> ruleConditionValues) {
		// A blank user value or absent rule values never match, and no exception is raised for
		// them.
		if (StringUtils.isBlank(userValue) || ruleConditionValues.isEmpty()) {
			return false;
		}

		// The separator is applied as a regular expression by String.split, and trailing empty
		// pieces are dropped. For example, "a,b|c" with "," gives ["a", "b|c"].
		String[] values = userValue.split(separator);

		// Returns on the first match, so a plain value that matches earlier returns true before a
		// later pipe-separated value could throw.
		for (String value : values) {
			for (String ruleConditionValue : ruleConditionValues.get()) {
				if (evaluate(ruleConditionKey, value, ruleConditionValue)) {
					return true;
				}
			}
		}

		return false;
	}

	private boolean evaluate(String ruleConditionKey,String actualValue, String expectedValue) {
		// If single value uncertain value should be converted to list and compute the
		// result if exactly match then return, if more than one exception should be thrown
		String[] uncertainValues = actualValue.split(UNCERTAIN_VALUE_SEPARATOR_REGEX);
		// "x|y" against "x" throws, while "x" alone returns true. A pipe-separated value that
		// matches nothing returns false.
		for (String uncertainValue : uncertainValues) {
			if (matches(uncertainValue, expectedValue)) {
				if (uncertainValues.length > 1) {
					throw MissingConditionAttributesException.withMissingKeys(
							Optional.of(Arrays.asList(ruleConditionKey)));
				} else {
					return true;
				}
			}
		}
		return false;
	}

	private boolean matches(String actualValue, String expectedValue) {
		if (caseInsensitiveEquality) {
			if (StringUtils.equalsIgnoreCase(actualValue, expectedValue)) {
				log.debug("Matched the case insensitive eqauls for {} and {}.", actualValue, expectedValue);
				return true;
			}
		} else {
			if (StringUtils.equals(actualValue, expectedValue)) {
				log.debug("Matched the case sensitive eqauls for {} and {}.", actualValue, expectedValue);
				return true;
			}
		}
		return false;
	}
}
