/*
 * Page model for the username form: a hint key with a default, an optional hint text, an optional
 * error key and the clear-identifier parameter.
 */
package com.vmware.vidm.common.ui.model;

public class UserNameFormData extends FormSubmitData {
	private String userNameHintKey;
	private String userNameHintText;
	private String errorKey;
	private final String clearIdentifierContextParam;

	public UserNameFormData(String submitUrl, String contextId, String userNameHintKey,
			String errorKey, String clearIdentifierContextParam) {
		// Delegates to the four-argument constructor so the default hint key applies here as well;
		// only errorKey is set afterwards.
		this(submitUrl, contextId, userNameHintKey, clearIdentifierContextParam);
		this.errorKey = errorKey;
	}

	public UserNameFormData(String submitUrl, String contextId, String userNameHintKey,
			String clearIdentifierContextParam) {
		super(submitUrl, contextId);
		// A null key falls back to the built-in default key; any other value, including an empty
		// string, is kept as given.
		this.userNameHintKey = (userNameHintKey != null) ? userNameHintKey
				: "auth.login.username.userNameHintKey";
		this.clearIdentifierContextParam = clearIdentifierContextParam;
	}

	/**
	 * Sets the hint text after construction and returns this instance so the call can be chained.
	 */
	public UserNameFormData withUserNameHintText(String userNameHintText) {
		this.userNameHintText = userNameHintText;
		return this;
	}


	public String getUserNameHintKey() {
		return userNameHintKey;
	}

	public String getUserNameHintText() {
		return userNameHintText;
	}

	public String getErrorKey() {
		return errorKey;
	}

	public String getClearIdentifierContextParam() {
		return clearIdentifierContextParam;
	}
}
