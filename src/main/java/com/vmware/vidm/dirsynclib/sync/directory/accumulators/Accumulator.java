/*
 * Collects items one at a time and exposes them as a collection.
 */
package com.vmware.vidm.dirsynclib.sync.directory.accumulators;

import java.util.Collection;

public interface Accumulator<T> {
    void accumulate(T u);
    Collection<T> get();
}
