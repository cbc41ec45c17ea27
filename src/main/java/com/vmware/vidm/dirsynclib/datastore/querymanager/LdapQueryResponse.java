/*
 * The result of a directory query: an immutable list of records, optional response metadata and,
 * for a failed query, the exception that ended it. Instances come only from the static factories
 * and are filled in through the fluent with-methods.
 */
package com.vmware.vidm.dirsynclib.datastore.querymanager;

import java.util.List;
import java.util.Objects;

import javax.annotation.Nullable;

import org.apache.commons.lang3.builder.ToStringBuilder;

public class LdapQueryResponse{

    /**
     * Starts as an empty immutable list, so getRecords returns a list even when no records were
     * set.
     */
    private List<Record> records = List.of();
    private LdapResponseMetaData responseMetadata;

    private Throwable exception = null;

    private LdapQueryResponse() {

    }

    private LdapQueryResponse(Throwable t) {
        this.exception = t;
    }

    public LdapQueryResponse withRecords(List<Record> records) {
        // List.copyOf makes an unmodifiable copy. It throws on a null list or a null element.
        this.records = List.copyOf(records);
        return this;
    }

    public LdapQueryResponse withResponseMetaData(LdapResponseMetaData responseMetaData) {
        this.responseMetadata = responseMetaData;
        return this;
    }

    public List<Record> getRecords() {
        return records;
    }

    public LdapResponseMetaData getResponseMetadata() {
        return responseMetadata;
    }

    public static LdapQueryResponse emptyInstance() {
        return new LdapQueryResponse();
    }

    public static LdapQueryResponse emptyInstanceWithException(Throwable t) {
        return new LdapQueryResponse(t);
    }
    public static LdapQueryResponse newInstance() {
        return new LdapQueryResponse();
    }

    @Nullable
    public Throwable getException() {
        return exception;
    }

    public boolean hasExceptionInQueryResponse() {
        // True only when an exception was recorded and there are no records. A response built with
        // an exception and then given records returns false.
        return !Objects.isNull(this.exception) && records.isEmpty();
    }

    @Override
    public String toString() {
        // The exception is not included in the string.
        return new ToStringBuilder(this)
                .append("records", records)
                .append("responseMetaData", responseMetadata)
                .toString();
    }
}
