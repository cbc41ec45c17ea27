/*
 * Abstract base for searches that accept a caller-supplied LDAP filter. It builds an
 * LdapQueryRequest whose attributes and filter come from the request transformer and whose depth
 * comes from the caller. The request runs through the query manager for the configuration, and
 * each returned record is mapped through the response transformer. Query failures come back as the
 * right side of the Pair, not as thrown exceptions.
 */
package com.vmware.vidm.dirsynclib.datastore.service.impl;

import com.vmware.vidm.dirsynclib.datastore.configuration.DirectoryConfiguration;
import com.vmware.vidm.dirsynclib.datastore.exceptions.AuthenticationException;
import com.vmware.vidm.dirsynclib.datastore.exceptions.DirectoryConnectionException;
import com.vmware.vidm.dirsynclib.datastore.exceptions.QueryException;
import com.vmware.vidm.dirsynclib.datastore.model.ldap.LdapObject;
import com.vmware.vidm.dirsynclib.datastore.querymanager.LdapQueryRequest;
import com.vmware.vidm.dirsynclib.datastore.querymanager.LdapQueryResponse;
import com.vmware.vidm.dirsynclib.datastore.querymanager.QueryManagerFactory;
import com.vmware.vidm.dirsynclib.datastore.transformers.request.CustomFilterRequestTransformer;
import com.vmware.vidm.dirsynclib.datastore.transformers.response.ResponseTransformer;

import java.util.Collections;
import java.util.List;
import java.util.stream.Collectors;

import org.apache.commons.lang3.tuple.Pair;
import org.checkerframework.checker.nullness.qual.NonNull;
import org.checkerframework.checker.nullness.qual.Nullable;
import org.springframework.beans.factory.annotation.Autowired;

public abstract class LdapCustomFilterObjectServiceImpl<T extends LdapObject> {
    /**
     * Both transformers are fixed by the subclass constructor and are never reassigned afterwards.
     */
    private ResponseTransformer<T> responseTransformer;
    private CustomFilterRequestTransformer<T> customFilterRequestTransformer;

    /**
     * Field injection means the factory is set only when the subclass instance is created by
     * Spring; one built with new keeps it null.
     */
    @Autowired
    private QueryManagerFactory queryManagerFactory;

    public LdapCustomFilterObjectServiceImpl(CustomFilterRequestTransformer<T> customFilterRequestTransformer, ResponseTransformer<T> responseTransformer) {
        this.responseTransformer = responseTransformer;
        this.customFilterRequestTransformer = customFilterRequestTransformer;
    }

    public Pair<List<T>, Throwable> getLdapObjects(@NonNull String targetDN,
                                        int searchDepth,
                                        @Nullable String customSearchFilter,
                                        @NonNull DirectoryConfiguration ldapDirectoryConfiguration,
                                        Integer threshold) throws DirectoryConnectionException, AuthenticationException, QueryException {
        // The filter is built from the configuration and customSearchFilter together; a null
        // customSearchFilter is allowed, and the request transformer decides what filter that
        // gives.
        LdapQueryRequest ldapQueryRequest = new LdapQueryRequest(
                targetDN,
                customFilterRequestTransformer.requiredAttributesWithPaginationOption(ldapDirectoryConfiguration),
                customFilterRequestTransformer.searchFilter(ldapDirectoryConfiguration, customSearchFilter),
                searchDepth,
                ldapDirectoryConfiguration
        );
        // With a null threshold the request keeps its default paging. Otherwise the existing page
        // size is kept and only the threshold is added through withCustomPaging.
        if(null != threshold) ldapQueryRequest = ldapQueryRequest.withCustomPaging(ldapQueryRequest.getPageSize(), threshold);
        LdapQueryResponse ldapQueryResponse = queryManagerFactory.queryManager(ldapDirectoryConfiguration).query(ldapQueryRequest);
        // When the response holds an exception, an empty immutable list is returned paired with
        // that exception, and no records are transformed.
        if(ldapQueryResponse.hasExceptionInQueryResponse()) return Pair.of(Collections.emptyList(), ldapQueryResponse.getException());
        // The records are transformed on a parallel stream, so transformTo may run on several
        // threads at once. On success the right side of the Pair is null, which tells callers that
        // no error happened.
        return Pair.of(
                ldapQueryResponse.getRecords()
                        .parallelStream()
                        .map(record -> this.responseTransformer.transformTo(record, ldapDirectoryConfiguration))
                        .collect(Collectors.toList())
        , null);
    }
}
