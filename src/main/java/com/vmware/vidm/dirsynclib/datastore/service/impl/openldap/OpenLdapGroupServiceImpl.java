/*
 * Lists OpenLDAP groups under a search DN, either all of them or only those whose cn matches a
 * name pattern, limited by a caller-given threshold. Each public method works on a clone of the
 * caller's configuration rebased on the search DN, so the passed-in configuration is not rebased.
 * Both paths build an LdapQueryRequest from the group request transformer's attributes and a
 * filter, set custom paging with the request's own page size plus the threshold, run the query
 * through the inherited query manager factory, and map records in parallel with the group response
 * transformer. They differ only in the filter: the transformer's default one, or that filter
 * combined with the pattern on cn.
 */
package com.vmware.vidm.dirsynclib.datastore.service.impl.openldap;

import com.vmware.vidm.dirsynclib.datastore.configuration.DirectoryConfiguration;
import com.vmware.vidm.dirsynclib.datastore.configuration.impl.AbstractLdapConfiguration;
import com.vmware.vidm.dirsynclib.datastore.exceptions.AuthenticationException;
import com.vmware.vidm.dirsynclib.datastore.exceptions.DirectoryConnectionException;
import com.vmware.vidm.dirsynclib.datastore.exceptions.QueryException;
import com.vmware.vidm.dirsynclib.datastore.exceptions.SizeExceedsException;
import com.vmware.vidm.dirsynclib.datastore.model.ldap.LdapGroup;
import com.vmware.vidm.dirsynclib.datastore.querymanager.LdapQueryRequest;
import com.vmware.vidm.dirsynclib.datastore.querymanager.LdapQueryResponse;
import com.vmware.vidm.dirsynclib.datastore.service.impl.LdapObjectService;
import com.vmware.vidm.dirsynclib.datastore.service.ldap.LdapGroupService;
import com.vmware.vidm.dirsynclib.datastore.transformers.request.openldap.OpenLdapGroupRequestTransformer;
import com.vmware.vidm.dirsynclib.datastore.transformers.response.OpenLdapGroupResponseTransformer;
import com.vmware.vidm.dirsynclib.datastore.utils.LdapSearchFilterUtils;

import java.util.List;
import java.util.stream.Collectors;

import javax.annotation.Nonnull;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.stereotype.Component;

/**
 * Registered under an explicit bean name so callers can select this OpenLDAP implementation by
 * name.
 */
@Component("openLdapGroupService")
public class OpenLdapGroupServiceImpl extends LdapObjectService<LdapGroup> implements LdapGroupService {

    private static final Logger logger = LoggerFactory.getLogger(OpenLdapGroupServiceImpl.class);

    /**
     * Binds the group request and response transformers, which the inherited getters return to
     * every query method below.
     */
    public OpenLdapGroupServiceImpl() {
        super(new OpenLdapGroupRequestTransformer(), new OpenLdapGroupResponseTransformer());
    }

    /**
     * Returns all groups below searchDN; the literal 2 is passed as the search depth, the same
     * value used by the other search methods in these services.
     */
    @Override
    public List<LdapGroup> getGroups(String searchDN, int threshold, DirectoryConfiguration directoryConfiguration)
            throws DirectoryConnectionException, QueryException, AuthenticationException {
        // The configuration must be an AbstractLdapConfiguration, otherwise this cast throws
        // ClassCastException; the clone is what gets rebased.
        AbstractLdapConfiguration clonedAbstractLdapConfiguration = (AbstractLdapConfiguration) ((AbstractLdapConfiguration) directoryConfiguration).clone();
        // The result of withCustomBaseDN is reassigned and used, so the code does not rely on the
        // clone being changed in place.
        clonedAbstractLdapConfiguration = clonedAbstractLdapConfiguration.withCustomBaseDN(searchDN);
        return getGroupsWithThresholdLimit(searchDN, 2, threshold, clonedAbstractLdapConfiguration);
    }

