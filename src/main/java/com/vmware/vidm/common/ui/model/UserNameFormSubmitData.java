/*
 * Submitted username with the remember flag, serialized to JSON on demand.
 */
package com.vmware.vidm.common.ui.model;

import io.vertx.core.json.Json;

public class UserNameFormSubmitData extends FormSubmitData {

	private String username;
	private Boolean remember;

	public UserNameFormSubmitData(String submitUrl, String contextId, String username, Boolean remember) {
		super(submitUrl, contextId);
		this.username = username;
		this.remember = remember;
	}

	/**
	 * Json.encode uses the getters, so the output includes the inherited submitUrl and contextId.
	 */
	public String toJSONString() {
		return Json.encode(this);
	}

	public String getUsername() {
		return username;
	}

	public Boolean getRemember() {
		return remember;
	}
}
