/*
 * Accumulator backed by an ArrayList that keeps items in insertion order and allows duplicates.
 */
package com.vmware.vidm.dirsynclib.sync.directory.accumulators;

import java.util.ArrayList;
import java.util.Collection;
import java.util.List;

public abstract class ListAccumulator<T> implements Accumulator<T> {
    private List<T> accumulatedObjects = new ArrayList<T>();

    @Override
    public void accumulate(T objectToAccumulate) {
        accumulatedObjects.add(objectToAccumulate);
    }

    public void accumulate(List<T> objectsToAccumulate) {
        accumulatedObjects.addAll(objectsToAccumulate);
    }

    public void accumulate(Collection<T> objectsToAccumulate) {
        accumulatedObjects.addAll(objectsToAccumulate);
    }

    @Override
    public Collection<T> get() {
        // Returns the backing list itself, so changes made through it change the accumulated data.
        return accumulatedObjects;
    }
}
