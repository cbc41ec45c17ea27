package com.vmware.vidm.dirsynclib.datastore.querymanager.impl.jndi;

import com.google.common.collect.ImmutableMap;
import com.vmware.vidm.common.exception.util.ExceptionUtils;
import com.vmware.vidm.dirsynclib.datastore.configuration.DirectoryConfiguration;
import com.vmware.vidm.dirsynclib.datastore.configuration.impl.AbstractLdapConfiguration;
import com.vmware.vidm.dirsynclib.datastore.constants.DirectoryQueryConstants;
import com.vmware.vidm.dirsynclib.datastore.exceptions.AuthenticationException;
import com.vmware.vidm.dirsynclib.datastore.exceptions.DirectoryConnectionException;
import com.vmware.vidm.dirsynclib.datastore.exceptions.ExceptionUtil;
import com.vmware.vidm.dirsynclib.datastore.exceptions.SizeExceedsException;
import com.vmware.vidm.dirsynclib.datastore.exceptions.UnexpectedDataException;
import com.vmware.vidm.dirsynclib.datastore.model.ldap.AuthCredential;
import com.vmware.vidm.dirsynclib.datastore.querymanager.LdapContextControls;
import com.vmware.vidm.dirsynclib.datastore.querymanager.LdapQueryManager;
import com.vmware.vidm.dirsynclib.datastore.querymanager.LdapQueryRequest;
import com.vmware.vidm.dirsynclib.datastore.querymanager.LdapQueryResponse;
import com.vmware.vidm.dirsynclib.datastore.querymanager.LdapRecord;
import com.vmware.vidm.dirsynclib.datastore.querymanager.LdapRecordMetaData;
import com.vmware.vidm.dirsynclib.datastore.querymanager.Record;
import com.vmware.vidm.dirsynclib.datastore.querymanager.TlsConnectionLogHelper;
import com.vmware.vidm.dirsynclib.datastore.resiliency.retry.DcLookupRetry;
import com.vmware.vidm.dirsynclib.datastore.resiliency.retry.LdapContextFunction;
import com.vmware.vidm.dirsynclib.datastore.resiliency.retry.PagedSearchFunction;
import com.vmware.vidm.dirsynclib.datastore.resiliency.retry.SearchFunction;
import com.vmware.vidm.dirsynclib.datastore.utils.LdapUtils;
import com.vmware.vidm.dirsynclib.utils.DirectoryExceptionLoggingUtils;

import java.io.IOException;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Enumeration;
import java.util.HashMap;
import java.util.Hashtable;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.concurrent.TimeUnit;

import javax.annotation.Nonnull;
import javax.naming.AuthenticationNotSupportedException;
import javax.naming.CommunicationException;
import javax.naming.Context;
import javax.naming.NameNotFoundException;
import javax.naming.NamingEnumeration;
import javax.naming.NamingException;
import javax.naming.directory.Attribute;
import javax.naming.directory.Attributes;
import javax.naming.directory.BasicAttribute;
import javax.naming.directory.ModificationItem;
import javax.naming.directory.SearchControls;
import javax.naming.directory.SearchResult;
import javax.naming.ldap.Control;
import javax.naming.ldap.InitialLdapContext;
import javax.naming.ldap.LdapContext;
import javax.naming.ldap.PagedResultsControl;
import javax.naming.ldap.PagedResultsResponseControl;

import org.apache.commons.lang3.StringUtils;
import org.apache.commons.lang3.tuple.Pair;
import org.checkerframework.checker.nullness.qual.NonNull;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Base for JNDI directory access. Subclasses open the context, map authentication errors and
 * choose the attempt count. query fetches every page on a fresh connection and closes it.
 * pagedQuery fetches one page per call and returns the controls, holding the open context and the
 * next cookie, for the caller to pass into the next call.
 */
public abstract class JndiQueryManager implements LdapQueryManager {

    protected static final Logger logger = LoggerFactory.getLogger(JndiQueryManager.class);
    /**
     * Prefix of the first range chunk in a ranged attribute ID, used to read the server's
     * per-range limit.
     */
    private static final String RANGE_QUERY = ";range=0-";
    /**
     * Fixed pause between authentication retries in both search paths.
     */
    private static final int DELAY_IN_SECONDS = 2;
    /**
     * Separator in ranged attribute IDs such as "member;range=0-1499".
     */
    public static final String RANGE = ";range=";

    @Override
    public void authenticate(@NonNull AuthCredential authCredential,
                             @NonNull DirectoryConfiguration ldapDirectoryConfiguration)
            throws AuthenticationException, DirectoryConnectionException {

        final AbstractLdapConfiguration ldapConfig
                = (AbstractLdapConfiguration) ldapDirectoryConfiguration;
        // The custom credentials are applied to the clone, not to the configuration object passed
        // in.
        final AbstractLdapConfiguration clonedConfig = (AbstractLdapConfiguration) ldapConfig.clone();
        final AbstractLdapConfiguration clonedConfigWithAuthCredential
                = clonedConfig.withCustomCredentials(authCredential.getUsername(), authCredential.getPassword());

        // Success means only that a context opened with these credentials. It is closed right away
        // and no search runs. Failures surface as exceptions from getLdapContext through
        // DcLookupRetry.
        final WrappedLdapContext wrappedLdapContext = new DcLookupRetry().apply((LdapContextFunction) this::getLdapContext,
                clonedConfigWithAuthCredential);

        if (Objects.nonNull(wrappedLdapContext)) {
            wrappedLdapContext.close();
        }
    }

