package com.vmware.vidm.dirsynclib.model.directorysync.config;

/**
 * A data model class to describe a directory attribute is mapped to a target attribute while building SCIM sync request payloads
 */
public class AttributeMapping {
    /**
     * Target attribute name that marks the source anchor mapping. isSourceAnchorAttribute compares
     * against it ignoring case.
     */
    public static final String SOURCE_ANCHOR_ATTRIBUTE_NAME = "sourceAnchor";
    private String sourceAttribute;
    private String targetAttribute;
    /**
     * required and multiValued stay false unless their setters are called, since neither
     * constructor sets them.
     */
    private boolean required;
    private boolean multiValued;

    /**
     * Default constructor.
     */
    public AttributeMapping() {
    }

    /**
     * A simple constructor for the AttributeMapping type.
     * @param sourceAttribute the directory attribute
     * @param targetAttribute the target attribute
     */
    public AttributeMapping(String sourceAttribute, String targetAttribute) {
        this.sourceAttribute = sourceAttribute;
        this.targetAttribute = targetAttribute;
    }

    public String getSourceAttribute() {
        return sourceAttribute;
    }

    public String getTargetAttribute() {
        return targetAttribute;
    }

    public boolean isRequired() {
        return required;
    }

    public boolean isMultiValued() {
        return multiValued;
    }

    public void setSourceAttribute(String sourceAttribute) {
        this.sourceAttribute = sourceAttribute;
    }

    public void setTargetAttribute(String targetAttribute) {
        this.targetAttribute = targetAttribute;
    }

    public void setRequired(boolean required) {
        this.required = required;
    }

    public void setMultiValued(boolean multiValued) {
        this.multiValued = multiValued;
    }

    /**
     * Checks whether this {@link AttributeMapping} refers to sourceAnchor attribute.
     * @return {@code true} if {@link AttributeMapping#targetAttribute} is set to {@link AttributeMapping#SOURCE_ANCHOR_ATTRIBUTE_NAME}
     */
    public boolean isSourceAnchorAttribute() {
        // Case is ignored, so "SOURCEANCHOR" also matches. targetAttribute must be set before this
        // is called, or the call on it throws NullPointerException.
        return this.targetAttribute.equalsIgnoreCase(AttributeMapping.SOURCE_ANCHOR_ATTRIBUTE_NAME);
    }
}
