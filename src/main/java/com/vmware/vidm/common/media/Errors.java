/*
 * Wraps a list of Error entries as the body of an error response, with a media type name built
 * from the shared vendor prefix.
 */
package com.vmware.vidm.common.media;

import com.fasterxml.jackson.databind.annotation.JsonDeserialize;

import io.swagger.v3.oas.annotations.media.Schema;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

@Schema
public class Errors {

	public static final String MEDIA_TYPE_NAME = AbstractMediaType.MEDIA_TYPE_NAME_BASE + "error" +
			AbstractMediaType.SERIALIZATION_FORMAT_JSON;

	@JsonDeserialize(as = List.class, contentAs=Error.class)
	private List<Error> errors;

	public Errors() {
		this(new ArrayList<>());
	}

	public Errors(final List<Error> errors){
		this.errors = errors;
	}

	/**
	 * Arrays.asList gives a fixed-size list, so adding to it later throws
	 * UnsupportedOperationException, whereas the no-argument constructor uses a growable
	 * ArrayList.
	 */
	public Errors(Error... errors) {
		this.errors = Arrays.asList(errors);
	}

	/**
	 * Returns the held list itself, so changes made by callers show up in this object.
	 */
	public List<Error> getErrors(){
		return errors;
	}

	@Override
	public String toString() {
		final StringBuilder sb = new StringBuilder();
		sb.append("Errors:").append("\n");
		for (Error error : errors) {
			sb.append(error).append("\n");
		}
		return sb.toString();
	}
}
