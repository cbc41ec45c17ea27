/*
 * Runs OpenLDAP searches whose attribute list and filter come from dynamic search data, and maps
 * each returned record into a model object. A subclass supplies the request and response
 * transformers through the constructor, while the query manager factory is injected by Spring
 * afterwards, so the query methods work only on a container-managed instance. Both query methods
 * build the same LdapQueryRequest from target DN, attributes, filter and depth, send it to the
 * query manager chosen for the configuration, and transform the records in a parallel stream. The
 * paged variant also takes and returns LdapContextControls so a caller can carry a paged search on
 * from one call to the next.
 */
package com.vmware.vidm.dirsynclib.datastore.service.impl.openldap;

import com.vmware.vidm.dirsynclib.datastore.configuration.DirectoryConfiguration;
import com.vmware.vidm.dirsynclib.datastore.exceptions.AuthenticationException;
import com.vmware.vidm.dirsynclib.datastore.exceptions.DirectoryConnectionException;
import com.vmware.vidm.dirsynclib.datastore.exceptions.QueryException;
import com.vmware.vidm.dirsynclib.datastore.model.ldap.LdapObject;
import com.vmware.vidm.dirsynclib.datastore.querymanager.LdapContextControls;
import com.vmware.vidm.dirsynclib.datastore.querymanager.LdapQueryRequest;
import com.vmware.vidm.dirsynclib.datastore.querymanager.LdapQueryResponse;
import com.vmware.vidm.dirsynclib.datastore.querymanager.OpenLdapSpecialCharacterFilter;
import com.vmware.vidm.dirsynclib.datastore.querymanager.QueryManagerFactory;
import com.vmware.vidm.dirsynclib.datastore.transformers.request.openldap.OpenLdapDynamicRequestTransformer;
import com.vmware.vidm.dirsynclib.datastore.transformers.request.openldap.OpenLdapDynamicSearchObjectData;
import com.vmware.vidm.dirsynclib.datastore.transformers.response.ResponseTransformer;

import java.util.List;
import java.util.stream.Collectors;

import org.apache.commons.lang3.tuple.Pair;
import org.checkerframework.checker.nullness.qual.NonNull;
import org.springframework.beans.factory.annotation.Autowired;

/**
 * Open Ldap Generic Object Service Implementation to query LDAP records based on Object Identifiers.
 * Object Identifiers should be applied on all the possible attributes, which can be applied to get object.
 */
public abstract class OpenLdapGenericObjectServiceImpl<T extends LdapObject> {
    /**
     * Converts each raw record into T with the configuration at hand; shared by both query methods
     * and called concurrently from parallel streams.
     */
    private ResponseTransformer<T> responseTransformer;
    /**
     * Builds both the requested attribute list and the search filter from the configuration plus
     * the per-call OpenLdapDynamicSearchObjectData.
     */
    private OpenLdapDynamicRequestTransformer<LdapObject> openLdapDynamicRequestTransformer;
    /**
     * Field injection: this stays null until Spring populates it, so an instance created with new
     * outside the container throws NullPointerException at the queryManager call.
     */
    @Autowired
    private QueryManagerFactory queryManagerFactory;


    /**
     * Subclasses fix the transformer pair here; both references are kept for the object's
     * lifetime.
     */
    public OpenLdapGenericObjectServiceImpl(OpenLdapDynamicRequestTransformer<LdapObject> openLdapDynamicRequestTransformer, ResponseTransformer<T> responseTransformer) {
        this.responseTransformer = responseTransformer;
        this.openLdapDynamicRequestTransformer = openLdapDynamicRequestTransformer;
    }

    /**
     * Performs one unpaged search and returns every record transformed; the list is typed as
     * LdapObject even though the transformer yields T, which is valid because T extends
     * LdapObject.
     */
    public List<LdapObject> getLdapObjects(@NonNull String targetDN,
                                           int searchDepth,
                                           @NonNull DirectoryConfiguration directoryConfiguration,
                                           OpenLdapDynamicSearchObjectData dynamicSearchObjectData) throws DirectoryConnectionException, AuthenticationException, QueryException {

        // Attributes and filter are derived from the same configuration and dynamic data, so both
        // must describe the same object categories.
        LdapQueryRequest ldapQueryRequest = new LdapQueryRequest(
                targetDN,
                openLdapDynamicRequestTransformer.requiredAttributesWithPaginationOption(directoryConfiguration, dynamicSearchObjectData),
                openLdapDynamicRequestTransformer.searchFilter(directoryConfiguration, dynamicSearchObjectData),
                searchDepth, directoryConfiguration);

        // A query manager is looked up per call from the configuration, so different directories
        // can be served by the same service instance.
        LdapQueryResponse ldapQueryResponse = this.queryManagerFactory.queryManager(directoryConfiguration).query(ldapQueryRequest);

        // Records are transformed in parallel, yet collecting an ordered stream with toList keeps
        // the original record order.
        return ldapQueryResponse.getRecords().parallelStream()
                .map(record -> responseTransformer.transformTo(record, directoryConfiguration))
                .collect(Collectors.toList());
    }

    /**
     * Pass the controls returned by the previous call to fetch the next page; the returned pair
     * holds this page's objects on the left and the controls for the following call on the right.
     */
    public Pair<List<LdapObject>, LdapContextControls> getPagedLdapObjects(@NonNull String targetDN,
                                                                           int searchDepth,
                                                                           @NonNull DirectoryConfiguration directoryConfiguration,
                                                                           OpenLdapDynamicSearchObjectData dynamicSearchObjectData,
                                                                           LdapContextControls ldapContextControls) throws DirectoryConnectionException, AuthenticationException, QueryException {

        LdapQueryRequest ldapQueryRequest = new LdapQueryRequest(
                targetDN,
                openLdapDynamicRequestTransformer.requiredAttributesWithPaginationOption(directoryConfiguration, dynamicSearchObjectData),
                openLdapDynamicRequestTransformer.searchFilter(directoryConfiguration, dynamicSearchObjectData),
                searchDepth, directoryConfiguration);

        // The query manager returns the raw response together with updated controls; the controls
        // are handed back to the caller without change.
        Pair<LdapQueryResponse, LdapContextControls> ldapQueryResponsePair = this.queryManagerFactory.queryManager(directoryConfiguration).pagedQuery(ldapQueryRequest, ldapContextControls);

        // Only the records are transformed; the right side of the pair is forwarded as received.
        return Pair.of(ldapQueryResponsePair.getLeft().getRecords().parallelStream()
                .map(record -> responseTransformer.transformTo(record, directoryConfiguration))
                .collect(Collectors.toList()), ldapQueryResponsePair.getRight());
    }

    /**
     * Escapes OpenLDAP filter special characters in a DN or value so it can be embedded in a
     * search filter; a new escaper is created on each call.
     */
    public String escapedFilterDNSpecialChars(String searchDN) {
        return new OpenLdapSpecialCharacterFilter().escapeForFilterDn(searchDN);
    }
}
