/*
 * Mutable holder for one SAML attribute: its name, namespace, name format, values and flags for
 * encryption, required and cookie. Values are always kept as a list, so single-valued and
 * multi-valued attributes share one shape. Plain setters and fluent with* methods write the same
 * fields, but they treat the name format differently. setNameFormat falls back to the SAML 2.0
 * basic format for blank input, while withNameFormat stores whatever it is given, including null.
 */
package com.vmware.vidm.federation.utils.saml;

import java.util.ArrayList;
import java.util.List;

import org.apache.commons.lang3.StringUtils;

@SuppressWarnings({"PMD.AvoidFieldNameMatchingMethodName", "PMD.AvoidFieldNameMatchingTypeName"})
public class SamlAttribute
{
	protected String name = null;	// should be unique per message.
	protected String nameSpace = null;
	protected String nameFormat = "urn:oasis:names:tc:SAML:2.0:attrname-format:basic";
	// Null until a setter runs. getValue returns this same list object, so callers that modify it
	// change the attribute.
	protected List<String> value; // even if single-value it's a list to support multi-valued attrs
	protected boolean encrypted = false;
	protected boolean required = true;
	protected boolean cookie = false;
	protected String nameIdentifier = null;	// use this value to generate name ID instead this attribute value

	public SamlAttribute(){
	}


	/**
	 * SAML attribute name
	 * @return the attribute name
	 */
	public String getName() {
		return name;
	}
	public void setName(String name) {
		this.name = name;
	}

	public String getNameSpace() {
		return nameSpace;
	}
	public void setNameSpace(String nameSpace) {
		this.nameSpace = nameSpace;
	}

	public List<String> getValue() {
		return value;
	}
	// Stores the caller's list by reference, so later changes to that list show up here.
	public void setValue(List<String> value) {
		this.value = value;
	}

	// Replaces any existing list with a new one-element list. For example, setValue("a") after
	// setValue(List.of("x","y")) leaves ["a"], and a null argument yields a list holding one null.
	public void setValue(String strValue) {
		this.value = new ArrayList<>();
		this.value.add(strValue);
	}

	public String getNameFormat() {
		return nameFormat;
	}
	public void setNameFormat(String nameFormat) {
		// Null, empty or whitespace-only input restores the basic format instead of being stored.
		this.nameFormat = StringUtils.isNotBlank(nameFormat) ? nameFormat : "urn:oasis:names:tc:SAML:2.0:attrname-format:basic";
	}

	public String getNameIdentifier() {
		return nameIdentifier;
	}

	public void setNameIdentifier(String nameIdentifier) {
		this.nameIdentifier = nameIdentifier;
	}

	public boolean isRequired() {
		return required;
	}

	public void setRequired(boolean required) {
		this.required = required;
	}

	public boolean isEncrypted() {
		return encrypted;
	}


	public void setEncrypted(boolean encrypted) {
		this.encrypted = encrypted;
	}

	public boolean isCookie() {
		return cookie;
	}

	public void setCookie(boolean cookie) {
		this.cookie = cookie;
	}

	public SamlAttribute withName(final String name) {
		this.name = name;
		return this;
	}

	public SamlAttribute withNameSpace(final String nameSpace) {
		this.nameSpace = nameSpace;
		return this;
	}

	public SamlAttribute withNameFormat(final String nameFormat) {
		// Unlike setNameFormat, there is no blank check here, so null or an empty string is stored
		// as given.
		this.nameFormat = nameFormat;
		return this;
	}

	public SamlAttribute withValue(final List<String> value) {
		this.value = value;
		return this;
	}

	public SamlAttribute withEncrypted(final boolean encrypted) {
		this.encrypted = encrypted;
		return this;
	}

	public SamlAttribute withRequired(final boolean required) {
		this.required = required;
		return this;
	}

	public SamlAttribute withCookie(final boolean cookie) {
		this.cookie = cookie;
		return this;
	}

	public SamlAttribute withNameIdentifier(final String nameIdentifier) {
		this.nameIdentifier = nameIdentifier;
		return this;
	}
}
