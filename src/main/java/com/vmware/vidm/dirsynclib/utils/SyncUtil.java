/*
 * Turns a filter operation and a literal value into a case-insensitive, Unicode-aware regex
 * string. The value must be non-blank and contain none of Constants.ILLEGAL_REGEX_CHARACTERS. Each
 * dot is then escaped, and the value is wrapped according to the operation.
 */
package com.vmware.vidm.dirsynclib.utils;

import com.google.common.base.Preconditions;
import com.vmware.horizon.connector.model.Operations;
import com.vmware.vidm.dirsynclib.exception.OperationException;

import org.apache.commons.lang3.StringUtils;

public class SyncUtil {

    private SyncUtil() {
    }

    /**
     * Utility to return Regex string pattern when given match operation.
     * @throws OperationException
     */
    public static String getRegexPattern(Operations operation, String value) throws OperationException {
        // A null, empty or whitespace-only value fails with IllegalArgumentException before any
        // pattern is built.
        Preconditions.checkArgument(!StringUtils.isBlank(value), "Non-blank value required.");

        for (String s : Constants.ILLEGAL_REGEX_CHARACTERS) {
            if (value.contains(s)) {
                // Any listed character rejects the whole value rather than being escaped.
                throw new OperationException(Constants.ILLEGAL_REGEX_MESSAGE, null);
            }
        }

        //Support for '.' character.
        //Regex interprets '.' as any character, so escape it to match literally.
        final String dotOperator = ".";
        final String dotOperatorRegex = "\\.";
        if (value.contains(dotOperator)) {
            // E.g. a.b becomes a\.b, so the dot matches only itself.
            value = value.replace(dotOperator, dotOperatorRegex);
        }

        switch (operation) {
            case CONTAINS:
                // E.g. CONTAINS with corp gives (?i)(?u).*corp.*, and BEGINS_WITH gives
                // (?i)(?u)corp.*.
                return Constants.CASE_INSENSITIVE_UNICODE_PREFIX + ".*" + value + ".*";
            case DOES_NOT_CONTAIN:
                // E.g. ab gives (?i)(?u)^*((?!ab).)*$, where each consumed character is first
                // checked not to start the value.
                return Constants.CASE_INSENSITIVE_UNICODE_PREFIX + "^*((?!" + value + ").)*$";
            case BEGINS_WITH:
                return Constants.CASE_INSENSITIVE_UNICODE_PREFIX + value + ".*";
            case ENDS_WITH:
                return Constants.CASE_INSENSITIVE_UNICODE_PREFIX + ".*" + value;
            default:
                // Any other Operations constant ends here with an OperationException.
                throw new OperationException("Unknown operation, cannot create Regex pattern.", null);
        }

    }

}
