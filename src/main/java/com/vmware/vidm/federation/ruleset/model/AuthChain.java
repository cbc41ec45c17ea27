/*
 * Holds an ordered sequence of auth chain items, each either a single AuthType or an OrAuthChain
 * of alternatives, and maps it to JSON under the "chain" key. The constructor copies the given
 * items into its own list, and getChain hands out only a read-only view, so callers cannot change
 * the chain through it. getChainAuthTypes flattens the sequence into one list of every AuthType it
 * mentions.
 */
package com.vmware.vidm.federation.ruleset.model;

import com.fasterxml.jackson.annotation.JsonIgnore;
import com.fasterxml.jackson.annotation.JsonIgnoreProperties;
import com.fasterxml.jackson.annotation.JsonProperty;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.List;
import java.util.Objects;
import java.util.stream.Collectors;

/**
 * this class is to store user auth chain items
 *
 */
@JsonIgnoreProperties(ignoreUnknown = true)
public class AuthChain {
    @JsonProperty("chain")
    List<AuthChainItem> authChainItems = new ArrayList<>();

    /**
     * The no-argument constructor leaves the list empty for Jackson to fill through the field.
     */
    private AuthChain() {
    }

    public AuthChain(List<AuthChainItem> authChainItems) {
        // Copies the elements, so later changes to the caller's list do not reach this chain; a
        // null argument throws.
        this.authChainItems.addAll(authChainItems);
    }


    /**
     * return unmodifiable list of AuthChainItems
     */
    public List<AuthChainItem> getChain() {
        return Collections.unmodifiableList(authChainItems);
    }

    /**
     * Marked ignored so the flattened list is not written to JSON as an extra property beside
     * "chain".
     */
    @JsonIgnore
    /* Build a flat list of AuthTypes, expanding each OrAuthChain into its AuthTypes
     */
    public List<AuthType> getChainAuthTypes() {
        // Example: items [A, Or[B, C], D] flatten to [A, B, C, D]; an item of any other
        // AuthChainItem type contributes nothing.
        return authChainItems.stream().map(item -> {
            if (item instanceof AuthType)
                return Collections.singletonList((AuthType) item);

            if (item instanceof OrAuthChain)
                return ((OrAuthChain) item).getChain();

            return Collections.<AuthType>emptyList();
        })
        .flatMap(Collection::stream)
        .collect(Collectors.toList());
    }

    @Override
    public String toString() {
        return authChainItems.toString();
    }

    @Override
    public boolean equals(Object o) {
        if (this == o) return true;
        if (o == null || getClass() != o.getClass()) return false;
        AuthChain that = (AuthChain) o;
        // Equality depends on item order, since List equality compares position by position.
        return Objects.equals(authChainItems, that.authChainItems);
    }

    @Override
    public int hashCode() {
        return Objects.hash(authChainItems);
    }
}
