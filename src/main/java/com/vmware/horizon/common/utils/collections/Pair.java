/*
 * A value holder whose equality and hash cover both members, so it can serve as a map key or set
 * element. Null members are allowed throughout.
 */
package com.vmware.horizon.common.utils.collections;

import java.util.Objects;

/**
 * Immutable pair of two values, either of which may be null.
 */
public class Pair<F, S> {

    private final F first;
    private final S second;

    public Pair(F first, S second) {
        this.first = first;
        this.second = second;
    }

    public static <F, S> Pair<F, S> of(F first, S second) {
        return new Pair<>(first, second);
    }

    public F getFirst() {
        return first;
    }

    public S getSecond() {
        return second;
    }

    @Override
    public boolean equals(Object o) {
        if (this == o) {
            return true;
        }
        // getClass rather than instanceof, so an instance of a subclass never equals a plain Pair
        // holding the same values.
        if (o == null || getClass() != o.getClass()) {
            return false;
        }
        Pair<?, ?> pair = (Pair<?, ?>) o;
        return Objects.equals(first, pair.first) && Objects.equals(second, pair.second);
    }

    @Override
    public int hashCode() {
        // Objects.hash tolerates nulls and matches equals: Pair.of("a", null) and Pair.of("a",
        // null) give the same hash.
        return Objects.hash(first, second);
    }

    @Override
    public String toString() {
        // Pair.of("a", null) prints as "(a, null)".
        return "(" + first + ", " + second + ")";
    }
}
