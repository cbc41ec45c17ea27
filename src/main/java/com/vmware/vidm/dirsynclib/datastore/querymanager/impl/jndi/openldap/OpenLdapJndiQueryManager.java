/*
 * Runs directory searches, first through the inherited paged accumulation and, when the server
 * rejects that with OperationNotSupportedException, through virtual list view (VLV) paging
 * combined with server-side sorting. The VLV path asks for windows of 2000 entries and moves the
 * target offset forward from each response's reported offset. It stops once the accumulated record
 * count reaches the list size the server reports, or when no VLV response arrives. Records from
 * either path are wrapped in an LdapQueryResponse.
 */
package com.vmware.vidm.dirsynclib.datastore.querymanager.impl.jndi.openldap;

import com.google.common.annotations.VisibleForTesting;
import com.sun.jndi.ldap.ctl.VirtualListViewControl;
import com.sun.jndi.ldap.ctl.VirtualListViewResponseControl;
import com.vmware.vidm.dirsynclib.datastore.configuration.LdapConfigurable;
import com.vmware.vidm.dirsynclib.datastore.exceptions.AuthenticationException;
import com.vmware.vidm.dirsynclib.datastore.exceptions.DirectoryConnectionException;
import com.vmware.vidm.dirsynclib.datastore.exceptions.SizeExceedsException;
import com.vmware.vidm.dirsynclib.datastore.querymanager.LdapQueryRequest;
import com.vmware.vidm.dirsynclib.datastore.querymanager.LdapQueryResponse;
import com.vmware.vidm.dirsynclib.datastore.querymanager.Record;
import com.vmware.vidm.dirsynclib.datastore.querymanager.impl.jndi.SimpleJndiQueryManager;

import java.io.IOException;
import java.util.ArrayList;
import java.util.List;

import javax.naming.NamingEnumeration;
import javax.naming.NamingException;
import javax.naming.OperationNotSupportedException;
import javax.naming.directory.SearchControls;
import javax.naming.directory.SearchResult;
import javax.naming.ldap.Control;
import javax.naming.ldap.LdapContext;
import javax.naming.ldap.SortControl;

import org.checkerframework.checker.nullness.qual.NonNull;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.stereotype.Component;

@Component("OpenLdapJndiQueryManager")
public class OpenLdapJndiQueryManager extends SimpleJndiQueryManager {

    private static final Logger logger = LoggerFactory.getLogger(OpenLdapJndiQueryManager.class);
    /**
     * Window size. With a before count of 0, an after count of this minus 1 asks for exactly this
     * many entries starting at the target offset.
     */
    private static final int VLV_OPENLDAP_PAGINATION_SIZE = 2000;
    /**
     * A list size of 0 tells the server the client does not know the result count yet.
     */
    private static final int VLV_DEFAULT_LIST_SIZE = 0;
    /**
     * VLV offsets are 1-based, so the first window starts at entry 1.
     */
    private static final int VLV_OPENLDAP_INDEX_START = 1;
    private static final int VLV_OPENLDAP_BEFORE_COUNT = 0;

    @Override
    protected LdapQueryResponse doSearchWithPagination(
            final @NonNull LdapQueryRequest ldapQueryRequest)
            throws NamingException, SizeExceedsException, DirectoryConnectionException, AuthenticationException, IOException {
        SearchControls searchControl = new SearchControls();
        searchControl.setSearchScope(ldapQueryRequest.getSearchScope());
        searchControl.setReturningAttributes(
                ldapQueryRequest.getRequiredAttributes().stream().toArray(String[]::new));
        List<Record> resultAccumulator;
        // Kept null until getLdapContext succeeds, so the finally block closes only an opened
        // context and the catch block knows whether a context exists.
        WrappedLdapContext wrappedLdapContext = null;
        String finalSearchDN = escapedSearchDNSpecialChars(ldapQueryRequest.getDirectoryConfiguration(), ldapQueryRequest.getTargetDN());
        try {
            wrappedLdapContext = getLdapContext(ldapQueryRequest.getDirectoryConfiguration());
            resultAccumulator = accumulateResults(ldapQueryRequest, searchControl, finalSearchDN, wrappedLdapContext.getLdapContext());
        } catch (OperationNotSupportedException onse) {
            // Fall back to virtual list view pagination when paged results are not supported
            if (wrappedLdapContext != null) {
                // Reuses the open context. The finally block still closes it after the VLV search
                // returns, because finally runs after the return value has been computed.
                return doSearchWithVlvPagination(wrappedLdapContext.getLdapContext(), ldapQueryRequest);
            }
            // Reached only when getLdapContext itself failed, leaving no context to fall back on.
            throw onse;
        } finally {
            if (wrappedLdapContext != null) {
                wrappedLdapContext.close();
            }
        }
        return LdapQueryResponse.newInstance().withRecords(resultAccumulator);
    }

