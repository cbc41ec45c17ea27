/*
 * Describes a custom access-denied error shown when user authentication fails: a message, a link
 * text and URL, and an identifying UUID, all mutable through plain setters. Length and URL rules
 * are declared on the getters for Bean Validation, with message and link text capped at 4000
 * characters and the URL at 2000, and each breach reports a message key. Equality and hashing are
 * left wholly to AbstractMediaType.
 */
package com.vmware.vidm.federation;

import com.fasterxml.jackson.annotation.JsonIgnoreProperties;
import com.vmware.vidm.common.media.AbstractMediaType;

import io.swagger.v3.oas.annotations.media.Schema;

import jakarta.validation.constraints.Size;

import java.util.UUID;

import org.hibernate.validator.constraints.URL;

@Schema(description = "Represents a CustomError")
@JsonIgnoreProperties(ignoreUnknown = true)
public class CustomErrorMedia extends AbstractMediaType {
    public static final String MEDIA_TYPE = Constants.FEDERATION_SERVICE_MEDIA_TYPE_BASE_NAME + ".customerror+json";

    private String message;
    private String linkText;
    private String linkUrl;
    private UUID id;

    /**
     * Leaves every field null so the instance can be filled through the setters.
     */
    public CustomErrorMedia() {
    }

    /**
     * Stores the four values without checks; the constraints on the getters apply only when a
     * validator is run on the object.
     */
    public CustomErrorMedia(final String message,
                            final String linkText,
                            final String linkUrl,
                            final UUID id) {
        this.message = message;
        this.linkText = linkText;
        this.linkUrl = linkUrl;
        this.id = id;
    }

    @Schema(description = "custom error UUID - uniquely identifies this CustomError",
            requiredMode = Schema.RequiredMode.REQUIRED,
            example = "f3d42c4a-2786-4e45-831d-55eda7310886")
    public UUID getId() {
        return id;
    }

    public void setId(final UUID id) {
        this.id = id;
    }

    @Schema(description = "The access denied message that displays when user authentication fails")
    @Size(max = 4000, message = "custom.error.message.greater.than.max.length")
    public String getMessage() {
        return message;
    }

    public void setMessage(final String message) {
        this.message = message;
    }

    @Schema(description = "The error text to display for the link that will send users to another page when authentication fails")
    @Size(max = 4000, message = "custom.error.link.text.greater.than.max.length")
    public String getLinkText() {
        return linkText;
    }

    public void setLinkText(final String linkText) {
        this.linkText = linkText;
    }

    /**
     * Hibernate's URL constraint checks the format while Size caps the length; under the Bean
     * Validation convention both accept null, so an error without a link passes.
     */
    @Schema(description = "The URL link address to send users to another page when authentication fails")
    @Size(max = 2000, message = "custom.error.link.url.greater.than.max.length")
    @URL(message = "custom.error.link.url.invalid")
    public String getLinkUrl() {
        return linkUrl;
    }

    public void setLinkUrl(final String linkUrl) {
        this.linkUrl = linkUrl;
    }

    /**
     * Delegates to AbstractMediaType, so this override itself compares none of the four fields
     * declared here; hashCode below mirrors it.
     */
    @Override
    public boolean equals(final Object o) {
        return super.equals(o);
    }

    @Override
    public int hashCode() {
        return super.hashCode();
    }
}
