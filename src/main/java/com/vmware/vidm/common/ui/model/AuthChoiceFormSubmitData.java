/*
 * Submitted authentication choice that can be serialized to JSON through Json.encode.
 */
package com.vmware.vidm.common.ui.model;

import io.vertx.core.json.Json;

import java.util.UUID;

public class AuthChoiceFormSubmitData extends FormSubmitData {
	private UUID selectedAuthType;

	public AuthChoiceFormSubmitData(String submitUrl, String contextId, String selectedAuthType) {
		super(submitUrl, contextId);
		// The constructor throws IllegalArgumentException for a malformed id and
		// NullPointerException for a null one.
		this.selectedAuthType = UUID.fromString(selectedAuthType);
	}

	public String toJSONString() {
		return Json.encode(this);
	}

	public UUID getSelectedAuthType() {
		return selectedAuthType;
	}
}
