/*
 * Page model for a login disclaimer, adding consent text to the submit URL and context id.
 */
package com.vmware.vidm.common.ui.model;

public class LoginDisclaimerData extends FormSubmitData {
	private String consentText;

	public LoginDisclaimerData(String submitUrl, String contextId, String consentText) {
		super(submitUrl, contextId);
		this.consentText = consentText;
	}

	public String getConsentText() {
		return consentText;
	}

	/**
	 * This is the only mutable field, so the consent text can be replaced after construction.
	 */
	public void setConsentText(String consentTxt) {
		this.consentText = consentTxt;
	}
}