    @Override
    public LdapQueryResponse query(@NonNull LdapQueryRequest ldapQueryRequest)
            throws DirectoryConnectionException, AuthenticationException, SizeExceedsException {
        logger.debug("Performing Ldap Query for request {}", ldapQueryRequest);
        long startTime = System.currentTimeMillis();
        final LdapQueryResponse response = new DcLookupRetry().apply((SearchFunction) this::doSearch, ldapQueryRequest);
        long endTime = System.currentTimeMillis();
        // Integer division, so 1999 ms is logged as 1 second.
        logger.debug("Retrieved {} records from ldap query. Time taken to fetch data from AD {} seconds",
                response.getRecords().size(), (endTime - startTime) / 1000);
        return response;
    }

    @Override
    public Pair<LdapQueryResponse, LdapContextControls> pagedQuery(@NonNull LdapQueryRequest ldapQueryRequest, LdapContextControls ldapContextControls)
            throws DirectoryConnectionException, AuthenticationException, SizeExceedsException {
        logger.debug("Performing Ldap Paged Query for request {}", ldapQueryRequest);
        long startTime = System.currentTimeMillis();
        final Pair<LdapQueryResponse, LdapContextControls> responsePair = new DcLookupRetry().apply((PagedSearchFunction) this::doPagedSearch, Pair.of(ldapQueryRequest, ldapContextControls));
        long endTime = System.currentTimeMillis();
        logger.debug("Retrieved {} records from paged ldap query. Time taken to fetch paged data from AD {} seconds",
                responsePair.getKey().getRecords().size(), (endTime - startTime) / 1000);
        return responsePair;
    }

    @Override
    public void modifyAttributes(@NonNull DirectoryConfiguration ldapDirectoryConfiguration,
                                 ModificationItem[] modificationItems, final String userDN)
            throws DirectoryConnectionException, AuthenticationException, NamingException {

        logger.info("Changing attributes for user dn {}", userDN);
        // This opens its own context without DcLookupRetry or the authentication retry loop that
        // the searches use.
        final WrappedLdapContext wrappedLdapContext = getLdapContext(ldapDirectoryConfiguration);
        try {
            wrappedLdapContext.getLdapContext().modifyAttributes(userDN, modificationItems);
        } finally {
            wrappedLdapContext.close();
        }
    }

    protected LdapQueryResponse doSearch(final @NonNull LdapQueryRequest ldapQueryRequest)
            throws DirectoryConnectionException, AuthenticationException, SizeExceedsException {

        LdapQueryResponse queryResponse;
        // The NameNotFoundException catch must stay before the multi-catch because it is a
        // NamingException. A missing base DN yields an empty response carrying the exception
        // instead of an error.
        try {
            queryResponse = doSearchWithPagination(ldapQueryRequest);
        } catch (NameNotFoundException nameNotFoundException) {
            logger.warn("No records found for the queried DN {} ", ldapQueryRequest.getTargetDN(), nameNotFoundException);
            queryResponse = LdapQueryResponse.emptyInstanceWithException(nameNotFoundException);
        } catch (IOException | NamingException | SizeExceedsException exception) {
            // The order sets precedence. Authentication and connection failures are mapped first,
            // then a SizeExceedsException found in the cause chain is rethrown, and anything left
            // becomes an UnexpectedDataException, which handleUnexpectedException always throws.
            handleDirectoryException(exception);
            handleQueryException(exception);
            handleUnexpectedException(exception);
            queryResponse = LdapQueryResponse.emptyInstance();
        }

        return queryResponse;
    }

    /**
     * Paged Query Method. This method handles results in a paginated fashion.
     *
     * @param ldapQueryRequestPair Pair holding current query request and the the Ldap controls from current connection
     * @return Pair containing response controls from AD server and Query Response
     *
     * @throws SizeExceedsException when the current record count exceeds maximum allowed size in the query request
     * @throws DirectoryConnectionException The general exception for unable to contact the Domain Controllers
     * @throws AuthenticationException Exception for credential issues
     */
    protected Pair<LdapQueryResponse, LdapContextControls> doPagedSearch(Pair<LdapQueryRequest,LdapContextControls> ldapQueryRequestPair)
            throws DirectoryConnectionException, AuthenticationException, SizeExceedsException {

        Pair<LdapQueryResponse, LdapContextControls> queryResponse;
        try {
            queryResponse = doPagedSearchWithPagination(ldapQueryRequestPair.getLeft(), ldapQueryRequestPair.getRight());
        } catch (NameNotFoundException nameNotFoundException) {
            logger.warn("No records found for the queried DN {} ", ldapQueryRequestPair.getKey().getTargetDN(), nameNotFoundException);
            // Record not found but will set paged results control to null to indicate no more results from next call
            queryResponse = Pair.of(LdapQueryResponse.emptyInstanceWithException(nameNotFoundException),
                    ldapQueryRequestPair.getRight() != null
                            ? ldapQueryRequestPair.getRight().withPagedResultsControl(null)
                            : ldapQueryRequestPair.getRight());
        } catch (IOException | NamingException | SizeExceedsException exception) {
            handleDirectoryException(exception);
            handleQueryException(exception);
            handleUnexpectedException(exception);
            // Empty result set returned will set with the original control
            queryResponse = Pair.of(LdapQueryResponse.emptyInstance(), ldapQueryRequestPair.getRight());
        }

        return queryResponse;
    }

