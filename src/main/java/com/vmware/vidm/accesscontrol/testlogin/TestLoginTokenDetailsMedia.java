/*
 * Extends the token response with an overall test-login status and an ordered list of validation
 * steps, which Jackson maps to test_login_status and debug_information. Equality and hashing first
 * defer to the parent's token fields and then add these two. As a result, a details object only
 * equals another details object with the same token data, status and step list.
 */
package com.vmware.vidm.accesscontrol.testlogin;

import com.fasterxml.jackson.annotation.JsonIgnoreProperties;
import com.fasterxml.jackson.annotation.JsonProperty;

import io.swagger.v3.oas.annotations.media.Schema;

import jakarta.validation.constraints.NotNull;

import java.util.List;
import java.util.Objects;

@NotNull
@JsonIgnoreProperties(ignoreUnknown = true)
@Schema(name = "TestLoginTokenDetailsMedia", description = "Test login token response containing token info and metadata including debug information on the login process")
public class TestLoginTokenDetailsMedia extends TestLoginTokenMedia {

    /**
     * Media type string for this extended form. It hides the parent's MEDIA_TYPE constant of the
     * same name rather than overriding it.
     */
    public static final String MEDIA_TYPE =
            "application/vnd.vmware.vidm.accesscontrol.test.login.token.details+json";

    /**
     * Stored exactly as set. Nothing in this class computes it from debugInformation, so the two
     * agree only if the caller sets them to agree.
     */
    private TestLoginValidationStepStatus testLoginStatus;
    /**
     * Held by reference: the getter returns the same list that was set, so changes made through it
     * show up in this object and in its hash.
     */
    private List<TestLoginValidationStepMedia> debugInformation;

    @NotNull
    @JsonProperty(value = "debug_information")
    @Schema(
            description = "Debug information about this test login token and which stages/types were covered and with which status."
    )
    public List<TestLoginValidationStepMedia> getDebugInformation() {
        return this.debugInformation;
    }

    public void setDebugInformation(final List<TestLoginValidationStepMedia> debugInformation) {
        this.debugInformation = debugInformation;
    }

    @NotNull
    @JsonProperty(value = "test_login_status")
    @Schema(
            description = "Test login status of the token." +
                    "\nNONE    - The test login flow hasn't completed yet (authorization is still in progress) or " +
                    "no debug information is present;" +
                    "\nFAILURE - The authorization flow completed with a failure or an early failure occurred;" +
                    "\nSUCCESS - The authorization flow completed successfully;" +
                    "\n\nTerminal steps that indicate flow completion:" +
                    "\n- TEST_LOGIN_VALIDATION_RESULT: Returns its status directly (SUCCESS or FAILURE)" +
                    "\n- TEST_LOGIN_AUTHORIZATION_WARNING: Returns SUCCESS if no failures in the flow, " +
                    "otherwise FAILURE" +
                    "\n\nNote: The status is determined by the presence of terminal steps. Intermediate successful steps" +
                    "\n(e.g., OIDC discovery, SAML metadata load) do not indicate completion and will result in NONE status" +
                    "\nuntil a terminal step is added. When TEST_LOGIN_AUTHORIZATION_WARNING is present, the overall status" +
                    "\nis based on whether any step in the flow failed, not on the warning step's own status.",
            implementation = TestLoginValidationStepStatus.class,
            example = "FAILURE"
    )
    public TestLoginValidationStepStatus getTestLoginStatus() {
        return testLoginStatus;
    }

    public void setTestLoginStatus(final TestLoginValidationStepStatus testLoginStatus) {
        this.testLoginStatus = testLoginStatus;
    }

    @Override
    public boolean equals(Object o) {
        // The exact class match means a plain TestLoginTokenMedia with the same token fields never
        // equals a details object, which keeps equals symmetric across the two classes.
        if (o == null || getClass() != o.getClass()) {
            return false;
        }
        if (!super.equals(o)) {
            return false;
        }
        TestLoginTokenDetailsMedia that = (TestLoginTokenDetailsMedia) o;
        // The enum status compares by identity. The list uses List.equals, so both step order and
        // each step's equals matter.
        return testLoginStatus == that.testLoginStatus && Objects.equals(debugInformation, that.debugInformation);
    }

    @Override
    public int hashCode() {
        int result = super.hashCode();
        // Null fields add 0 through Objects.hashCode. With parent hash h and both fields null, the
        // result is 31 * (31 * h) = 961h.
        result = 31 * result + Objects.hashCode(testLoginStatus);
        result = 31 * result + Objects.hashCode(debugInformation);
        return result;
    }

}
