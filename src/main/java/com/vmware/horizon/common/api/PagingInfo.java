package com.vmware.horizon.common.api;

/**
 * One page of a listing: start is the zero-based offset of the first entry, size the most entries
 * the page holds.
 */
public class PagingInfo {

    private final int start;
    private final int size;

    public PagingInfo(int start, int size) {
        this.start = start;
        this.size = size;
    }

    public int getStart() {
        return start;
    }

    public int getSize() {
        return size;
    }

    @Override
    public String toString() {
        return "PagingInfo{start=" + start + ", size=" + size + "}";
    }
}
