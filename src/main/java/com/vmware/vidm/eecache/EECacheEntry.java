/*
 * Holds one cached record: the key it is stored under, the class name of the value, the value's
 * serialized text and optional string metadata.
 */
package com.vmware.vidm.eecache;

import java.io.Serializable;
import java.util.HashMap;
import java.util.Map;

/**
 * Key-value pair containing serializable value to be cached.
 */
public class EECacheEntry implements Serializable {

    private static final long serialVersionUID = 1L;

    private String key;
    private String className;
    private String value;
    private Map<String, String> metadata;

    private EECacheEntry() {}

    public EECacheEntry(String key, String className, String value) {
        this();
        this.key = key;
        this.className = className;
        this.value = value;
    }

    public String getKey() {
        return this.key;
    }

    public String getValue() {
        return this.value;
    }

    public Map<String, String> getMetadata() {
        return this.metadata;
    }

    /**
     * The metadata map is created on the first call, so getMetadata returns null until then; a
     * repeated name overwrites its earlier value, and the same entry is returned for chaining.
     */
    public EECacheEntry withMetadata(String name, String value) {
        if (this.metadata == null) {
            this.metadata = new HashMap<>();
        }
        this.metadata.put(name, value);
        return this;
    }

    public String getClassName() {
        return this.className;
    }
}