    /**
     * Method for actual query that handles connection failures and does subsequent AD calls with the same connection
     * @param ldapQueryRequest current ldap Query Request
     * @return QueryResponse containing LdapRecords from directory
     * @throws IOException exception IO Exception
     * @throws NamingException exception Naming Exception
     * @throws SizeExceedsException exception Size exceeds exception
     * @throws DirectoryConnectionException Connection exception to the Domain controller
     * @throws AuthenticationException exception Auth exception
     */
    protected LdapQueryResponse doSearchWithPagination(final @NonNull LdapQueryRequest ldapQueryRequest)
            throws IOException, NamingException, SizeExceedsException, DirectoryConnectionException, AuthenticationException {
        WrappedLdapContext wrappedLdapContext = null;

        final int numberOfAttemptsAllowed = getNumberOfAttempts();
        // Only AuthenticationException is retried here, and any other failure from getLdapContext
        // propagates at once. getNumberOfAttempts() must be at least 1, otherwise no context is
        // opened.
        for (int i = 0; i < numberOfAttemptsAllowed; i++) {
            try {
                wrappedLdapContext = getLdapContext(ldapQueryRequest.getDirectoryConfiguration());
                break;
            } catch (AuthenticationException exception) {
                logger.info("Sleeping for {} seconds for attempt {}", DELAY_IN_SECONDS, i + 1);
                if (i == numberOfAttemptsAllowed -1) {
                    logger.error("Configured retry attempts completed. Rethrowing the exception", exception);
                    throw exception;
                }
                sleepBeforeReattempting();
            }
        }

        final List<Record> resultAccumulator;

        try {
            SearchControls searchControl = prepareSearchControls(ldapQueryRequest);
            String finalSearchDN = escapedSearchDNSpecialChars(ldapQueryRequest.getDirectoryConfiguration(),
                    ldapQueryRequest.getTargetDN());

            resultAccumulator = accumulateResults(ldapQueryRequest, searchControl,
                    finalSearchDN, wrappedLdapContext.getLdapContext());
        } finally {
            // The context is null only when no attempt produced one. Closing in finally releases
            // the connection even when a page fails or the size limit is exceeded.
            if (wrappedLdapContext != null) {
                wrappedLdapContext.close();
            }
        }

        return LdapQueryResponse.newInstance()
                .withRecords(resultAccumulator);
    }

    /**
     * Method that performs actual paged query.
     * For paged query, you need to return the response controls back to the caller, so this method
     * returns the response controls also.
     *
     * @param ldapQueryRequest current ldap Query Request
     * @param ldapContextControls LdapContext controls for subsequent paged LDAP calls
     * @return QueryResponse containing LdapRecords from directory
     * @throws IOException exception IO Exception
     * @throws NamingException exception Naming Exception
     * @throws SizeExceedsException exception Size exceeds exception
     * @throws DirectoryConnectionException Connection exception to the Domain controller
     * @throws AuthenticationException exception Auth exception
     */
    protected Pair<LdapQueryResponse, LdapContextControls> doPagedSearchWithPagination(final @NonNull LdapQueryRequest ldapQueryRequest,
                                                                                       LdapContextControls ldapContextControls)
            throws IOException, NamingException, SizeExceedsException, DirectoryConnectionException, AuthenticationException {

        // we create new ldap context only for first call
        if (ldapContextControls.getWrappedLdapContext() == null) {
            // retry if AuthenticationException is thrown
            final int numberOfAttemptsAllowed = getNumberOfAttempts();
            // Only AuthenticationException is retried, up to getNumberOfAttempts() tries with a
            // fixed pause between them, and the last failure is rethrown. The context is stored in
            // ldapContextControls and left open so later pages reuse it. This method never closes
            // it.
            for (int i = 0; i < numberOfAttemptsAllowed; i++) {
                try {
                    WrappedLdapContext wrappedLdapContext = getLdapContext(ldapQueryRequest.getDirectoryConfiguration());
                    ldapContextControls.withWrappedLdapContext(wrappedLdapContext);
                    break;
                } catch (AuthenticationException exception) {
                    logger.info("Sleeping for {} seconds for attempt {}", DELAY_IN_SECONDS, i + 1);
                    if (i == numberOfAttemptsAllowed - 1) {
                        logger.error("Configured retry attempts completed. Rethrowing the exception", exception);
                        throw exception;
                    }
                    sleepBeforeReattempting();
                }
            }
        }

        // accumulate records in this list
        final List<Record> resultAccumulator = new ArrayList<>();

        SearchControls searchControl = prepareSearchControls(ldapQueryRequest);
        String finalSearchDN = escapedSearchDNSpecialChars(ldapQueryRequest.getDirectoryConfiguration(),
                ldapQueryRequest.getTargetDN());

        byte[] pagedResultsCookie = accumulateResultsWithResponseControls(resultAccumulator, ldapQueryRequest, searchControl,
                finalSearchDN, ldapContextControls.getWrappedLdapContext().getLdapContext(), ldapContextControls);

        PagedResultsControl pagedResultsControl;
        // A null control handed back to the caller means the server has no further pages.
        // Otherwise the next request carries this cookie and the page size from the controls.
        if (pagedResultsCookie == null) {
            pagedResultsControl = null;
        } else {
            pagedResultsControl = new PagedResultsControl(ldapContextControls.getPageSize(), pagedResultsCookie, true);
        }

        return Pair.of(LdapQueryResponse.newInstance()
                .withRecords(resultAccumulator), ldapContextControls.withPagedResultsControl(pagedResultsControl));

    }

