/*
 * Holds one page of a listing along with its paging counters, and turns those counters into self,
 * next and previous links. Callers set the page number, page size and total pages through the
 * setters or chained with-methods, then call buildUris with the base path. buildUris reads those
 * fields, so it must be called after them. Each link is the base path plus page and size query
 * parameters, stored in the inherited link map.
 */
package com.vmware.vidm.common.media;

import io.swagger.v3.oas.annotations.media.Schema;

import jakarta.ws.rs.core.UriBuilder;

import java.net.URI;

@Schema
public class AbstractPaginatedMedia<T> extends AbstractListingMedia<T> {

    private static final int FIRST_PAGE = 1;

    @Schema(description = "Count of total number of elements for the request")
    private int totalCount;

    @Schema(description = "Current page number")
    private int pageNumber;

    @Schema(description = "Total number of pages for the request")
    private int totalPages;

    @Schema(description = "Number of elements returned per page")
    private int pageSize;

    public int getTotalCount() {
        return totalCount;
    }

    public void setTotalCount(int totalCount) {
        this.totalCount = totalCount;
    }

    public int getPageNumber() {
        return pageNumber;
    }

    public void setPageNumber(int pageNumber) {
        this.pageNumber = pageNumber;
    }

    public int getTotalPages() {
        return totalPages;
    }

    public void setTotalPages(int totalPages) {
        this.totalPages = totalPages;
    }

    public int getPageSize() {
        return pageSize;
    }

    public void setPageSize(int pageSize) {
        this.pageSize = pageSize;
    }

    public AbstractPaginatedMedia withTotalPages(int totalPages) {
        setTotalPages(totalPages);
        return this;
    }

    public AbstractPaginatedMedia withPageNumber(int pageNumber) {
        setPageNumber(pageNumber);
        return this;
    }

    public AbstractPaginatedMedia withTotalCount(int total) {
        setTotalCount(total);
        return this;
    }

    public AbstractPaginatedMedia withPageSize(int pageSize) {
        setPageSize(pageSize);
        return this;
    }

    /**
     * Example: pageNumber 2 and totalPages 3 add next for page 3, previous for page 1 and self for
     * page 2, while page 1 of 1 adds only self. Links replace earlier ones of the same relation,
     * but a second call does not remove a stale next or previous.
     */
    public AbstractListingMedia buildUris(String relativePath) {
        if (pageNumber < totalPages) {
            setNextUri(relativePath);
        }

        if (pageNumber > FIRST_PAGE) {
            setPreviousUri(relativePath);
        }

        setSelfUri(relativePath);
        return this;
    }

    /**
     * These private String overloads are picked over the inherited URI setters by argument type.
     */
    private void setSelfUri(String relativePath) {
        setSelfUri(buildUriWithPaginatedParams(relativePath, pageNumber, pageSize));
    }

    private void setPreviousUri(String relativePath) {
        setPreviousUri(buildUriWithPaginatedParams(relativePath, pageNumber-1, pageSize));
    }

    private void setNextUri(String relativePath) {
        setNextUri(buildUriWithPaginatedParams(relativePath, pageNumber+1, pageSize));
    }

    /**
     * The page number is written under the startIndex parameter, and a null argument throws
     * NullPointerException at toString.
     */
    public URI buildUriWithPaginatedParams(String relativePath, Integer pageNumber, Integer pageSize) {
        UriBuilder uriBuilder = UriBuilder.fromUri(relativePath);
        uriBuilder.queryParam(PaginatedParams.START_INDEX_PARAM, pageNumber.toString());
        uriBuilder.queryParam(PaginatedParams.PAGE_SIZE_PARAM, pageSize.toString());
        return uriBuilder.build();
    }

}
