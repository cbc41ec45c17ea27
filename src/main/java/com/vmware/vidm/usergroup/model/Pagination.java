package com.vmware.vidm.usergroup.model;

/**
 * One page of a listing: index is the one-based position of the first entry, size the most
 * entries the page holds.
 */
public class Pagination {

    private final Integer index;
    private final Integer size;

    public Pagination(Integer index, Integer size) {
        this.index = index;
        this.size = size;
    }

    public Integer getIndex() {
        return index;
    }

    public Integer getSize() {
        return size;
    }

    @Override
    public String toString() {
        return "Pagination{index=" + index + ", size=" + size + "}";
    }
}
