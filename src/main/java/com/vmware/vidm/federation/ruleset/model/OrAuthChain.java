/*
 * Groups auth types as alternatives inside an auth chain, stored under the JSON key "orChain", the
 * same key the deserializer checks to recognise this shape. As in AuthChain, the constructor
 * copies the given list and getChain exposes only a read-only view, and equality compares the
 * types in order.
 */
package com.vmware.vidm.federation.ruleset.model;

import com.fasterxml.jackson.annotation.JsonIgnoreProperties;
import com.fasterxml.jackson.annotation.JsonProperty;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Objects;

/**
 * this class is to store auth types combined with the OR operator
 *
 */
@JsonIgnoreProperties(ignoreUnknown = true)
public class OrAuthChain implements AuthChainItem {
    /**
     * Must stay equal to the key AuthChainItemDeserializer tests, or written or-chains would be
     * read back as a single AuthType with a null id.
     */
    public static final String ORCHAIN_PROPERTY = "orChain";

    @JsonProperty(OrAuthChain.ORCHAIN_PROPERTY)
    List<AuthType> authTypes = new ArrayList<>();

    private OrAuthChain() {
    }

    public OrAuthChain(List<AuthType> authTypes) {
        // Copies the elements, so the caller's list stays separate; a null list throws.
        this.authTypes.addAll(authTypes);
    }


    /**
     * return unmodifiable list of AuthTypes
     */
    public List<AuthType> getChain() {
        return Collections.unmodifiableList(authTypes);
    }

    @Override
    public String toString() {
        return authTypes.toString();
    }

    @Override
    public boolean equals(Object o) {
        if (this == o) return true;
        if (o == null || getClass() != o.getClass()) return false;
        OrAuthChain that = (OrAuthChain) o;
        return Objects.equals(authTypes, that.authTypes);
    }

    @Override
    public int hashCode() {
        return Objects.hash(authTypes);
    }
}
