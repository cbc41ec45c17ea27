/*
 * Display details shown to a user when authentication fails: a message, plus a link with its text
 * and URL. Instances are built with the three-argument constructor, or by Jackson through the
 * private no-arg one. Each field can be replaced afterward through its setter.
 */
package com.vmware.vidm.federation.internal;

import com.fasterxml.jackson.annotation.JsonIgnoreProperties;

import io.swagger.v3.oas.annotations.media.Schema;

@Schema(name = "CustomError", description = "Custom error display details")
@JsonIgnoreProperties(ignoreUnknown = true)
public class CustomErrorTO {
    private String messageText;
    private String customLinkText;
    private String customLinkUrl;

    private CustomErrorTO(){}

    public CustomErrorTO(final String messageText, final String customLinkText, final String customLinkUrl) {
        this.messageText = messageText;
        this.customLinkText = customLinkText;
        this.customLinkUrl = customLinkUrl;
    }

    @Schema(description = "The custom message to display when user authentication fails")
    public String getMessageText() {
        return messageText;
    }

    public void setMessageText(String messageText) {
        this.messageText = messageText;
    }

    @Schema(description = "The custom text to display for the link that will send users to another page when authentication fails")
    public String getCustomLinkText() {
        return customLinkText;
    }

    public void setCustomLinkText(String customLinkText) {
        this.customLinkText = customLinkText;
    }

    @Schema(description = "The URL link address to send users to another page when authentication fails")
    public String getCustomLinkUrl() {
        return customLinkUrl;
    }

    /**
     * Stores the URL string as given; nothing in this class checks its format.
     */
    public void setCustomLinkUrl(String customLinkUrl) {
        this.customLinkUrl = customLinkUrl;
    }

    /**
     * The superclass here is Object, so equality is identity: two errors with identical text and
     * link compare unequal unless they are the same instance.
     */
    @Override
    public boolean equals(Object o) {
        return super.equals(o);
    }

    @Override
    public int hashCode() {
        return super.hashCode();
    }
}
