/*
 * Describes one input element of a form (name, label, default value, UI type, hint, image,
 * dropdown options and flags) as a mutable bean that the REST mappers copy to and from its media
 * form. Four constructors delegate to the eleven-argument one, which stores every argument as
 * given. Three of them supply a fresh empty option list, and all four derive the read-only flag
 * from whether the type is HIDDEN. isProtected combines the UI type with that flag. equals and
 * hashCode work over all fields by reflection, and clone makes a shallow field copy.
 */
package com.vmware.vidm.common.auth.model;

import com.fasterxml.jackson.annotation.JsonIgnore;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

import javax.validation.constraints.NotBlank;
import javax.validation.constraints.Size;

import org.apache.commons.lang3.builder.EqualsBuilder;
import org.apache.commons.lang3.builder.HashCodeBuilder;

/**
 * UIElements and its fields are predefined. there is an enum to specify
 * AttributeUIType For each attribute User is interested in.
 */
public class UIElementMetadata implements Cloneable{
	
	/**
	 * Accepts every value, for elements that need no type check on their input.
	 */
	public static final AuthAdapterValidateTypeCallback NO_CALLBACK = (value) -> true;
    /**
     * Values for the readOnly flag: READ_WRITE leaves an element editable and unprotected, while
     * READ_ONLY makes a HIDDEN element protected.
     */
    public static final boolean READ_WRITE = false;
    public static final boolean READ_ONLY = true;
    public static final String NO_IMAGE = null;
    /**
     * Immutable list from Collections.emptyList; an element built with it as options throws
     * UnsupportedOperationException if anything later adds to getOptions().
     */
    public static final List<Pair<String, String>> NO_OPTIONS = Collections.emptyList();
    
	/**
	 * Tells the UI how to render an element; HIDDEN also sets the read-only default in the
	 * delegating constructors and is half of the isProtected check.
	 */
	public enum AttributeUIType {
		TEXTBOX, 
		PASSWORD, 
		CONFIRM_PASSWORD, 
		CHECKBOX, 
		MULTI_FILETYPE, 
		FILENAMES, 
		FILETYPE, 
		BUTTON, 
		RESET_BUTTON, 
		RESET_BUTTON_WITH_RESTART, 
		TEXT_BUTTON, 
		HEADING, 
		MESSAGE, 
		ERROR, 
		HIDDEN, 
		LINK, 
		TEXTAREA, 
		TEXT, 
		DROP_DOWN, 
		JAVASCRIPT, 
		SELECTION,
		MULTI_TEXTBOX
	}
	
	@NotBlank
	@Size(max = 50, message = "invalid.size.uielement.name")
	private String name;
	@NotBlank
	@Size(max = 100, message = "invalid.size.uielement.display.name")
	private String displayName;
	private String defaultValue;
	/**
	 * No constructor sets this, so it stays null until setDefaultValueArray is called.
	 */
	private List<String> defaultValueArray;
	private boolean required;
	private boolean sensitive;
	private AttributeUIType attributeUIType;
	@Size(max = 50, message = "invalid.size.uielement.image.file.name")
	private String imageFileName;
	@Size(max = 50, message = "invalid.size.uielement.hint.key")
	private String hintKey;
	/**
	 * Like defaultValueArray, no constructor sets this; it stays null until setHintDisplay.
	 */
	@Size(max = 1000, message = "invalid.size.uielement.hint.display")
	private String hintDisplay;
	/**
	 * Delegating constructors without a callback argument pass null here, not NO_CALLBACK, so a
	 * reader of getValidateTypeCallback may get null.
	 */
	private AuthAdapterValidateTypeCallback validateTypeCallback;
	// for dropdown attribteUIType, this option tells what all values are possible
	// for UI. Map key value pair can be the same.
	private List<Pair<String, String>> options = new ArrayList<Pair<String, String>>();
	// Hidden read-only fields are treated as protected, see isProtected().
	private boolean readOnly = READ_WRITE;
	
	/**
	 * Leaves options as an empty ArrayList and readOnly as READ_WRITE; the media mapper builds
	 * elements this way and then fills them through setters.
	 */
	public UIElementMetadata() {
		
	}
	
	/**
	 * Only name and display name are set; options and readOnly keep their field defaults, and the
	 * UI type stays null.
	 */
	public UIElementMetadata(String name, String displayName) {
		
		this.name = name;
		this.displayName = displayName;
	}
	
	/**
	 * Derives readOnly from the type: HIDDEN gives true, so the element is protected, while
	 * TEXTBOX gives false. The image is NO_IMAGE, the callback is null and options is a fresh
	 * mutable list.
	 */
	public UIElementMetadata(String name, String displayName, String defaultValue,
			boolean required, boolean sensitive, AttributeUIType attributeUIType, String hintKey) {

		this(name, displayName, defaultValue, required, sensitive, attributeUIType, hintKey, null, 
				NO_IMAGE, new ArrayList<Pair<String, String>>(), attributeUIType == AttributeUIType.HIDDEN);
	}
	
	public UIElementMetadata(String name, String displayName, String defaultValue,
			boolean required, boolean sensitive, AttributeUIType attributeUIType, 
			String hintKey, AuthAdapterValidateTypeCallback validateTypeCallback) {

		this(name, displayName, defaultValue, required, sensitive, attributeUIType, hintKey, validateTypeCallback, 
				NO_IMAGE, new ArrayList<Pair<String, String>>(), attributeUIType == AttributeUIType.HIDDEN);
	}
	
