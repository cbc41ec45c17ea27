/*
 * Holds one value of a user attribute as its own row. It is tied to a user and an attribute
 * definition by plain ids and has an optional type, a primary flag and up to five sub-attribute
 * strings. Two static predicates compare rows: ENTITY_MATCH_FUNCTION checks ids, value and
 * sub-attributes, and ENTITY_EQUALITY_FUNCTION builds on it by also requiring equal type and
 * primary. Neither looks at internalId, so an unsaved row can be compared with a stored one. The
 * constructors and with-methods fill fields when building rows in code.
 */
package com.vmware.vidm.usergroup.datastore.entity;

import jakarta.annotation.Nullable;
import jakarta.persistence.Column;
import jakarta.persistence.Entity;
import jakarta.persistence.GeneratedValue;
import jakarta.persistence.GenerationType;
import jakarta.persistence.Id;
import jakarta.persistence.SequenceGenerator;
import jakarta.persistence.Table;
import jakarta.validation.constraints.NotNull;

import java.util.Objects;
import java.util.function.BiPredicate;

@Entity
@Table(name = "\"UGS_UserAttribute\"")
@SequenceGenerator(
        name = "idgen",
        sequenceName = "\"UGS_UserAttribute_internalId_seq\"",
        allocationSize = 51,
        initialValue = 101)
public class UserAttributeDb implements InternallyIdentifiable {

    /**
     * Compares user, definition, value and the five sub-attributes with null-safe equality. The
     * same reference, including two nulls, gives true, and exactly one null gives false. Example:
     * two rows for user 7, definition 3 and value "a", one with type "work" and one with type
     * "home", match here but fail the equality function.
     */
    public static final BiPredicate<UserAttributeDb, UserAttributeDb> ENTITY_MATCH_FUNCTION = (UserAttributeDb ua1, UserAttributeDb ua2) -> {
        if (ua1 == ua2)
            return true;
        if (null == ua1 || null == ua2)
            return false;
        // Note: ignoring type and primary values
        return Objects.equals(ua1.userId, ua2.userId)
                && Objects.equals(ua1.uadId, ua2.uadId)
                && Objects.equals(ua1.value, ua2.value)
                && Objects.equals(ua1.subAttr1, ua2.subAttr1)
                && Objects.equals(ua1.subAttr2, ua2.subAttr2)
                && Objects.equals(ua1.subAttr3, ua2.subAttr3)
                && Objects.equals(ua1.subAttr4, ua2.subAttr4)
                && Objects.equals(ua1.subAttr5, ua2.subAttr5);
    };

    /**
     * Entity equality match function
     * <br>
     * Successful match means that two entities are identical and might be duplicates
     */
    public static final BiPredicate<UserAttributeDb, UserAttributeDb> ENTITY_EQUALITY_FUNCTION = (UserAttributeDb ua1,
            UserAttributeDb ua2) -> {
        // Runs the looser match first, then also requires equal type and primary, except for the
        // same reference (two nulls included). Rows that pass are full duplicates of each other.
        return ENTITY_MATCH_FUNCTION.test(ua1, ua2) && (ua1 == ua2 ||
            Objects.equals(ua1.type, ua2.type) &&
            Objects.equals(ua1.primary, ua2.primary));
    };

    /**
     * Internal unique identifier
     */
    private Long internalId;

    /**
     * DB relation to user
     */
    private Long userId;

    /**
     * Custom attributes reference
     */
    private Integer uadId;

    /**
     * Attribute value
     */
    private String value;

    /**
     * Attribute type
     */
    private String type;

    /**
     * Attribute primary value
     */
    private Boolean primary;

    /**
     * Sub-attribute 1 value
     */
    private String subAttr1;
    /**
     * Sub-attribute 2 value
     */
    private String subAttr2;
    /**
     * Sub-attribute 3 value
     */
    private String subAttr3;
    /**
     * Sub-attribute 4 value
     */
    private String subAttr4;
    /**
     * Sub-attribute 5 value
     */
    private String subAttr5;

