package com.vmware.vidm.dirsynclib.datastore.querymanager;

import com.google.common.collect.ImmutableMap;

import java.util.Collection;

/**
 * Interface for structure to hold query result as raw set of field->values map
 */
public interface Record {

    /**
     * Each attribute name maps to all of its values. A single-valued attribute still comes back as
     * a collection.
     */
    ImmutableMap<String, Collection<Object>> getRecord();
    Collection<Object> getAttributeValues(String key);
    Object getFirstAttributeValue(String key);
    RecordMetadata getRecordMetaData();

}
