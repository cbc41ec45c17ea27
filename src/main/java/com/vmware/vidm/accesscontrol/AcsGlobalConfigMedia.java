/*
 * Pairs one attribute name with its value for the access-control global config media type, read
 * only through getters, with equality and hashing defined over both fields plus the base class
 * state.
 */
package com.vmware.vidm.accesscontrol;

import com.fasterxml.jackson.annotation.JsonIgnoreProperties;
import com.vmware.vidm.common.media.AbstractMediaType;

import io.swagger.v3.oas.annotations.media.Schema;

import org.apache.commons.lang3.builder.EqualsBuilder;
import org.apache.commons.lang3.builder.HashCodeBuilder;

/**
 * Unknown JSON properties are ignored on read. There are no setters: values come from the
 * two-argument constructor, and the no-argument one leaves both fields null.
 */
@Schema(name = "ACSGlobalConfig", description = "Media Type to set global configuration for ACS")
@JsonIgnoreProperties(ignoreUnknown = true)
public class AcsGlobalConfigMedia extends AbstractMediaType {

    public static final String MEDIA_TYPE_NAME = "application/vnd.vmware.horizon.manager.acs.global.config+json";
    private String attributeName;
    private String value;

    public AcsGlobalConfigMedia() {
        super();
    }

    public AcsGlobalConfigMedia(String attributeName, String value) {
        this.attributeName = attributeName;
        this.value = value;
    }

    public String getAttributeName() {
        return attributeName;
    }

    public String getValue() {
        return value;
    }

    @Override
    public boolean equals (Object o) {
        if (this == o) {
            return true;
        }
        // Comparing exact classes means a subclass instance is never equal to this class, keeping
        // equals symmetric.
        if (o == null || o.getClass() != getClass()) {
            return false;
        }
        AcsGlobalConfigMedia that = (AcsGlobalConfigMedia) o;
        // appendSuper folds in AbstractMediaType's own equals, so two instances with the same name
        // and value still differ if the base state differs.
        return new EqualsBuilder()
                .appendSuper(super.equals(o))
                .append(attributeName, that.attributeName)
                .append(value, that.value)
                .isEquals();
    }

    @Override
    public int hashCode() {
        // Hashes the same fields as equals so equal objects get equal hashes; HashCodeBuilder
        // requires both seeds to be odd.
        return new HashCodeBuilder(17, 37)
                .appendSuper(super.hashCode())
                .append(attributeName)
                .append(value)
                .toHashCode();
    }
}