    @VisibleForTesting
    LdapQueryResponse doSearchWithVlvPagination(LdapContext ldapContext, final @NonNull LdapQueryRequest ldapQueryRequest)
            throws IOException, NamingException, SizeExceedsException {
        // The first window covers entries 1 to 2000 (offset 1, 0 before, 1999 after). The true
        // flag marks the control critical, so a server that cannot honour it fails the search.
        VirtualListViewControl virtualListViewControl = new VirtualListViewControl(VLV_OPENLDAP_INDEX_START, VLV_DEFAULT_LIST_SIZE, VLV_OPENLDAP_BEFORE_COUNT, VLV_OPENLDAP_PAGINATION_SIZE - 1, true);
        // VLV needs a sort order, so the user search attribute is used as a critical server-side
        // sort key. The configuration must implement LdapConfigurable.
        String serverSideSortingKey = ((LdapConfigurable) ldapQueryRequest.getDirectoryConfiguration()).getUserSearchAttribute();
        SortControl sortControl = new SortControl(serverSideSortingKey, true);
        // Request controls set on the context apply to each later search on it. This is how each
        // new window reaches the next search.
        ldapContext.setRequestControls(new Control[] {sortControl, virtualListViewControl});
        List<Record> resultAccumulator = new ArrayList<>();
        SearchControls searchControl = new SearchControls();
        searchControl.setSearchScope(ldapQueryRequest.getSearchScope());
        searchControl.setReturningAttributes(
                ldapQueryRequest.getRequiredAttributes().stream().toArray(String[]::new));
        String finalSearchDN = escapedSearchDNSpecialChars(ldapQueryRequest.getDirectoryConfiguration(), ldapQueryRequest.getTargetDN());

        while (true) {
            NamingEnumeration<SearchResult> searchResults = ldapContext.search(finalSearchDN, ldapQueryRequest.getSearchFilter(), searchControl);
            accumulateResultsToRecords(searchResults, resultAccumulator, ldapContext, ldapQueryRequest);
            // Checked after every window, so an over-limit result stops the loop before another
            // page is fetched.
            checkIfSizeExceedsLimit(resultAccumulator.size(), ldapQueryRequest.getMaxRecordsSize());
            searchResults.close();
            Control[] responseControls = ldapContext.getResponseControls();
            VirtualListViewResponseControl virtualListViewResponseControl = null;
            // Only the first VLV response control is read. The break skips any later ones.
            for (int responseControlIdx = 0; responseControlIdx < responseControls.length; responseControlIdx++) {
                if (!(responseControls[responseControlIdx] instanceof VirtualListViewResponseControl)) {
                    continue;
                }
                virtualListViewResponseControl = ((VirtualListViewResponseControl) responseControls[responseControlIdx]);
                // On result code 0, the next window starts one page past the server's target
                // offset. For example, offset 1 gives 2001, so the next request covers 2001 to
                // 4000. On any other code the request controls are left unchanged.
                if (virtualListViewResponseControl.getResultCode() == 0) {
                    virtualListViewControl =
                            new VirtualListViewControl(virtualListViewResponseControl.getTargetOffset() + VLV_OPENLDAP_PAGINATION_SIZE,
                                    VLV_DEFAULT_LIST_SIZE,
                                    VLV_OPENLDAP_BEFORE_COUNT,
                                    VLV_OPENLDAP_PAGINATION_SIZE - 1,
                                    true);
                    ldapContext.setRequestControls(new Control[] {sortControl, virtualListViewControl});
                }
                break;
            }
            // For example, with a reported list size of 4500, the counts after each pass are 2000,
            // 4000 and 4500, so the loop ends after the third search.
            if (virtualListViewResponseControl == null
                    || (resultAccumulator.size() >= virtualListViewResponseControl.getListSize())) {
                logger.info("There is no additional result to query, breaking the paginated loop");
                break;
            } else {
                logger.info("More Results are expected, continuing the loop, already fetched {} records , remaining {} records.",
                        resultAccumulator.size(),
                        (virtualListViewResponseControl.getListSize() - resultAccumulator.size()));
            }
        }
        return LdapQueryResponse.newInstance().withRecords(resultAccumulator);
    }
}