    /**
     * Gets one page of records and returns the cookie for the next page
     * @param resultAccumulator - the records list into which the search results are accumulated
     * @param ldapQueryRequest - the original request
     * @param searchControl - the original search controls
     * @param finalSearchDN - the actual DN used for the search
     * @param ldapContext - the ldap context in use
     * @param ldapContextControls - container class for ldap controls for subsequent request
     * @return a byte array representing the cookie returned by AD (tells you if you're done with processing records or not)
     * @throws NamingException - Ldap naming exceptions
     * @throws SizeExceedsException - if the accumulated size exceeds the maximum records size of the request
     */
    protected byte[] accumulateResultsWithResponseControls(List<Record> resultAccumulator, @NonNull LdapQueryRequest ldapQueryRequest,
                                                           SearchControls searchControl, String finalSearchDN, LdapContext ldapContext,
                                                           LdapContextControls ldapContextControls)
            throws NamingException, SizeExceedsException {
        logger.info("Retrieved records from ldap query with baseDn {}", finalSearchDN);
        byte[] pagedResultsCookie = null;

        // The control stored by the caller is sent as is, and exactly one page is fetched per
        // call.
        ldapContext.setRequestControls(new Control[] {ldapContextControls.getPagedResultsControl()});

        final NamingEnumeration<SearchResult> searchResults = ldapContext.search(
                finalSearchDN, ldapQueryRequest.getSearchFilter(), searchControl);

        // resultAccumulator is new for each doPagedSearchWithPagination call, so the size check
        // after this bounds a single page, not the total across calls.
        accumulateResultsToRecords(searchResults, resultAccumulator, ldapContext, ldapQueryRequest);

        // size of accumulated results should not be greater than maxRecordsSize
        checkIfSizeExceedsLimit(resultAccumulator.size(), ldapQueryRequest.getMaxRecordsSize());

        Control[] responseControls = ldapContext.getResponseControls();
        if (responseControls != null) {
            pagedResultsCookie = getPagedResultsCookieFromResponse(responseControls);
        }
        return pagedResultsCookie;
    }

    private void sleepBeforeReattempting() {
        try {
            // On interrupt the flag is restored and the wait ends early, so the next attempt runs
            // at once.
            TimeUnit.SECONDS.sleep(DELAY_IN_SECONDS);
        } catch (InterruptedException interruptedException) {
            Thread.currentThread().interrupt();
        }
    }

    private SearchControls prepareSearchControls(LdapQueryRequest ldapQueryRequest) {
        SearchControls searchControl = new SearchControls();
        searchControl.setSearchScope(ldapQueryRequest.getSearchScope());
        // An empty attribute list becomes an empty array, which in JNDI asks for no attributes.
        // Only null would return all of them.
        searchControl.setReturningAttributes(ldapQueryRequest.getRequiredAttributes().toArray(String[]::new));
        return searchControl;
    }

