/*
 * Transfer object that describes one user attribute definition: its identity, display text, flags
 * and storage type, each with bean accessors. It also builds an expression that refers to the
 * attribute by name, choosing dot or bracket syntax from the characters in the name. Equality and
 * hashing compare every field through reflection. A small builder creates instances with only the
 * name set.
 */
package com.vmware.vidm.usergroup;

import com.fasterxml.jackson.annotation.JsonIgnore;

import java.util.UUID;

import javax.annotation.Nonnull;
import javax.annotation.Nullable;

import org.apache.commons.lang3.StringUtils;
import org.apache.commons.lang3.builder.Builder;
import org.apache.commons.lang3.builder.EqualsBuilder;
import org.apache.commons.lang3.builder.HashCodeBuilder;
import org.hibernate.validator.constraints.NotBlank;

public class UserAttributeDefinitionTO {
    /**
     * Parts of the two expression forms: this pair wraps the name in quoted brackets, and the
     * SIMPLE pair below uses dot syntax.
     */
    private static final String EL_PARAM_PADDING_START = "${user" + "[" + "\"";
    private static final String EL_PARAM_PADDING_END = "\"" + "]" + "}";
    private static final String EL_PARAM_PADDING_START_SIMPLE = "${user" + ".";
    private static final String EL_PARAM_PADDING_END_SIMPLE = "}";

    private UUID uuid;

    /**
     * Checked only when a Bean Validation validator runs: null, empty or whitespace-only text
     * fails, and this literal string is reported as the message. The setters do no such check.
     */
    @NotBlank(message = "vidm.userattributedefinition.name.empty")
    private String name;

    @NotBlank(message = "vidm.userattributedefinition.label.empty")
    private String label;

    private String description;
    private String data;
    private boolean isSensitive;
    private boolean isRequired;
    /**
     * No constructor sets this field, so it stays null until setStorageType is called; the
     * annotation does not fill it.
     */
    @Nonnull
    private UserAttributeStorageType storageType;
    private boolean isReadOnly;
    private boolean isPermanent;
    private boolean extended;
    @Nullable
    private String ownerType;
    @Nullable
    private Long displayOrder;
    @Nullable
    private UUID ownerUuid;

    public UUID getUuid() {
        return uuid;
    }

    public void setUuid(@Nonnull UUID uuid) {
        this.uuid = uuid;
    }

    public String getName() {
        return name;
    }

    public void setName(@Nonnull String name) {
        this.name = name;
    }

    public String getLabel() {
        return label;
    }

    public void setLabel(@Nullable String label) {
        this.label = label;
    }

    @Nullable
    public String getDescription() {
        return description;
    }

    public void setDescription(@Nullable String description) {
        this.description = description;
    }

    @Nullable
    public String getData() {
        return data;
    }

    public void setData(@Nullable String data) {
        this.data = data;
    }

    public boolean isSensitive() {
        return isSensitive;
    }

    public void setSensitive(boolean sensitive) {
        isSensitive = sensitive;
    }

    public boolean isRequired() {
        return isRequired;
    }

    public void setRequired(boolean required) {
        isRequired = required;
    }

    public boolean isExtended() {
        return extended;
    }

    public void setExtended(boolean extended) {
        this.extended = extended;
    }

    @Nonnull
    public UserAttributeStorageType getStorageType() {
        return storageType;
    }

    public void setStorageType(UserAttributeStorageType storageType) {
        this.storageType = storageType;
    }

    public boolean isReadOnly() {
        return isReadOnly;
    }

    public void setReadOnly(boolean readOnly) {
        isReadOnly = readOnly;
    }

    public boolean isPermanent() {
        return isPermanent;
    }

    public void setPermanent(boolean isPermanent) {
        this.isPermanent = isPermanent;
    }

    @Nonnull
    @JsonIgnore
    public String getNameReplaceablePadded()
    {
        // Kept out of JSON because it is rebuilt from the name on every call.
        return generateUserAttributeExpression(name);
    }

    /**
     * Compares by identity, so STORAGE_NONE, STORAGE_LEGACY or an unset null type make both
     * isTransient and isPersistent false.
     */
    public boolean isTransient() {
        return storageType == UserAttributeStorageType.STORAGE_TRANSIENT;
    }

    public boolean isPersistent() {
        return storageType == UserAttributeStorageType.STORAGE_PERSISTENT;
    }

    public void setDisplayOrder(@Nullable Long displayOrder)
    {
        this.displayOrder = displayOrder;
    }

    @Nullable
    public Long getDisplayOrder()
    {
        return displayOrder;
    }

    public void setOwnerUuid(@Nullable UUID ownerUuid)
    {
        this.ownerUuid = ownerUuid;
    }

    @Nullable
    public UUID getOwnerUuid()
    {
        return ownerUuid;
    }

    @Nullable
    public String getOwnerType()
    {
        return ownerType;
    }

    public void setOwnerType(@Nullable String ownerType)
    {
        this.ownerType = ownerType;
    }

    @Override
    public int hashCode() {
        // Reflective hash over the same fields that equals compares, which keeps the two
        // consistent.
        return HashCodeBuilder.reflectionHashCode(this);
    }

    @Override
    public boolean equals(Object other) {
        // Every field counts, including uuid, displayOrder and ownerUuid, so two definitions that
        // differ only in display order or owner are unequal.
        return EqualsBuilder.reflectionEquals(this, other);
    }

    /**
     * The name's characters decide the form: email gives ${user.email}, while cost center gives
     * ${user["cost center"]}. Only space, tab, newline and carriage return switch to brackets, so
     * other characters such as dots keep the dot form. A null name gives ${user.null}, because
     * containsAny returns false for null and concatenation writes the text null.
     */
    private static String generateUserAttributeExpression(@Nonnull String userAttribute)
    {
        // Names containing whitespace need the bracket form of the EL expression
        if (StringUtils.containsAny(userAttribute, " \t\n\r"))
        {
            return EL_PARAM_PADDING_START + userAttribute + EL_PARAM_PADDING_END;
        }
        else
        {
            return EL_PARAM_PADDING_START_SIMPLE + userAttribute + EL_PARAM_PADDING_END_SIMPLE;
        }
    }

    public static class UserAttributeDefinitionTOBuilder implements Builder<UserAttributeDefinitionTO> {
        /**
         * The builder fills this single instance in place.
         */
        private UserAttributeDefinitionTO attr = new UserAttributeDefinitionTO();

        /**
         * The only way to get a builder, since its constructor is private.
         */
        public static UserAttributeDefinitionTOBuilder aUserAttributeDefinitionTO() {
            return new UserAttributeDefinitionTOBuilder();
        }

        private UserAttributeDefinitionTOBuilder() {}

        /**
         * Sets only the name; every other field keeps its default of null or false.
         */
        public UserAttributeDefinitionTOBuilder withName(String name) {
            attr.setName(name);
            return this;
        }

        @Override
        public UserAttributeDefinitionTO build() {
            // Returns the same instance on every call, so a later withName call also changes an
            // object already built.
            return attr;
        }
    }
}
