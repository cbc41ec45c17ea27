/*
 * Carries a start index and page size and renders them as query-parameter strings, under the same
 * names that AbstractPaginatedMedia uses when building links.
 */
package com.vmware.vidm.common.media;

import io.swagger.v3.oas.annotations.media.Schema;

import java.util.HashMap;
import java.util.Map;

@Schema
public class PaginatedParams {

    public static final String PAGE_SIZE_PARAM = "pageSize";
    public static final String START_INDEX_PARAM = "startIndex";

    protected Integer pageSize;
    /**
     * Starts at 0 while pageSize starts null, so a fresh instance yields only startIndex=0.
     */
    protected Integer startIndex = 0;

    public PaginatedParams startingAt(Integer startIndex){
        this.startIndex = startIndex;
        return this;
    }

    public PaginatedParams withPageSize(Integer pageSize){
        this.pageSize = pageSize;
        return this;
    }

    /**
     * Null fields are left out of the map, so passing null to a with-method drops that parameter.
     */
    public Map<String, String> toQueryParams() {
        Map<String, String> params = new HashMap<>(2);
        if (startIndex != null) {
            params.put(START_INDEX_PARAM, startIndex.toString());
        }
        if (pageSize != null) {
            params.put(PAGE_SIZE_PARAM, pageSize.toString());
        }

        return params;
    }

    public Integer getPageSize() {
        return pageSize;
    }

    public Integer getStartIndex() {
        return startIndex;
    }

}
