/*
 * Prompt model offering a fallback authentication type after another type failed, together with
 * the submit URL and context id.
 */
package com.vmware.vidm.common.ui.model;

public class FallbackAuthenticationUserPromptData {

	private String submitUrl;
	private String contextId;
	private String failedAuthTypeId;
	private String fallbackAuthTypeId;

	/**
	 * The argument order differs from the field order: contextId comes last, after both auth type
	 * ids. In the FormSubmitData-based models it directly follows submitUrl.
	 */
	public FallbackAuthenticationUserPromptData(String submitUrl, String failedAuthTypeId, String fallbackAuthTypeId,
			String contextId) {
		this.submitUrl = submitUrl;
		this.failedAuthTypeId = failedAuthTypeId;
		this.fallbackAuthTypeId = fallbackAuthTypeId;
		this.contextId = contextId;
	}

	public String getSubmitUrl() {
		return submitUrl;
	}

	public String getFallbackAuthTypeId() {
		return fallbackAuthTypeId;
	}

	public String getFailedAuthTypeId() {
		return failedAuthTypeId;
	}

	public String getContextId() {
		return contextId;
	}
}
