/*
 * Carries the results of pre-migration checks as a list of entries. Each entry pairs a validation
 * type with a success or failure status and an optional error message. ValidationType is read from
 * JSON without regard to case and written as its exact constant name.
 */
package com.vmware.vidm.migration;

import com.fasterxml.jackson.annotation.JsonCreator;
import com.fasterxml.jackson.annotation.JsonValue;

import io.swagger.v3.oas.annotations.media.Schema;

import lombok.AllArgsConstructor;
import lombok.Data;
import lombok.NoArgsConstructor;

import java.util.List;

@Data
@NoArgsConstructor
@AllArgsConstructor
@Schema(name = "PrecheckResponseMedia", description = "Precheck validation response")
public class PrecheckResponseMedia {
    @Schema(description = "List of validations")
    private List<MigrationValidationResult> validations;

    public static enum ValidationStatus {
        SUCCESS,
        FAILURE,
    }

    public static enum ValidationType {
        VersionMatch,
        VIDBLineOfSite,
        TargetVIDBClientValidation,
        SourceVIDBSftpConnectivity,
        TargetVIDBSftpConnectivity,
        TargetVIDBNotConfigured,
        SourceVIDBConfigured;

        @JsonCreator
        public static ValidationType fromString(String key) {
            for (ValidationType type : ValidationType.values()) {
                if (type.name().equalsIgnoreCase(key)) {
                    return type;
                }
            }
            throw new IllegalArgumentException("Invalid validation type: " + key);
        }

        @JsonValue
        public String toValue() {
            return name();
        }

    }

    @Schema(description = "Validation result")
    @Data
    @AllArgsConstructor
    @NoArgsConstructor
    public static class MigrationValidationResult {
        @Schema(description = "Validation status")
        private ValidationStatus validation;

        @Schema(description = "Validation type")
        private ValidationType validationType;

        /**
         * The Lombok getter for this field is getError_message, so Jackson uses error_message as
         * the JSON key.
         */
        @Schema(description = "Error message if validation fails")
        private String error_message;
    }
}
