/*
 * One directory entry: an immutable map from each attribute name to its values, plus metadata
 * holding the entry's object classes and unique name.
 */
package com.vmware.vidm.dirsynclib.datastore.querymanager;

import com.google.common.collect.ImmutableMap;

import java.util.Collection;

import org.apache.commons.lang3.builder.ToStringBuilder;
import org.checkerframework.checker.nullness.qual.NonNull;

public class LdapRecord implements Record {

    private ImmutableMap<String, Collection<Object>> record;

    private LdapRecordMetaData recordMetaData;

    public LdapRecord(@NonNull ImmutableMap<String, Collection<Object>> record,
                      @NonNull LdapRecordMetaData recordMetaData) {
        this.record = record;
        this.recordMetaData = recordMetaData;
    }

    @Override
    public ImmutableMap<String, Collection<Object>> getRecord() {
        return this.record;
    }

    @Override
    public Collection<Object> getAttributeValues(String key) {
        // Returns null for an attribute the entry does not have.
        return this.record.get(key);
    }

    @Override
    public Object getFirstAttributeValue(String key) {
        // Takes the first value in the collection's iteration order. A missing attribute causes a
        // NullPointerException, and an empty collection causes a NoSuchElementException.
        return this.getAttributeValues(key).iterator().next();
    }

    @Override
    public RecordMetadata getRecordMetaData() {
        return this.recordMetaData;
    }

	@Override
	public String toString() {
		return new ToStringBuilder(this).append("record", record).append("recordMetaData", recordMetaData).toString();
	}
}
