/*
 * Access-denied model whose heading and body come from message keys instead of literal text.
 */
package com.vmware.vidm.common.ui.model;

public class CustomAccessDeniedData {
	private String contextId;
	private String customHeadingMessageKey;
	private String customBodyMessageKey;

	public CustomAccessDeniedData(String customHeadingMessageKey, String customBodyMessageKey, String contextId) {
		this.customHeadingMessageKey = customHeadingMessageKey;
		this.customBodyMessageKey = customBodyMessageKey;
		this.contextId = contextId;
	}

	public String getCustomBodyMessageKey() {
		return customBodyMessageKey;
	}

	public String getCustomHeadingMessageKey() {
		return customHeadingMessageKey;
	}

	public String getContextId() {
		return contextId;
	}

	/**
	 * Overwrites the context id given to the constructor and returns this instance, so the call
	 * can be chained straight after construction.
	 */
	public CustomAccessDeniedData withContextId(final String contextId) {
		this.contextId = contextId;
		return this;
	}

}