    /**
     * Gets the paged records until cookie is empty
     * @param ldapQueryRequest - the original request
     * @param searchControl - the original search controls
     * @param finalSearchDN - the actual DN used for the search
     * @param ldapContext - the ldap context in use
     * @return the records accumulated from all pages
     * @throws IOException - IO exceptions
     * @throws NamingException - Ldap naming exceptions
     * @throws SizeExceedsException - if the accumulated size exceeds the maximum records size of the request
     */
    protected List<Record> accumulateResults(@NonNull LdapQueryRequest ldapQueryRequest,
                                                     SearchControls searchControl, String finalSearchDN, LdapContext ldapContext)
            throws IOException, NamingException, SizeExceedsException {
        logger.info("Retrieved records from ldap query with baseDn {}", finalSearchDN);
        final List<Record> resultAccumulator
                = new ArrayList<>();
        byte[] pagedResultsCookie = null;
        do {
            // The first pass sends a null cookie to start the search, and each later pass sends
            // the cookie from the previous response. Marking the control critical makes the server
            // reject the search rather than silently ignore paging.
            Control pagedResultsControl = new PagedResultsControl(ldapQueryRequest.getPageSize(), pagedResultsCookie,
                    true);
            ldapContext.setRequestControls(new Control[]{pagedResultsControl});

            final NamingEnumeration<SearchResult> searchResults = ldapContext.search(
                    finalSearchDN, ldapQueryRequest.getSearchFilter(), searchControl);

            // The size check after each page stops the search as soon as the running total passes
            // the limit, instead of after all pages.
            accumulateResultsToRecords(searchResults, resultAccumulator, ldapContext, ldapQueryRequest);

            // size of accumulated results should not be greater than maxRecordsSize
            checkIfSizeExceedsLimit(resultAccumulator.size(), ldapQueryRequest.getMaxRecordsSize());

            final Control[] responseControls = ldapContext.getResponseControls();
            if (responseControls != null) {
                pagedResultsCookie = getPagedResultsCookieFromResponse(responseControls);
            }


        } while (pagedResultsCookie != null);
        return resultAccumulator;
    }

    /**
     * Gets the Cookie from response
     *
     * @param responseControls - the controls from ldap response
     *
     * @return the paged cookie found from the response
     *
     */
    protected byte[] getPagedResultsCookieFromResponse(Control[] responseControls) {
        byte[] pagedResultsCookie = null;
        for (final Control control : responseControls) {
            if (control instanceof PagedResultsResponseControl) {
                final PagedResultsResponseControl prrc
                        = (PagedResultsResponseControl) control;
                // The JDK control returns null rather than an empty array once the server has no
                // more entries, so a null cookie is the end signal for both paging paths. If
                // several paged response controls are present, the last one wins.
                pagedResultsCookie = prrc.getCookie();
            }
        }
        return pagedResultsCookie;
    }

    /**
     * Accumulates all results in the ldap query to Records
     *
     * @param resultsToAccumulateFrom - results to be accumulated
     * @param resultAccumulator       - accumulator to the Records will be accumulated
     * @param ldapContext             - LdapContext
     * @throws NamingException - All ldap naming related exceptions
     */
    protected void accumulateResultsToRecords(final NamingEnumeration<SearchResult> resultsToAccumulateFrom,
                                              final List<Record> resultAccumulator,
                                              LdapContext ldapContext, LdapQueryRequest ldapQueryRequest)
            throws NamingException {

        while (resultsToAccumulateFrom.hasMoreElements()) {

            final SearchResult oneResultFromSearch = resultsToAccumulateFrom.next();
            final String objectUniqueDnName = oneResultFromSearch.getNameInNamespace();
            final Attributes attributesOfAResult = oneResultFromSearch.getAttributes();

            // Ranged values are loaded before the record is built, so the attribute map below sees
            // the merged values.
            populatePaginatedAttributes(objectUniqueDnName, attributesOfAResult, ldapQueryRequest, ldapContext);

            final LdapRecordMetaData oneRecordMetaData
                    = new LdapRecordMetaData(getObjectClasses(attributesOfAResult), objectUniqueDnName);

            final Map<String, Collection<Object>> oneRecordAttributeMap
                    = convertJndiAttributesToRecordAttributes(attributesOfAResult);

            final Record oneRecord = new LdapRecord(ImmutableMap.copyOf(oneRecordAttributeMap), oneRecordMetaData);

            resultAccumulator.add(oneRecord);
        }
    }

    /**
     * get the list of object classes of one jndi search result
     *
     * @param attributesOfAResult - search result to be found upon
     * @return list of objectclasses of one record
     * @throws NamingException Naming Exception
     */
    @NonNull
    protected List<String> getObjectClasses(@NonNull final Attributes attributesOfAResult)
            throws NamingException {

        final List<String> objectClasses = new ArrayList<>();
        // A result without objectClass gives an empty list. Values are turned into text with
        // String.valueOf.
        final Attribute objectClassAttribute = attributesOfAResult.get("objectClass");

        if (objectClassAttribute != null) {

            final NamingEnumeration<?> objectClassValues = objectClassAttribute.getAll();
            while (objectClassValues.hasMoreElements()) {

                final String objectClass = String.valueOf(objectClassValues.next());
                objectClasses.add(objectClass);
            }
        }

        return objectClasses;
    }