	public UIElementMetadata(String name, String displayName, String defaultValue,
			boolean required, boolean sensitive, AttributeUIType attributeUIType, 
			String hintKey, String imageFileName) {

		this(name, displayName, defaultValue, required, sensitive, attributeUIType, hintKey, null, 
				imageFileName, new ArrayList<Pair<String, String>>(), attributeUIType == AttributeUIType.HIDDEN);
	}
	
	/**
	 * Stores the given options list itself, not a copy, so later changes by the caller show up in
	 * the element; passing NO_OPTIONS makes the options immutable.
	 */
	public UIElementMetadata(String name, String displayName, String defaultValue,
			boolean required, boolean sensitive, AttributeUIType attributeUIType, 
			String hintKey, AuthAdapterValidateTypeCallback validateTypeCallback,
			String imageFileName, List<Pair<String, String>> options) {

		this(name, displayName, defaultValue, required, sensitive, attributeUIType, 
				hintKey, validateTypeCallback, imageFileName, options, attributeUIType == AttributeUIType.HIDDEN);
	}
	
	/**
	 * Assigns every argument as given, with no null or size checks; defaultValueArray and
	 * hintDisplay stay null.
	 */
	public UIElementMetadata(String name, String displayName, String defaultValue,
			boolean required, boolean sensitive, AttributeUIType attributeUIType, 
			String hintKey, AuthAdapterValidateTypeCallback validateTypeCallback,
			String imageFileName, List<Pair<String, String>> options, boolean readOnly) {

		this.name = name;
		this.displayName = displayName;
		this.defaultValue = defaultValue;
		this.required = required;
		this.sensitive = sensitive;
		this.attributeUIType = attributeUIType;
		this.hintKey = hintKey;
		this.imageFileName = imageFileName;
		this.validateTypeCallback = validateTypeCallback;
		this.options = options;
		this.readOnly = readOnly;
	}

	public String getName() {
		return name;
	}

	public void setName(String name) {
		this.name = name;
	}

	public String getDisplayName() {
		return displayName;
	}

	public void setDisplayName(String displayName) {
		this.displayName = displayName;
	}

	public String getDefaultValue() {
		return defaultValue;
	}

	public void setDefaultValue(String defaultValue) {
		this.defaultValue = defaultValue;
	}

	public boolean isRequired() {
		return required;
	}

	public void setRequired(boolean required) {
		this.required = required;
	}

	public boolean isSensitive() {
		return sensitive;
	}

	public void setSensitive(boolean sensitive) {
		this.sensitive = sensitive;
	}

	public AttributeUIType getAttributeUIType() {
		return attributeUIType;
	}

	public void setAttributeUIType(AttributeUIType attributeUIType) {
		this.attributeUIType = attributeUIType;
	}

	/**
	 * Compares every non-static, non-transient field by reflection, including both lists and the
	 * callback, which is compared through the callback's own equals.
	 */
	@Override
	public boolean equals(Object obj) {
		return EqualsBuilder.reflectionEquals(this, obj);
	}

	/**
	 * Also reflects over all fields, so the hash changes whenever a setter or a list edit changes
	 * state; an element mutated while used as a hash key or set member can no longer be found.
	 */
	@Override
	public int hashCode() {
		return HashCodeBuilder.reflectionHashCode(this);
	}

	public String getHintKey() {
		return hintKey;
	}

	public void setHintKey(String hintKey) {
		this.hintKey = hintKey;
	}

	public String getHintDisplay() {
		return hintDisplay;
	}

	public void setHintDisplay(String hintDisplay) {
		this.hintDisplay = hintDisplay;
	}

	public String getImageFileName() {
		return imageFileName;
	}

	public void setImageFileName(String imageFileName) {
		this.imageFileName = imageFileName;
	}

	public AuthAdapterValidateTypeCallback getValidateTypeCallback() {
		return validateTypeCallback;
	}

	public void setValidateTypeCallback(AuthAdapterValidateTypeCallback validateTypeCallback) {
		this.validateTypeCallback = validateTypeCallback;
	}

	public List<Pair<String, String>> getOptions() {
		return options;
	}

	public void setOptions(List<Pair<String, String>> options) {
		this.options = options;
	}

	public List<String> getDefaultValueArray() {
		return defaultValueArray;
	}

	public void setDefaultValueArray(List<String> defaultValueArray) {
		this.defaultValueArray = defaultValueArray;
	}

	public boolean isReadOnly() {
		return readOnly;
	}

	public void setReadOnly(boolean readOnly) {
		this.readOnly = readOnly;
	}
	
	@JsonIgnore
	public boolean isProtected() {
		
		return (getAttributeUIType() == AttributeUIType.HIDDEN && isReadOnly());
	}

	/**
	 * Object.clone copies fields shallowly, so the copy shares the options list, defaultValueArray
	 * and callback with the original; adding an option to one shows in both. The catch cannot be
	 * reached while the class implements Cloneable.
	 */
	@Override
	public UIElementMetadata clone() {
		
		try {
			return (UIElementMetadata)super.clone();
		} catch (CloneNotSupportedException e) {
			throw new RuntimeException(e);
		}
	}
}
