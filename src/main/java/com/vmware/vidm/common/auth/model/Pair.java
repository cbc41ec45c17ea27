package com.vmware.vidm.common.auth.model;

/**
 * A key and its value, e.g. one option (value and label) of a UI element.
 *
 * @param <K> the key type
 * @param <V> the value type
 */
public class Pair<K, V> {

    private K key;
    private V value;

    public Pair() {
    }

    public Pair(K key, V value) {
        this.key = key;
        this.value = value;
    }

    public K getKey() {
        return key;
    }

    public void setKey(K key) {
        this.key = key;
    }

    public V getValue() {
        return value;
    }

    public void setValue(V value) {
        this.value = value;
    }
}
