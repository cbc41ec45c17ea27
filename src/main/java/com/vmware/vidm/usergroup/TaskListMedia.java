/*
 * Paged list of tasks that also keeps status and type filters and can build a page URI carrying
 * them. Callers set the filters through the with-methods before calling
 * buildUriWithPaginatedParams, which reads them.
 */
package com.vmware.vidm.usergroup;

import com.vmware.vidm.common.media.AbstractPaginatedMedia;

import io.swagger.v3.oas.annotations.media.Schema;

import jakarta.ws.rs.core.UriBuilder;

import java.net.URI;

import org.apache.commons.lang3.StringUtils;

@Schema(name = "TaskListMedia", description = "Represents a list of Tasks")
public class TaskListMedia extends AbstractPaginatedMedia<TaskMedia> {
    public static final String BROKER_PAGE_SIZE_PARAM = "page_size";
    public static final String BROKER_START_INDEX_PARAM = "start_index";
    public static final String STATUSES_QUERY_PARAM = "statuses";
    public static final String TYPES_QUERY_PARAM = "types";
    public static final String MEDIA_TYPE = "application/vnd.vmware.vidm.usergroup.task.list+json";
    private String statuses;
    private String types;

    public TaskListMedia withStatuses(String statuses) {
        this.statuses = statuses;
        return this;
    }

    public TaskListMedia withTypes(String types) {
        this.types = types;
        return this;
    }

    /**
     * Starts from relativePath, adds statuses and types only when non-blank, then always adds
     * start_index and page_size; e.g. path /tasks, statuses RUNNING, blank types, page 2, size 20
     * gives /tasks?statuses=RUNNING&start_index=2&page_size=20. A null page number or size throws
     * NullPointerException on toString.
     */
    public URI buildUriWithPaginatedParams(String relativePath, Integer pageNumber, Integer pageSize) {
        UriBuilder uriBuilder = UriBuilder.fromUri(relativePath);

        if (StringUtils.isNotBlank(statuses)) {
            uriBuilder.queryParam(STATUSES_QUERY_PARAM, statuses);
        }

        if (StringUtils.isNotBlank(types)) {
            uriBuilder.queryParam(TYPES_QUERY_PARAM, types);
        }

        uriBuilder.queryParam(BROKER_START_INDEX_PARAM, pageNumber.toString());
        uriBuilder.queryParam(BROKER_PAGE_SIZE_PARAM, pageSize.toString());

        return uriBuilder.build();
    }

    /**
     * Equality and hashing are whatever the base class defines; statuses and types are not
     * compared here.
     */
    @Override
    public boolean equals(Object obj) {
        return super.equals(obj);
    }

    @Override
    public int hashCode() {
        return super.hashCode();
    }
}