    /**
     * Convert one Jndi result data to one Record data
     *
     * @param attributesOfAResult - search result to be found upon
     * @return - Record's data, i.e. attrName(id), and attrValues
     * @throws NamingException - All ldap naming related exceptions
     */
    protected Map<String, Collection<Object>> convertJndiAttributesToRecordAttributes(final Attributes attributesOfAResult)
            throws NamingException {
        final Map<String, Collection<Object>> oneRecordAttributeMap = new HashMap<>();

        final NamingEnumeration<? extends Attribute> attributesOfARecord = attributesOfAResult.getAll();
        while (attributesOfARecord.hasMore()) {
            // Each attribute is expected to be a BasicAttribute, and any other implementation
            // fails with ClassCastException. Keys are the IDs as returned, so a ranged ID such as
            // "member;range=0-1499" stays a separate key from "member".
            final BasicAttribute attribute = (BasicAttribute) attributesOfARecord.next();
            final String attributeName = attribute.getID();
            final Collection<Object> attributeValuesOfAnAttribute = new ArrayList<>();

            final NamingEnumeration<?> attributeValues = attribute.getAll();

            while (attributeValues.hasMore()) {
                final Object oneAttributeValue = attributeValues.next();
                attributeValuesOfAnAttribute.add(oneAttributeValue);
            }

            oneRecordAttributeMap.put(attributeName, attributeValuesOfAnAttribute);
        }

        return oneRecordAttributeMap;
    }


    protected void populatePaginatedAttributes(final String objectUniqueName,
                                               final Attributes attributesOfAResultToFill,
                                               final LdapQueryRequest ldapQueryRequest,
                                               final LdapContext ldapContext)
            throws NamingException {

        int maxAttributePageSize = getMaximumAttributePageSize(attributesOfAResultToFill);

        // populate paginated attributes of this object
        for (Map.Entry<String, Boolean> attrPageOption : ldapQueryRequest.getRequiredAttributesWithPaginationOption().entrySet()) {
            boolean hasRangedValues;
            // Only options set to TRUE are examined, and a null option counts as false. Of those,
            // only attributes the server actually returned in ranged form are reloaded, all using
            // the one page size read from this result's own IDs.
            if (Boolean.TRUE.equals(attrPageOption.getValue())) {
                hasRangedValues = false;

                // Check to see if we have ranged values for this attribute or not
                NamingEnumeration<String> attributeIDsOfARecord = attributesOfAResultToFill.getIDs();
                while (attributeIDsOfARecord.hasMore()) {
                    final String attributeID = attributeIDsOfARecord.next();

                    // This is a substring test, so any ID containing the option name followed by
                    // ";range=" counts, for example "member;range=0-1499" for the option "member".
                    if (attributeID.contains(attrPageOption.getKey() + RANGE)) {
                        hasRangedValues = true;
                        break;
                    }
                }

                if (hasRangedValues) {
                    logger.info("Loading ranged attribute {} for {}",
                            attrPageOption.getKey(), objectUniqueName);
                    populateAllValuesForPaginatedAttributeWithNewRangeRetrievalLogic(objectUniqueName,
                            attrPageOption.getKey(), maxAttributePageSize, ldapContext,
                            attributesOfAResultToFill, ldapQueryRequest);
                }
            }
        }
    }

    /**
     * Extract the query size from supported attributes of Microsoft Active Directory
     * @param attributesOfARecord attributes of one search result
     * @return Maximum number of Active Directory attributes that can be loaded into memory
     */
    public int getMaximumAttributePageSize(@NonNull final Attributes attributesOfARecord) {
        // Default used when no ranged ID reveals the server's limit. For example, an ID
        // "member;range=0-1499" yields 1499, while "member;range=0-*" means every value came back,
        // so the current size is kept. With several ranged IDs the last one read wins, and a bound
        // of 0 falls back to 1499.
        int maximumAttributePageSize = DirectoryQueryConstants.DEFAULT_DIRECTORY_MAX_ATTRIBUTE_PAGE_SIZE;

        Enumeration<String> attributesKeys = attributesOfARecord.getIDs();

        //Do not move forward if there are no attribute IDs
        if(attributesKeys == null){
            return maximumAttributePageSize;
        }
        while (attributesKeys.hasMoreElements()) {
            String attributeKey = attributesKeys.nextElement();
            if (StringUtils.contains(attributeKey, RANGE_QUERY)) {
                // Index 1 is the text after ";range=0-", that is, the upper bound or "*".
                String[] maxRangeConfigured = attributeKey.split(RANGE_QUERY);
                if (!"*".equals(maxRangeConfigured[1])) {
                    int newAttrSize = Integer.parseInt(maxRangeConfigured[1]);
                    logger.debug("newAttrSize {}", newAttrSize);
                    //If AD fetch size is configured as 0, default to 1499
                    maximumAttributePageSize = (newAttrSize == 0) ? DirectoryQueryConstants.DEFAULT_DIRECTORY_MAX_ATTRIBUTE_PAGE_SIZE : newAttrSize;
                }
            }
        }
        return maximumAttributePageSize;
    }

