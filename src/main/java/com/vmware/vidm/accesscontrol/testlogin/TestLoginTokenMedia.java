/*
 * Holds a test-login token, its redirect URI and its creation and expiry times as a media object
 * built on AbstractMediaType. Its getters map to snake_case keys and are marked required and
 * read-only in the API schema. Equality requires the same runtime class, equal parent state and
 * equal values for all four fields. hashCode folds the same four fields over the parent hash in a
 * fixed order.
 */
package com.vmware.vidm.accesscontrol.testlogin;

import com.fasterxml.jackson.annotation.JsonIgnoreProperties;
import com.fasterxml.jackson.annotation.JsonProperty;
import com.vmware.vidm.common.media.AbstractMediaType;

import io.swagger.v3.oas.annotations.media.Schema;

import jakarta.validation.constraints.NotBlank;
import jakarta.validation.constraints.NotNull;

import java.time.LocalDateTime;
import java.util.Objects;

@NotNull
@JsonIgnoreProperties(ignoreUnknown = true)
@Schema(name = "TestLoginTokenMedia", description = "Test login token response containing token info and metadata.")
public class TestLoginTokenMedia extends AbstractMediaType {

    /**
     * Media type string for the base token form. The details subclass declares its own constant
     * with the same name.
     */
    public static final String MEDIA_TYPE =
            "application/vnd.vmware.vidm.accesscontrol.test.login.token+json";

    private String token;
    private String testLoginUri;
    /**
     * LocalDateTime carries no zone or offset, so these two times hold only local date and time
     * fields.
     */
    private LocalDateTime createdDate;
    private LocalDateTime expirationDate;

    @NotBlank
    @JsonProperty(value = "token")
    @Schema(
            description = "Test login token",
            example = "k30djwe73jd8aa0z",
            requiredMode = Schema.RequiredMode.REQUIRED,
            accessMode = Schema.AccessMode.READ_ONLY
    )
    public String getToken() {
        return token;
    }

    public void setToken(String token) {
        this.token = token;
    }

    @NotBlank
    @JsonProperty(value = "test_login_uri")
    @Schema(
            description = "Test login redirect URI",
            example = "vidb/ui/test-login?token=k30djwe73jd8aa0z&tenant=VMWARE",
            requiredMode = Schema.RequiredMode.REQUIRED,
            accessMode = Schema.AccessMode.READ_ONLY
    )
    public String getTestLoginUri() {
        return testLoginUri;
    }

    public void setTestLoginUri(String testLoginUri) {
        this.testLoginUri = testLoginUri;
    }

    @NotNull
    @JsonProperty(value = "created_date")
    @Schema(
            description = "Creation date of the token in ISO-8601 format",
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

    @NotNull
    @JsonProperty(value = "expiration_date")
    @Schema(
            description = "Expiration date of the token in ISO-8601 format",
            example = "2025-03-29T18:11:11.282Z",
            requiredMode = Schema.RequiredMode.REQUIRED,
            accessMode = Schema.AccessMode.READ_ONLY,
            type = "string",
            format = "date-time"
    )
    public LocalDateTime getExpirationDate() {
        return expirationDate;
    }

    public void setExpirationDate(LocalDateTime expirationDate) {
        this.expirationDate = expirationDate;
    }

    @Override
    public boolean equals(Object o) {
        // Comparing getClass rather than using instanceof keeps a subclass instance from ever
        // equaling a base instance. This keeps equals symmetric when TestLoginTokenDetailsMedia
        // adds fields.
        if (o == null || getClass() != o.getClass()) {
            return false;
        }
        if (!super.equals(o)) {
            return false;
        }
        TestLoginTokenMedia that = (TestLoginTokenMedia) o;
        // Objects.equals treats two nulls as equal, so an unset token on both sides still matches.
        return Objects.equals(token, that.token)
                && Objects.equals(testLoginUri, that.testLoginUri)
                && Objects.equals(createdDate, that.createdDate)
                && Objects.equals(expirationDate, that.expirationDate);
    }


    @Override
    public int hashCode() {
        // The field order in this chain sets the value, so swapping token and testLoginUri changes
        // the hash. With parent hash h and all four fields null, the result is 31^4 * h = 923521h,
        // wrapping in int arithmetic.
        int result = super.hashCode();
        result = 31 * result + Objects.hashCode(token);
        result = 31 * result + Objects.hashCode(testLoginUri);
        result = 31 * result + Objects.hashCode(createdDate);
        result = 31 * result + Objects.hashCode(expirationDate);
        return result;
    }
}
