package com.vmware.vidm.dirsynclib.datastore.model.ldap;

import com.google.common.collect.Sets;

import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.Map;
import java.util.Map.Entry;
import java.util.Set;

import org.apache.commons.lang3.builder.EqualsBuilder;
import org.apache.commons.lang3.builder.HashCodeBuilder;
import org.checkerframework.checker.nullness.qual.NonNull;
import org.checkerframework.checker.nullness.qual.Nullable;
import org.springframework.util.CollectionUtils;

/**
 * Generic object containing no or several String attributes
 * and its attribute values.
 */
public abstract class AttributeObject implements Cloneable {

	/**
	 * Maps an attribute name to its values. setAttribute never stores an empty set; it removes the
	 * key instead.
	 */
	private Map<String, Set<String>> attributes = new HashMap<>();

	protected AttributeObject() {
	}

	/**
	 * Copy constructor. Perform Deep Copy of attributeObject object
	 * @param copyMe Object which is been copied.
	 */
	protected AttributeObject(final AttributeObject copyMe) {
		attributes = new HashMap<>();

		Set<Entry<String, Set<String>>>  entrySet = copyMe.attributes.entrySet();
		Iterator<Entry<String, Set<String>>> iterator = entrySet.iterator();
		while (iterator.hasNext()) {
			Entry<String, Set<String>> entry = iterator.next();
			String key = entry.getKey();

			// attribute values is a set of string
			// need to iterate over values and copy values one by one
			Set<String> values = new HashSet<>(entry.getValue());
			// Each value set is copied into a new HashSet, so changing the copy's sets leaves the
			// source object untouched.
			attributes.put(key, values);
		}
	}

	@Override
	public AttributeObject clone() {
		try {
			// The clone is a field-by-field copy that gets a new, empty attribute map, so no
			// attributes carry over.
			AttributeObject clone = (AttributeObject) super.clone();
			clone.attributes = new HashMap<>();

			return clone;
		} catch (CloneNotSupportedException e) {

			throw new RuntimeException(e);
		}

	}

	public abstract @NonNull String getType();

	/**
	 * Return many string attributes of the requested name.
	 *
	 * @param name name of the attribute
	 * @return values of the attribute, an empty set, if there is no attribute with requested name
	 */
	public final @NonNull Set<String> getAttribute(@NonNull String name) {
		// The default is a fresh set that is not stored, so adding to it does not create the
		// attribute; use setAttribute.
		return attributes.getOrDefault(name, Sets.newHashSet());
	}

	/**
	 * This is the live key set of the backing map, so removing a name from it removes that
	 * attribute.
	 */
	public final Set<String> getAttributeNames() {
		return attributes.keySet();
	}

	/**
	 * Sets the collection of string attributes corresponding to the given name.
	 *
	 * @param name Name of the attribute
	 * @param values Value of the attribute.
	 */
	public final void setAttribute(@NonNull String name, @NonNull Set<String> values) {
		if(values.isEmpty()){
			removeAttribute(name);
		}
		else{
			// Stores the caller's set itself, not a copy, so later changes to that set show up
			// here.
			attributes.put(name, values);
		}
	}

	/**
	 * Removes the attribute with requested name
	 *
	 * @param name name of the attribute to remove
	 */
	public final void removeAttribute(@NonNull String name) {
		attributes.remove(name);
	}

	/**
	 * Return one (arbitrary) string attribute for the specified name.
	 *
	 * @param name attribute name
	 * @return the first attribute with given name , null if no attribute with given name exist
	 */
	public @Nullable String getOneAttributeValue(@NonNull String name) {
		Set<String> values = getAttribute(name);
		// Values are held in hash sets, so when there are several the one returned is arbitrary.
		return CollectionUtils.isEmpty(values) ? null : values.iterator().next();
	}

	/**
	 * Sets a single string attribute with given name.
	 *
	 * @param name Name of the attribute
	 * @param value Value of the attribute.
	 */
	public void setOneAttributeValue(@NonNull String name, @NonNull String value) {
		setAttribute(name, Sets.newHashSet(value));
	}

	@Override
	public boolean equals(Object obj) {
		// Fields are compared by reflection, so fields added in subclasses take part unless a
		// subclass overrides this.
		return EqualsBuilder.reflectionEquals(this, obj);
	}

	@Override
	public int hashCode() {
		return HashCodeBuilder.reflectionHashCode(this);
	}

}