    /**
     * Loads all values of a ranged attribute range by range and adds them to the given attributes
     */
    protected void populateAllValuesForPaginatedAttributeWithNewRangeRetrievalLogic(@NonNull final String objectName,
                                                                                    @NonNull final String attributeName,
                                                                                    final int pageSize,
                                                                                    @NonNull final LdapContext ldapContext,
                                                                                    final Attributes attributes,
                                                                                    final LdapQueryRequest ldapQueryRequest)
            throws NamingException {

        boolean continueProcessing = true;
        logger.debug("object name is {} attributeName is {}", objectName, attributeName);
        Control[] pagedResultsControls = ldapContext.getRequestControls();
        // The context still carries the paged results control of the enclosing search. It is
        // cleared so the per-object getAttributes calls do not send it. The saved controls are
        // restored at the end so the outer search can fetch its next page on the same context.
        ldapContext.setRequestControls(null);

        int lowRange = 0;
        int highRange = pageSize;

        while (continueProcessing) {

            // Worked example with pageSize 1499: the first pass asks the server for
            // "member;range=0-*" and looks for an attribute named "member;range=0-1499". The next
            // pass uses 1500 and 2999. When the server returns its final chunk, the ID ends in
            // "-*" instead, so the specific lookup misses and the fallback below ends the loop.
            final String attributePageWithSpecificRange = attributeName + RANGE + lowRange + "-" + highRange;
            final String attributePageWithLowRangeOnly = attributeName + RANGE + lowRange + "-*";

            // Request all values starting at the current low range
            final String[] range = new String[1];
            range[0] = attributePageWithLowRangeOnly;
            Attributes allAttributes = ldapContext
                    .getAttributes(escapedSearchDNSpecialChars(ldapQueryRequest.getDirectoryConfiguration(), objectName), range);
            // A null result ends loading and keeps whatever was already merged.
            if (null == allAttributes) {
                break;
            }
            Attribute groupMembers = allAttributes.get(attributePageWithSpecificRange);

            // If nothing is obtained in the attribute query. Try the last range query.
            if (null == groupMembers) {
                logger.debug("Nothing is obtained in the attribute query. Try the last range query {}", attributePageWithLowRangeOnly);

                //This is for the last range that we need to retrieve.
                range[0] = attributePageWithLowRangeOnly;
                groupMembers = allAttributes.get(attributePageWithLowRangeOnly);
                continueProcessing = false;
            }

            // Neither the specific range nor the open-ended one came back, so there is nothing
            // left to merge.
            if (null == groupMembers) {
                logger.debug("Last range is empty. Nothing more to process.");
                break;
            }

            for (int i = 0; i < groupMembers.size(); i++) {
                // Values are merged into the attribute stored under the bare attribute name, which
                // must already exist in attributes. A value already present is skipped, so
                // overlapping ranges never add it twice.
                if (!attributes.get(attributeName).contains(groupMembers.get(i))) {
                    attributes.get(attributeName).add(groupMembers.get(i));
                }
            }

            // Both bounds step by pageSize + 1 because ranges are inclusive: 0-1499 holds 1500
            // values, so the next range starts at 1500.
            lowRange += pageSize + 1;
            highRange += pageSize + 1;
        }
        ldapContext.setRequestControls(pagedResultsControls);
    }


    protected void checkIfSizeExceedsLimit(int currentSize, int maxSize) throws SizeExceedsException {
        // The test is strictly greater: with a maximum of 1000, exactly 1000 records pass and 1001
        // throws.
        if (currentSize > maxSize) {
            throw new SizeExceedsException(currentSize, maxSize);
        }
    }

    /**
     * This method processes the exception raised by the ldap query and throws custom exception
     * caught by the caller of the query
     *
     * @param exceptionFromLdap exception raised when ldap query is performed
     * @throws AuthenticationException        Used to indicate errors bind to ldap
     * @throws DirectoryConnectionException   Communication related exceptions
     *                                        Security related exceptions
     */
    protected void handleDirectoryException(@NonNull final Exception exceptionFromLdap)
            throws AuthenticationException, DirectoryConnectionException {

        final Throwable cleansedException = ExceptionUtils.cleanseTop(exceptionFromLdap);

        // The exception is always logged first. The checks below then run in order and the first
        // match wins. An exception matching none returns normally, so the caller's next handler
        // sees it. Authentication failures are left to the subclass's parseError.
        DirectoryExceptionLoggingUtils.logDirectoryException(cleansedException,
                "Could not connect to the Directory",
                String.format("Exception occurred when execute search objects in AD due to size limit restriction: %s",
                        cleansedException.getMessage()));

        //Handle if the query has authentication exception
        if (ExceptionUtil.isCausedByExceptionPresent(exceptionFromLdap, javax.naming.AuthenticationException.class)) {
            parseError(exceptionFromLdap);
        } else if (ExceptionUtil.isCausedByExceptionPresent(exceptionFromLdap, AuthenticationNotSupportedException.class)) {
            throw new DirectoryConnectionException("Authentication not supported when connecting to directory.", exceptionFromLdap);
        } else if (ExceptionUtil.isCausedByExceptionsPresent(exceptionFromLdap, CommunicationException.class)) {
            // The message is mapped from the cause, not from the wrapping exception.
            throw new DirectoryConnectionException(
                    LdapUtils.mapLdapCommunicationException(exceptionFromLdap.getCause()).getMessage(),
                    exceptionFromLdap.getCause());
        } else if (ExceptionUtil.isCausedByExceptionsPresent(exceptionFromLdap, NamingException.class, IOException.class)) {
            //Handle other exceptions raised when LDAP query is performed by lowlevel naming service.
            throw new DirectoryConnectionException("Could not connect to the Domain Controllers.", exceptionFromLdap);
        }
    }

