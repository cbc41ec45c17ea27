/*
 * Holds one user attribute: a name, its values and an encrypted flag.
 */
package com.vmware.vidm.common.auth.model;

import java.util.ArrayList;
import java.util.List;

/**
 * A named user attribute returned by an authentication adapter, with its values and whether they are
 * encrypted.
 */
public class Attribute {

    private String name;
    /**
     * Starts empty so a default-constructed attribute has no null value list; the constructor and
     * setValues can still put null here.
     */
    private List<String> values = new ArrayList<>();
    private boolean encrypted;

    public Attribute() {
    }

    public Attribute(String name, List<String> values, boolean encrypted) {
        this.name = name;
        // Keeps the caller's list itself, so later changes to that list show here.
        this.values = values;
        this.encrypted = encrypted;
    }

    public String getName() {
        return name;
    }

    public void setName(String name) {
        this.name = name;
    }

    public List<String> getValues() {
        return values;
    }

    public void setValues(List<String> values) {
        this.values = values;
    }

    public boolean isEncrypted() {
        return encrypted;
    }

    public void setEncrypted(boolean encrypted) {
        this.encrypted = encrypted;
    }
}