    /**
     * JPA uses this no-arg constructor to create an instance before filling it through the
     * setters.
     */
    public UserAttributeDb() {
        super();
    }

    /**
     * Leaves value, type, primary and the sub-attributes null.
     */
    public UserAttributeDb(Long userId, Integer userAttributeDefinitionId) {
        this.userId = userId;
        this.uadId = userAttributeDefinitionId;
    }

    public UserAttributeDb(Long userId, Integer userAttributeDefinitionId, String singleValue) {
        this(userId, userAttributeDefinitionId);

        this.setValue(singleValue);
    }

    /**
     * Generated from the idgen sequence on persist, in blocks of 51 starting at 101. It stays null
     * until then.
     */
    @Override
    @Id
    @Column(updatable = false)
    @GeneratedValue(strategy = GenerationType.AUTO, generator = "idgen")
    public Long getInternalId() {
        return internalId;
    }

    @Override
    public void setInternalId(final Long internalId) {
        this.internalId = internalId;
    }

    /**
     * Only this plain id links the row to its user; no JPA association is mapped.
     */
    @NotNull
    public Long getUserId() {
        return userId;
    }

    public void setUserId(Long userId) {
        this.userId = userId;
    }

    /**
     * Maps property uadId to column userAttributeDefinitionId. The message is a key reported when
     * validation finds the value null.
     */
    @NotNull(message = "user.attribute.definition.id.required")
    @Column(name = "userAttributeDefinitionId")
    public Integer getUadId() {
        return uadId;
    }

    public void setUadId(Integer userAttributeDefinitionId) {
        this.uadId = userAttributeDefinitionId;
    }

    @Nullable
    public String getValue() {
        return value;
    }

    public void setValue(String value) {
        this.value = value;
    }

    @Nullable
    public String getSubAttr1() {
        return subAttr1;
    }

    public void setSubAttr1(@Nullable String subAttr1) {
        this.subAttr1 = subAttr1;
    }

    @Nullable
    public String getSubAttr2() {
        return subAttr2;
    }

    public void setSubAttr2(@Nullable String subAttr2) {
        this.subAttr2 = subAttr2;
    }

    @Nullable
    public String getSubAttr3() {
        return subAttr3;
    }

    public void setSubAttr3(@Nullable String subAttr3) {
        this.subAttr3 = subAttr3;
    }

    @Nullable
    public String getSubAttr4() {
        return subAttr4;
    }

    public void setSubAttr4(@Nullable String subAttr4) {
        this.subAttr4 = subAttr4;
    }

    @Nullable
    public String getSubAttr5() {
        return subAttr5;
    }

    public void setSubAttr5(@Nullable String subAttr5) {
        this.subAttr5 = subAttr5;
    }

    @Nullable
    public String getType() {
        return type;
    }

    public void setType(@Nullable String type) {
        this.type = type;
    }

    /**
     * Tri-state: null, true and false are all distinct to the equality function, so null and false
     * do not count as the same.
     */
    @Nullable
    public Boolean getPrimary() {
        return primary;
    }

    public void setPrimary(@Nullable Boolean primary) {
        this.primary = primary;
    }

    /**
     * The with-methods set a field on this instance and return the same object, not a copy, so a
     * chain of calls changes one row.
     */
    public UserAttributeDb withValue(String value) {
        this.setValue(value);
        return this;
    }

    public UserAttributeDb withUserId(Long userId) {
        this.setUserId(userId);
        return this;
    }

    public UserAttributeDb withUserAttributeDefinitionId(Integer userAttributeDefinitionId) {
        this.setUadId(userAttributeDefinitionId);
        return this;
    }

    public UserAttributeDb withType(final String type) {
        this.setType(type);
        return this;
    }

    public UserAttributeDb withPrimary(final Boolean primary) {
        this.setPrimary(primary);
        return this;
    }
}
