/*
 * Describes one input or configuration element for a UI: its name, label, defaults, control type,
 * hints and choice options, annotated as the UIElementMetadata OpenAPI schema. It uses the
 * implicit no-argument constructor, so every reference field starts null and every boolean starts
 * false until a setter or a chained withX method fills it. Each withX method calls the matching
 * setter and returns this, so a chain changes a single instance. Lists are stored and returned by
 * reference and never copied, so a caller's later changes to them show here.
 */
package com.vmware.vidm.common.auth.rest.media;

import com.vmware.vidm.common.auth.model.Pair;
import com.vmware.vidm.common.auth.model.UIElementMetadata.AttributeUIType;

import io.swagger.v3.oas.annotations.media.Schema;

import java.util.List;

@Schema(
        name = "UIElementMetadata",
        description = "Metadata about adapter configuration attributes"
)
public class UIElementMetadataMedia {

    @Schema(description = "Attribute name", required = true)
    private String name;

    @Schema(description = "Attribute display name", required = true)
    private String displayName;

    @Schema(description = "Attribute default value")
    private String defaultValue;

    /**
     * Marked required in the schema but null until set; nothing in this class checks the schema's
     * required flags, so callers must set it themselves.
     */
    @Schema(description = "Attribute default value options", required = true)
    private List<String> defaultValueArray;

    /**
     * Starts false, so an element is optional unless withRequired(true) or setRequired(true) is
     * called.
     */
    @Schema(description = "Indicates whether the attribute is required", required = true)
    private boolean required;

    /**
     * Starts false like required; it is only a flag carried to the client, and this class does
     * nothing else with the value.
     */
    @Schema(description = "Indicates whether the attribute is sensitive, should be handled accordingly", required = true)
    private boolean sensitive;

    /**
     * The allowableValues entries only document the schema; the field can hold any AttributeUIType
     * value, or null.
     */
    @Schema(description = "Attribute ui type", required = true,
            allowableValues = {"TEXTBOX", "PASSWORD", "CONFIRM_PASSWORD", "CHECKBOX", "MULTI_FILETYPE",
            "FILENAMES", "FILETYPE", "BUTTON", "RESET_BUTTON", "RESET_BUTTON_WITH_RESTART",
                    "TEXT_BUTTON", "HEADING", "MESSAGE", "ERROR", "HIDDEN", "LINK", "TEXTAREA",
                    "TEXT", "DROP_DOWN", "JAVASCRIPT", "SELECTION", "MULTI_TEXTBOX"} )
    private AttributeUIType attributeUIType;

    @Schema(description = "Attribute image file name")
    private String imageFileName;

    @Schema(description = "Hint key to be converted to locale string")
    private String hintKey;

    @Schema(description = "Hint to be displayed")
    private String hintDisplay;

    @Schema(description = "Attribute options")
    private List<Pair<String,String>> options;

    /**
     * Starts false; it is written through setReadOnly or withIsReadOnly, the latter named with an
     * "Is" prefix unlike the field.
     */
    @Schema(description = "Indicates if the attribute is read only")
    private boolean readOnly;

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

    public List<String> getDefaultValueArray() {
        return defaultValueArray;
    }

    public void setDefaultValueArray(List<String> defaultValueArray) {
        this.defaultValueArray = defaultValueArray;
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

    public String getImageFileName() {
        return imageFileName;
    }

    public void setImageFileName(String imageFileName) {
        this.imageFileName = imageFileName;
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

    public List<Pair<String, String>> getOptions() {
        return options;
    }

    public void setOptions(List<Pair<String, String>> options) {
        this.options = options;
    }

    public boolean isReadOnly() {
        return readOnly;
    }

    public void setReadOnly(boolean readOnly) {
        this.readOnly = readOnly;
    }

    /**
     * Chaining starts from new UIElementMetadataMedia(); for example
     * .withName("user").withRequired(true) yields one object with name "user", required true and
     * all other fields at their defaults.
     */
    public UIElementMetadataMedia withName(String name) {
        this.setName(name);
        return this;
    }

    public UIElementMetadataMedia withDisplayName(String displayName) {
        this.setDisplayName(displayName);
        return this;
    }

    public UIElementMetadataMedia withDefaultValue(String defaultValue) {
        this.setDefaultValue(defaultValue);
        return this;
    }

    public UIElementMetadataMedia withDefaultValueArray(List<String> defaultValueArray) {
        this.setDefaultValueArray(defaultValueArray);
        return this;
    }

    public UIElementMetadataMedia withRequired(boolean required) {
        this.setRequired(required);
        return this;
    }

    public UIElementMetadataMedia withSensitive(boolean sensitive) {
        this.setSensitive(sensitive);
        return this;
    }

    public UIElementMetadataMedia withAttributeUIType(AttributeUIType attributeUIType) {
        this.setAttributeUIType(attributeUIType);
        return this;
    }

    public UIElementMetadataMedia withImageFileName(String imageFileName) {
        this.setImageFileName(imageFileName);
        return this;
    }

    public UIElementMetadataMedia withHintKey(String hintKey) {
        this.setHintKey(hintKey);
        return this;
    }

    public UIElementMetadataMedia withHintDisplay(String hintDisplay) {
        this.setHintDisplay(hintDisplay);
        return this;
    }

    /**
     * Stores the given list reference, so passing null clears any options set earlier.
     */
    public UIElementMetadataMedia withOptions(List<Pair<String, String>> options) {
        this.setOptions(options);
        return this;
    }

    public UIElementMetadataMedia withIsReadOnly(boolean isReadOnly) {
        this.setReadOnly(isReadOnly);
        return this;
    }
}
