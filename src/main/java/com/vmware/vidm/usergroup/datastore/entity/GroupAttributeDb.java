/*
 * JPA entity for one UGS_GroupAttribute row: the value of one attribute definition for one group,
 * keyed by a sequence-generated Long. Two static predicates compare instances.
 * ENTITY_MATCH_FUNCTION treats rows for the same group and definition as the same attribute, while
 * ENTITY_EQUALITY_FUNCTION also requires equal values. The with* methods set a field and return
 * this same instance, so calls can be chained.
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
@Table(name = "\"UGS_GroupAttribute\"")
@SequenceGenerator(name = "idgen", sequenceName = "\"UGS_GroupAttribute_internalId_seq\"", allocationSize = 51, initialValue = 101)
public class GroupAttributeDb implements InternallyIdentifiable {

	/**
	 * Ignores value and internalId: (group 7, definition 3, "a") matches (group 7, definition 3,
	 * "b"); Objects.equals makes two unsaved attributes with null group ids and the same
	 * definition match as well.
	 */
	public static final BiPredicate<GroupAttributeDb, GroupAttributeDb> ENTITY_MATCH_FUNCTION = (ga1, ga2) -> {
		if (ga1 == ga2) return true;
        if (ga1 == null || ga2 == null) return false;

		return Objects.equals(ga1.groupId, ga2.groupId) &&
               Objects.equals(ga1.attributeDefinitionId, ga2.attributeDefinitionId);
	};

	/**
	 * The match check runs first and returns false if only one side is null, and identical references
	 * (including two nulls) skip the value comparison, so reading ga1.value or ga2.value cannot throw.
	 */
	public static final BiPredicate<GroupAttributeDb, GroupAttributeDb> ENTITY_EQUALITY_FUNCTION = (ga1, ga2) ->
			ENTITY_MATCH_FUNCTION.test(ga1, ga2) && (ga1 == ga2 || Objects.equals(ga1.value, ga2.value));


	private Long internalId;
	private Long groupId;
	private Integer attributeDefinitionId;
	private String value;


	public GroupAttributeDb() {
	}

	public GroupAttributeDb(Long groupId, Integer attributeDefinitionId) {
		this.groupId = groupId;
		this.attributeDefinitionId = attributeDefinitionId;
	}

	/**
	 * Delegates to the two-argument constructor, then stores the value through setValue, so any
	 * later change to setValue also applies here.
	 */
	public GroupAttributeDb(Long groupId, Integer attributeDefinitionId, String singleValue) {
		this(groupId, attributeDefinitionId);
		setValue(singleValue);
	}

	@Override
	@Id @Column(updatable = false) @GeneratedValue(strategy = GenerationType.AUTO, generator = "idgen")
	public Long getInternalId() {
		return internalId;
	}

	@Override
	public void setInternalId(Long internalId) {
		this.internalId = internalId;
	}

	/**
	 * Nullable because an attribute may be built before its group id is known and filled in later
	 * through setGroupId or withGroupId.
	 */
	@Nullable
	public Long getGroupId() {
		return groupId;
	}

	public void setGroupId(Long groupId) {
		this.groupId = groupId;
	}

	/**
	 * Bean validation rejects a null definition id with this message key.
	 */
	@NotNull(message = "group.attribute.definition.id.required")
	public Integer getAttributeDefinitionId() {
		return attributeDefinitionId;
	}

	public void setAttributeDefinitionId(Integer attributeDefinitionId) {
		this.attributeDefinitionId = attributeDefinitionId;
	}

	@Nullable
	public String getValue() {
		return value;
	}

	public void setValue(String value) {
		this.value = value;
	}

	/**
	 * Mutates and returns this same object rather than a copy, so every reference to it sees the
	 * new value.
	 */
	public GroupAttributeDb withValue(String value) {
		setValue(value);
		return this;
	}

	public GroupAttributeDb withGroupId(Long groupId) {
		setGroupId(groupId);
		return this;
	}

	public GroupAttributeDb withAttributeDefinitionId(Integer attributeDefinitionId) {
		setAttributeDefinitionId(attributeDefinitionId);
		return this;
	}
}