    /**
     * Like getGroups but narrows the search to groups whose cn matches groupNamePattern.
     */
    @Override
    public List<LdapGroup> getGroupsByName(String searchDN, String groupNamePattern, int threshold,
                                           DirectoryConfiguration directoryConfiguration) throws DirectoryConnectionException,
            QueryException, AuthenticationException {
        AbstractLdapConfiguration clonedAbstractLdapConfiguration = (AbstractLdapConfiguration) ((AbstractLdapConfiguration) directoryConfiguration).clone();
        clonedAbstractLdapConfiguration = clonedAbstractLdapConfiguration.withCustomBaseDN(searchDN);
        return getLdapObjects(searchDN, 2, threshold, clonedAbstractLdapConfiguration, groupNamePattern);
    }


    /**
     * Combines the transformer's default group filter with the name pattern on the cn attribute,
     * then delegates to the filtered threshold query.
     */
    private List<LdapGroup> getLdapObjects(@Nonnull String targetDN,
                                           int searchDepth,
                                           int threshold,
                                           @Nonnull DirectoryConfiguration ldapDirectoryConfiguration,
                                           String groupNamePattern) throws DirectoryConnectionException, AuthenticationException, QueryException {

        // The pattern is merged with the configured group filter rather than replacing it, so
        // non-group entries stay excluded.
        String searchFilter = LdapSearchFilterUtils.buildSearchFilter(this.getRequestTransformer().searchFilter(ldapDirectoryConfiguration), groupNamePattern, "cn");

        logger.debug("search filter for get groups for open ldap directory {} and search dn {}", searchFilter, targetDN);
        return this.getGroupsWithThresholdLimitAndFilter(
                targetDN,
                searchDepth,
                threshold,
                ldapDirectoryConfiguration,
                searchFilter);
    }

    /**
     * Same request flow as getGroupsWithThresholdLimit but with a caller-supplied filter instead
     * of the transformer's default.
     */
    private List<LdapGroup> getGroupsWithThresholdLimitAndFilter(@Nonnull String targetDN,
                                                                 int searchDepth,
                                                                 int threshold,
                                                                 @Nonnull DirectoryConfiguration ldapDirectoryConfiguration, String searchFilter) throws DirectoryConnectionException, AuthenticationException, SizeExceedsException {
        LdapQueryRequest ldapQueryRequest = new LdapQueryRequest(
                targetDN,
                this.getRequestTransformer().requiredAttributesWithPaginationOption(ldapDirectoryConfiguration),
                searchFilter,
                searchDepth, ldapDirectoryConfiguration);
        // The request's own default page size is kept and the threshold is given as the second
        // paging value; withCustomPaging returns the request to use, hence the reassignment.
        ldapQueryRequest = ldapQueryRequest.withCustomPaging(ldapQueryRequest.getPageSize(), threshold);
        LdapQueryResponse ldapQueryResponse = this.getQueryManagerFactory().queryManager(ldapDirectoryConfiguration).query(ldapQueryRequest);

        // Parallel mapping keeps the record order in the collected list.
        return ldapQueryResponse.getRecords().parallelStream()
                .map(record -> this.getResponseTransformer().transformTo(record, ldapDirectoryConfiguration))
                .collect(Collectors.toList());

    }

    /**
     * Searches with the transformer's default group filter and the threshold applied through
     * custom paging.
     */
    private List<LdapGroup> getGroupsWithThresholdLimit(@Nonnull String targetDN,
                                                        int searchDepth,
                                                        int threshold,
                                                        @Nonnull DirectoryConfiguration ldapDirectoryConfiguration)
            throws DirectoryConnectionException, AuthenticationException, SizeExceedsException {
        LdapQueryRequest ldapQueryRequest = new LdapQueryRequest(
                targetDN,
                this.getRequestTransformer().requiredAttributesWithPaginationOption(ldapDirectoryConfiguration),
                this.getRequestTransformer().searchFilter(ldapDirectoryConfiguration),
                searchDepth, ldapDirectoryConfiguration);
        // Must follow request construction, because the page size read here comes from the request
        // just built.
        ldapQueryRequest = ldapQueryRequest.withCustomPaging(ldapQueryRequest.getPageSize(), threshold);
        LdapQueryResponse ldapQueryResponse = this.getQueryManagerFactory().queryManager(ldapDirectoryConfiguration).query(ldapQueryRequest);

        return ldapQueryResponse.getRecords().parallelStream()
                .map(record -> this.getResponseTransformer().transformTo(record, ldapDirectoryConfiguration))
                .collect(Collectors.toList());

    }

}
