/*
 * Describes one recorded step of a test login: which step ran, its status, an optional message,
 * free-form debug data and when it was recorded. Unlike the token classes it has no media base
 * class. Its equals and hashCode therefore compare only these five fields and never consult a
 * parent.
 */
package com.vmware.vidm.accesscontrol.testlogin;

import com.fasterxml.jackson.annotation.JsonIgnoreProperties;
import com.fasterxml.jackson.annotation.JsonProperty;

import io.swagger.v3.oas.annotations.media.Schema;

import jakarta.validation.constraints.NotNull;

import java.time.LocalDateTime;
import java.util.Objects;

@NotNull
@Schema(name = "TestLoginValidationStepMedia", description = "Individual step of information regarding the test login for " +
        "the tenant with this token.")
@JsonIgnoreProperties(ignoreUnknown = true)
public class TestLoginValidationStepMedia {
    private TestLoginValidationStepStatus status;
    private TestLoginValidationStepType step;
    private String message;
    /**
     * Can hold any object Jackson can handle. Its equals and hashCode are whatever the runtime
     * type provides, and they feed directly into this step's own equality and hash.
     */
    private Object debugDetails;
    private LocalDateTime createdDate;

    @JsonProperty(value = "status")
    @Schema(
            description = "The status of the step.",
            implementation = TestLoginValidationStepStatus.class,
            example = "FAILURE"
    )
    public TestLoginValidationStepStatus getStatus() {
        return this.status;
    }

    public void setStatus(final TestLoginValidationStepStatus status) {
        this.status = status;
    }

    @NotNull
    @JsonProperty(value = "step")
    @Schema(
            description = "The step name of the tenant test login procedure.",
            implementation = TestLoginValidationStepType.class,
            requiredMode = Schema.RequiredMode.REQUIRED,
            example = "OIDC_TOKEN_EXCHANGE"
    )
    public TestLoginValidationStepType getStep() {
        return this.step;
    }

    public void setStep(final TestLoginValidationStepType step) {
        this.step = step;
    }

    @JsonProperty(value = "message")
    @Schema(
            description = "The message of the test login validation step.",
            example = "OIDC token exchange completed successfully.")
    public String getMessage() {
        return this.message;
    }

    public void setMessage(final String message) {
        this.message = message;
    }

    /**
     * The JSON key is data rather than the field name, so clients read and write the debug details
     * under data.
     */
    @JsonProperty(value = "data")
    @Schema(description = "More debug information about this step in object form.")
    public Object getDebugDetails() {
        return debugDetails;
    }

    public void setDebugDetails(final Object debugDetails) {
        this.debugDetails = debugDetails;
    }


    @NotNull
    @JsonProperty(value = "created_date")
    @Schema(
            description = "Creation date of the validation step in ISO-8601 format",
            example = "2025-03-28T18:11:11.282Z",
            requiredMode = Schema.RequiredMode.REQUIRED,
            accessMode = Schema.AccessMode.READ_ONLY,
            type = "string",
            format = "date-time"
    )
    public LocalDateTime getCreatedDate() {
        return createdDate;
    }

    public void setCreatedDate(LocalDateTime createdDate) {
        this.createdDate = createdDate;
    }

    @Override
    public boolean equals(Object o) {
        // There is no super.equals call because this class only extends Object, whose equals
        // compares identity and would make every distinct instance unequal.
        if (o == null || getClass() != o.getClass()) return false;
        TestLoginValidationStepMedia that = (TestLoginValidationStepMedia) o;
        // Enums compare by identity, while the other three fields go through Objects.equals, so
        // null matches null.
        return status == that.status &&
                step == that.step &&
                Objects.equals(message, that.message) &&
                Objects.equals(debugDetails, that.debugDetails) &&
                Objects.equals(createdDate, that.createdDate);
    }


    @Override
    public int hashCode() {
        // Starts from the status hash rather than a parent hash. With every field null, each step
        // multiplies 0 by 31, so the result is 0.
        int result = Objects.hashCode(status);
        result = 31 * result + Objects.hashCode(step);
        result = 31 * result + Objects.hashCode(message);
        result = 31 * result + Objects.hashCode(debugDetails);
        result = 31 * result + Objects.hashCode(createdDate);
        return result;
    }
}
