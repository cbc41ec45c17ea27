/*
 * Builds an unchecked exception whose message names the condition keys that were absent, and keeps
 * those keys so callers can read them back. The factory method supplies the standard message
 * template.
 */
package com.vmware.vidm.common.accesscontrol.decision.matcher.exception;

import java.util.ArrayList;
import java.util.List;
import java.util.Optional;
import java.util.stream.Collectors;

public class MissingConditionAttributesException extends RuntimeException {

    public static final String CANNOT_DETERMINE_FROM_RESOURCE_INFORMATION = "Condition keys missing in Resource Information: %s";
    private Optional<List<String>> missingKeys;

    public MissingConditionAttributesException(String message,
            Optional<List<String>> missingKeys) {
        // The keys are joined with ", " into the template's single %s, and an empty Optional
        // formats as an empty string. For example, ["region","tier"] yields "Condition keys
        // missing in Resource Information: region, tier".
        super(String.format(message, missingKeys.orElse(new ArrayList<>()).stream().collect(Collectors.joining(", "))));
        this.missingKeys = missingKeys;
    }

    public static MissingConditionAttributesException withMissingKeys(Optional<List<String>> missingKeys) {
        return new MissingConditionAttributesException(CANNOT_DETERMINE_FROM_RESOURCE_INFORMATION, missingKeys);
    }

    public Optional<List<String>> getMissingKeys() {
        return missingKeys;
    }
}
