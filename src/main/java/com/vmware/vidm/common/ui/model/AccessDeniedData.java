/*
 * Model for an access-denied page, filled through chained with-methods. Each with-method sets one
 * field and returns the same instance, and the getters expose the values to the template. Only the
 * custom message text goes through HtmlUtil.sanitize on the way in; the other strings are stored
 * exactly as given.
 */
package com.vmware.vidm.common.ui.model;

import com.vmware.vidm.common.utils.HtmlUtil;

public class AccessDeniedData {
	private String contextId;
	private String customSubheadingMessageKey;
	private String customMessageText;
	private String customErrorLinkUrl;
	private String customErrorLinkText;

	public String getContextId() {
		return contextId;
	}

	public String getCustomSubheadingMessageKey() {
		return customSubheadingMessageKey;
	}

	public String getCustomMessageText() {
		return customMessageText;
	}

	public String getCustomErrorLinkUrl() {
		return customErrorLinkUrl;
	}

	public String getCustomErrorLinkText() {
		return customErrorLinkText;
	}

	public AccessDeniedData withContextId(final String contextId) {
		this.contextId = contextId;
		return this;
	}

	public AccessDeniedData withCustomSubheadingMessageKey(final String customMessageSubheading) {
		this.customSubheadingMessageKey = customMessageSubheading;
		return this;
	}

	public AccessDeniedData withCustomMessageText(final String customMessageText) {
		// Sanitizing at set time means getCustomMessageText only ever returns the processed form,
		// never the raw argument.
		this.customMessageText = HtmlUtil.sanitize(customMessageText);
		return this;
	}

	public AccessDeniedData withCustomErrorLinkUrl(final String customErrorLinkUrl) {
		this.customErrorLinkUrl = customErrorLinkUrl;
		return this;
	}

	public AccessDeniedData withCustomErrorLinkText(final String customErrorLinkText) {
		this.customErrorLinkText = customErrorLinkText;
		return this;
	}
}
