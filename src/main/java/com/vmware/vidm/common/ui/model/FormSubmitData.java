/*
 * Base model holding the submit URL and context id that many page and submit models extend.
 */
package com.vmware.vidm.common.ui.model;

public class FormSubmitData {

	private String submitUrl;
	private String contextId;

	public FormSubmitData(String submitUrl, String contextId) {
		this.submitUrl = submitUrl;
		this.contextId = contextId;
	}

	public String getSubmitUrl() {
		return submitUrl;
	}

	public String getContextId() {
		return contextId;
	}
}
