/*
 * Page model that lists authentication choices on top of the shared submit URL and context id.
 * Each AuthChoice is an immutable triple of type id, name and description.
 */
package com.vmware.vidm.common.ui.model;

import java.util.List;

public class AuthChoiceData extends FormSubmitData {
	private final List<AuthChoice> authChoices;

	public AuthChoiceData(String submitUrl, String contextId, List<AuthChoice> authChoices) {
		super(submitUrl, contextId);
		this.authChoices = authChoices;
	}

	public List<AuthChoice> getAuthChoices() {
		return authChoices;
	}

	/**
	 * The authTypeUuid is kept as a plain string here; the submitted choice is parsed into a UUID
	 * by AuthChoiceFormSubmitData.
	 */
	public static class AuthChoice {
		private final String authTypeUuid;
		private final String name;
		private final String description;

		public AuthChoice(String authTypeUuid, String name, String description) {
			this.authTypeUuid = authTypeUuid;
			this.name = name;
			this.description = description;
		}

		public String getAuthTypeUuid() {
			return authTypeUuid;
		}

		public String getName() {
			return name;
		}

		public String getDescription() {
			return description;
		}
	}

}
