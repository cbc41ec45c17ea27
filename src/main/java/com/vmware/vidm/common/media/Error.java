package com.vmware.vidm.common.media;

import io.swagger.v3.oas.annotations.media.Schema;

import jakarta.annotation.Nullable;

import java.io.Serializable;
import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.Map;

/**
 * One error of an {@link Errors} response: its message key as code, the localized message and the
 * parameters the message was formatted with (as text, in their order).
 */
@Schema
public class Error implements Serializable {

	private static final long serialVersionUID = 2716504951364129512L;

	private String code;

	private String message;

	private Map<String, String> parameters;

	private Error() {
		super();
	}

	public Error(String code, String message) {
		this(code, message, null);
	}

	public Error(String code, String message, @Nullable Map<String, ?> parameters) {
		this();
		this.code = code;
		this.message = message;
		if (parameters != null) {
			final Map<String, String> textParameters = new LinkedHashMap<>();
			parameters.forEach((key, value) -> textParameters.put(key, value == null ? null : String.valueOf(value)));
			this.parameters = Collections.unmodifiableMap(textParameters);
		}
	}

	public String getCode() {
		return code;
	}

	public String getMessage() {
		return message;
	}

	@Nullable
	public Map<String, String> getParameters() {
		return parameters;
	}

	@Override
	public String toString() {
		return "Error{code='" + code + "', message='" + message + "', parameters=" + parameters + '}';
	}
}