    /**
     * Parse the error string if the directory exception is authentication exception
     *
     * @param exceptionFromLdap the exception when trying to connect to LDAP
     * @throws AuthenticationException custom exception
     */
    protected abstract void parseError(@Nonnull Exception exceptionFromLdap) throws AuthenticationException;

    /**
     * Checks the query exceptions and throws custom exception that is handled by the caller of query
     *
     * @param exceptionFromLdap the generic exception from Ldap
     * @throws SizeExceedsException Error contains the current size and max size of fetched records
     */
    protected void handleQueryException(@NonNull final Exception exceptionFromLdap)
            throws SizeExceedsException {
        if (ExceptionUtil.isCausedByExceptionPresent(exceptionFromLdap, SizeExceedsException.class)) {
            // This rethrows the instance found in the cause chain, so its current and maximum
            // sizes reach the caller unchanged.
            SizeExceedsException t = ExceptionUtil.findCause(exceptionFromLdap, SizeExceedsException.class);
            if(Objects.nonNull(t)) {
                throw t;
            }
        }
    }

    /**
     * Handles unexpected data. This typically remaining unchecked and client code is bound to handle
     *
     * @param exceptionFromLdap exception from Ldap
     * @throws UnexpectedDataException always, wrapping the given exception
     */
    protected void handleUnexpectedException(@NonNull final Exception exceptionFromLdap)
            throws UnexpectedDataException {
        throw new UnexpectedDataException(exceptionFromLdap);
    }


    /**
     * Must not return null. An AuthenticationException thrown from here is what the search loops
     * retry.
     */
    protected abstract @NonNull WrappedLdapContext getLdapContext(DirectoryConfiguration configuration)
            throws DirectoryConnectionException, AuthenticationException, UnexpectedDataException;

    protected void printConnectionParameters(HashMap<String, String> env) {
        logger.info("Environment values to connect to directory");
        logger.info("******************************************");
        // Only the credentials entry is hidden, matched case-insensitively. Every other entry,
        // including the principal, is logged at info.
        env.entrySet().stream()
                .filter(entry -> !entry.getKey()
                        .equalsIgnoreCase(LdapContext.SECURITY_CREDENTIALS))
                .forEach(entry -> logger.info("{} - {}", entry.getKey(), entry.getValue()));
        logger.info("******************************************");
    }

    protected abstract int getNumberOfAttempts();

    public class WrappedLdapContext {
        private final LdapContext ldapContext;
        private boolean isSecure;
        private final String hostPort;

        public WrappedLdapContext(HashMap<String, String> env) throws NamingException {
            JndiQueryManager.this.printConnectionParameters(env);

            // Only a SECURITY_PROTOCOL of "TLS", in any case, marks the connection secure for
            // logging. Any other value counts as not secure.
            this.isSecure = "TLS"
                    .equalsIgnoreCase(env.get(Context.SECURITY_PROTOCOL));
            this.hostPort = env.get(Context.PROVIDER_URL);
            try {
                // InitialLdapContext takes a Hashtable, which rejects null keys and values, so env
                // must contain no nulls.
                final Hashtable<String, String> envValue = new Hashtable<>(env);
                this.ldapContext = new InitialLdapContext(envValue, null);
            } catch (NamingException e) {
                // The failed connection is logged and the exception rethrown, so no
                // WrappedLdapContext exists when construction fails.
                TlsConnectionLogHelper.logTlsConnection(TlsConnectionLogHelper.ActionType.TLS_CONNECTION_FAILED,
                        isSecure, hostPort,
                        JndiQueryManager.class.getName());
                throw e;
            }
            TlsConnectionLogHelper.logTlsConnection(TlsConnectionLogHelper.ActionType.TLS_CONNECTION_ESTABLISHED,
                    isSecure, hostPort,
                    JndiQueryManager.class.getName());
        }

        public void close() {
            if (null != this.ldapContext) {
                try {
                    this.ldapContext.close();
                    TlsConnectionLogHelper.logTlsConnection(TlsConnectionLogHelper.ActionType.TLS_CONNECTION_DROPPED,
                            isSecure, hostPort,
                            JndiQueryManager.class.getName());
                } catch (NamingException e) {
                    // A failing close is logged, not thrown, so closing in a finally block never
                    // masks an earlier exception.
                    logger.error("Error while closing Jndi connection", e);
                }
            }
        }

        public void logConnectionEstablished() {
            TlsConnectionLogHelper.logTlsConnection(TlsConnectionLogHelper.ActionType.TLS_CONNECTION_ESTABLISHED,
                    this.isSecure, this.hostPort,
                    JndiQueryManager.class.getName());
        }

        public LdapContext getLdapContext() {
            return ldapContext;
        }

        /**
         * This only changes how later connection log lines report security.
         */
        public void setSecure(final boolean secure) {
            this.isSecure = secure;
        }

    }
}
