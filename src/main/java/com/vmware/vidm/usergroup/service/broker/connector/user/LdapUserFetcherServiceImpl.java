/*
 * Searches an LDAP or Active Directory server for users under one or more search DNs and returns
 * them keyed by DN, with attributes mapped to the tenant's attribute names. getUsers validates the
 * query, then resolves the directory config asynchronously. For each DN it builds a datastore
 * configuration that fits the directory type, runs a filtered search through one of two
 * LdapUserService beans, and transforms the hits. Attribute mappings are loaded for each DN by
 * blocking on the mapping service. Datastore exceptions are translated into threshold or retrieval
 * exceptions.
 */
package com.vmware.vidm.usergroup.service.broker.connector.user;

import com.google.common.base.Strings;
import com.vmware.vidm.common.exception.util.ExceptionUtils;
import com.vmware.vidm.dirsynclib.datastore.configuration.DirectoryConfiguration;
import com.vmware.vidm.dirsynclib.datastore.configuration.impl.OpenLdapDirectoryConfiguration;
import com.vmware.vidm.dirsynclib.datastore.exceptions.AuthenticationException;
import com.vmware.vidm.dirsynclib.datastore.exceptions.DirectoryConnectionException;
import com.vmware.vidm.dirsynclib.datastore.exceptions.QueryException;
import com.vmware.vidm.dirsynclib.datastore.exceptions.SizeExceedsException;
import com.vmware.vidm.dirsynclib.datastore.model.ldap.LdapUser;
import com.vmware.vidm.dirsynclib.datastore.service.ldap.LdapUserService;
import com.vmware.vidm.dirsynclib.datastore.utils.LdapSearchFilterUtils;
import com.vmware.vidm.dirsynclib.utils.Utils;
import com.vmware.vidm.usergroup.model.broker.connector.LdapDirectoryConfig;
import com.vmware.vidm.usergroup.model.broker.connector.LdapDirectoryConfigType;
import com.vmware.vidm.usergroup.model.broker.connector.user.IdentityUserInfo;
import com.vmware.vidm.usergroup.model.broker.connector.user.LdapUserData;
import com.vmware.vidm.usergroup.model.broker.connector.user.LdapUserQuery;
import com.vmware.vidm.usergroup.model.broker.connector.user.LdapUsersResult;
import com.vmware.vidm.usergroup.model.broker.connector.user.ScimUserSchema;
import com.vmware.vidm.usergroup.model.exceptions.broker.connector.LdapDirectoryConfigNotFoundException;
import com.vmware.vidm.usergroup.model.exceptions.broker.connector.user.LdapUserRequiredRequestParamException;
import com.vmware.vidm.usergroup.model.exceptions.broker.connector.user.LdapUserRetrievalException;
import com.vmware.vidm.usergroup.model.exceptions.broker.connector.user.LdapUserThresholdLimitException;
import com.vmware.vidm.usergroup.service.AttributeMappingService;
import com.vmware.vidm.usergroup.service.broker.connector.LdapDirectoryConfigService;
import com.vmware.vidm.usergroup.transformers.DirectoryConfigurationDataStoreTransformer;
import com.vmware.vidm.usergroup.transformers.LdapUserTransformer;
import com.vmware.vidm.usergroup.transformers.OpenLdapDirectoryConfigTransformer;

import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.UUID;
import java.util.concurrent.CompletableFuture;
import java.util.function.Function;
import java.util.stream.Collectors;

import javax.naming.NamingException;

import lombok.extern.slf4j.Slf4j;
import org.springframework.beans.factory.annotation.Qualifier;
import org.springframework.stereotype.Service;
import org.springframework.util.CollectionUtils;
import org.springframework.validation.annotation.Validated;

@Slf4j
@Service
@Validated
public class LdapUserFetcherServiceImpl implements LdapUserFetcherService {

    /**
     * Upper bound for a query's thresholdLimit. It is kept as a String, parsed for the comparison
     * in validateRequestData, and passed unchanged into the exception.
     */
    public static final String THRESHOLD_USER_QUERY_LIMIT = "1000";

    /**
     * Two implementations are selected by qualifier: openLdapUserService serves only OPEN_LDAP
     * configs, and ldapUserService serves every other type.
     */
    private final LdapUserService ldapUserService;
    private final LdapUserService openLdapUserService;
    private final LdapDirectoryConfigService ldapDirectoryConfigService;
    private final DirectoryConfigurationDataStoreTransformer directoryConfigurationDataStoreTransformer;
    private final OpenLdapDirectoryConfigTransformer openLdapDirectoryConfigTransformer;
    private final LdapUserTransformer ldapUserTransformer;
    private final AttributeMappingService attributeMappingService;

    public LdapUserFetcherServiceImpl(@Qualifier(value = "LdapUserServiceImpl")
                                      final LdapUserService ldapUserService,
                                      @Qualifier("OpenLdapUserServiceImpl")
                                      final LdapUserService openLdapUserService,
                                      final LdapDirectoryConfigService ldapDirectoryConfigService,
                                      final DirectoryConfigurationDataStoreTransformer directoryConfigurationDataStoreTransformer,
                                      final OpenLdapDirectoryConfigTransformer openLdapDirectoryConfigTransformer,
                                      final LdapUserTransformer ldapUserTransformer,
                                      final AttributeMappingService attributeMappingService) {
        this.ldapUserService = ldapUserService;
        this.openLdapUserService = openLdapUserService;
        this.ldapDirectoryConfigService = ldapDirectoryConfigService;
        this.directoryConfigurationDataStoreTransformer = directoryConfigurationDataStoreTransformer;
        this.openLdapDirectoryConfigTransformer = openLdapDirectoryConfigTransformer;
        this.ldapUserTransformer = ldapUserTransformer;
        this.attributeMappingService = attributeMappingService;
    }

    @Override
    public CompletableFuture<LdapUsersResult> getUsers(LdapUserQuery ldapUserQuery) {
        // Runs synchronously before any future exists, so invalid input throws straight from
        // getUsers instead of completing the future exceptionally.
        validateRequestData(ldapUserQuery);

        UUID dirConfigId = ldapUserQuery.getDirConfigId();
        log.info("Fetching directory configuration by dirConfigId {} ", dirConfigId);
        return ldapDirectoryConfigService.get(ldapUserQuery.getTenantId(), dirConfigId)
                .thenApply(fetchedDirectoryConfigOptional -> fetchedDirectoryConfigOptional
                        .orElseThrow(() ->
                                LdapDirectoryConfigNotFoundException.withId(String.valueOf(dirConfigId))))
                .thenApply(ldapDirectoryConfig -> mapDnToUser(ldapUserQuery, ldapDirectoryConfig));
    }

    private LdapUsersResult mapDnToUser(LdapUserQuery ldapUserQuery, LdapDirectoryConfig ldapDirectoryConfig ) {
        // Keys are the search DNs exactly as given. Collectors.toMap throws IllegalStateException
        // on a duplicate key, so a repeated DN in the query fails the whole call.
        Map<String, IdentityUserInfo> identityUserInfoMap = ldapUserQuery.getSearchDns().stream()
                .collect(Collectors.toMap(Function.identity(),
                        searchDn -> getUsersByDn(searchDn, ldapUserQuery, ldapDirectoryConfig)));
        return new LdapUsersResult(identityUserInfoMap);
    }

    private IdentityUserInfo getUsersByDn(final String searchDn, final LdapUserQuery ldapUserQuery,
                                          final LdapDirectoryConfig ldapDirectoryConfig) {
        log.info("Find user from Ldap by searchDn {} ", searchDn);

        // The mappings are fetched again for every search DN, each time with a blocking join.
        Map<String, String> attributeMappings = getMappedUserAttributes(ldapUserQuery, ldapDirectoryConfig);

        List<LdapUser> ldapUsers;

        // Dispatch order: OPEN_LDAP builds an OpenLDAP configuration, and
        // ACTIVE_DIRECTORY_DNS_LOOKUP builds an AD configuration using DNS lookup. Any other type,
        // including a null type because equals is called on the constant, falls through to the
        // fixed host and port configuration.
        if (LdapDirectoryConfigType.OPEN_LDAP.equals(ldapDirectoryConfig.getType())) {
            log.info("Find user from OpenLDAP by searchDn {} ", searchDn);
            OpenLdapDirectoryConfiguration directoryConfiguration =
                    openLdapDirectoryConfigTransformer.mapToOpenLdapDirectoryConfiguration(ldapDirectoryConfig, attributeMappings);
            ldapUsers = getLdapUsers(searchDn, ldapUserQuery, directoryConfiguration, attributeMappings);

        } else if (LdapDirectoryConfigType.ACTIVE_DIRECTORY_DNS_LOOKUP.equals(ldapDirectoryConfig.getType())) {
            log.info("Find user from Ldap with DNS lookup by searchDn {} ", searchDn);
            DirectoryConfiguration directoryConfiguration =
                    directoryConfigurationDataStoreTransformer.mapToADConfigurationWithDnsLookup(ldapDirectoryConfig, attributeMappings);
            ldapUsers = getLdapUsers(searchDn, ldapUserQuery, directoryConfiguration, attributeMappings);

        } else {
            log.info("Find user from Ldap by searchDn {} ", searchDn);
            DirectoryConfiguration directoryConfiguration =
                    directoryConfigurationDataStoreTransformer.mapToADConfigurationWithFixedHostPort(ldapDirectoryConfig, attributeMappings);
            ldapUsers = getLdapUsers(searchDn, ldapUserQuery, directoryConfiguration, attributeMappings);
        }

        // numTotal is set from the number of raw LDAP hits, not from the transformed list.
        List<LdapUserData> ldapUserDataList = ldapUserTransformer.buildMappedLdapUsers(ldapUsers, attributeMappings);

        IdentityUserInfo identityUserInfo =  new IdentityUserInfo(ldapUserDataList);
        identityUserInfo.setNumTotal(ldapUsers.size());
        return identityUserInfo;
    }

    private List<LdapUser> getLdapUsers(final String searchDn, final LdapUserQuery ldapUserQuery,
                                        final DirectoryConfiguration directoryConfiguration,
                                        Map<String, String> attributeMappings) {
        String searchedName = ldapUserQuery.getUserName();
        try {
            // Only the OPEN_LDAP branch of getUsersByDn passes an OpenLdapDirectoryConfiguration,
            // so this runtime check routes that branch to openLdapUserService.
            boolean isOpenLdap = directoryConfiguration instanceof OpenLdapDirectoryConfiguration;
            // A null or empty user name means no name condition, and the search returns every
            // object matching the base object-class filter.
            boolean isSearchedNameEmpty = Strings.isNullOrEmpty(searchedName);

            final List<LdapUser> ldapUsers;
            if (isOpenLdap) {
                OpenLdapDirectoryConfiguration openLdapConfig = (OpenLdapDirectoryConfiguration) directoryConfiguration;
                // With no name, OpenLDAP searches on a fixed person object class. With a name, it
                // uses the configured user object filter matched against the single configured
                // search attribute.
                final String baseFilterObject = LdapSearchFilterUtils.buildSearchFilter("(objectClass=person)", "");
                final String customSearchFilter = isSearchedNameEmpty
                        ? baseFilterObject
                        : LdapSearchFilterUtils.buildSearchFilter(
                                openLdapConfig.getUserObjectQueryFilter(), searchedName, openLdapConfig.getUserSearchAttribute());
                ldapUsers = openLdapUserService
                        .getUsers(searchDn, customSearchFilter, directoryConfiguration, ldapUserQuery.getThresholdLimit());
            } else {
                // These are the directory attribute names mapped to the SCIM user-name and
                // given-name URNs. Either may be null when the tenant has no mapping for that URN.
                String userAttr = attributeMappings.get(ScimUserSchema.SCIM_USER_NAME_SCHEMA.getUrn());
                String givenNameAttr = attributeMappings.get(ScimUserSchema.SCIM_GIVEN_NAME_SCHEMA.getUrn());

                // the name is matched against the mapped user name, cn and the mapped given name
                final String baseObject = "(&(objectClass=user)(objectCategory=person))";
                final String baseFilterObject = LdapSearchFilterUtils.buildSearchFilter(baseObject, "");
                final String customSearchFilter = isSearchedNameEmpty
                        ? baseFilterObject
                        : LdapSearchFilterUtils.buildSearchFilter(baseObject, searchedName, userAttr, "cn", givenNameAttr);
                // The caller's thresholdLimit is passed through. Exceeding it surfaces as a
                // SizeExceedsException handled below.
                ldapUsers = ldapUserService
                        .getUsers(searchDn, customSearchFilter, directoryConfiguration, ldapUserQuery.getThresholdLimit());
            }
            return ldapUsers;
        } catch (DirectoryConnectionException | QueryException | AuthenticationException e) {
            // The checks are made on the cleansed cause, in this order: size limit, connection,
            // authentication, then a catch-all. The found-user count, however, is parsed from the
            // original exception's message.
            Throwable cleansedCause = ExceptionUtils.cleanseTop(e);
            if (cleansedCause instanceof SizeExceedsException) {
                int currentFoundUsers = Utils.extractFirstMatchNumberFromMessage(e.getMessage());
                log.error("The number of found users is {} which exceeds the provided threshold {}. searchDn {}, userName {}",
                        currentFoundUsers, ldapUserQuery.getThresholdLimit(), searchDn, searchedName);
                throw LdapUserThresholdLimitException.withThresholdLimitAndFoundUsers(currentFoundUsers,
                        ldapUserQuery.getThresholdLimit());
            } else if (cleansedCause instanceof DirectoryConnectionException) {

                // A connection failure caused by a NamingException is reported as an invalid
                // distinguished name. Any other connection failure gets the generic connection
                // error.
                if (cleansedCause.getCause() instanceof NamingException) {
                    log.error("Directory Connection naming exception occurred while fetching users. : {}",
                            e.getMessage());
                    throw LdapUserRetrievalException.withDirectoryObjectDistinguishedNameInvalid();
                } else {
                    log.error("Directory Connection exception occurred while fetching users. : {}",
                            e.getMessage());
                    throw LdapUserRetrievalException.withDirectoryConnectionException();
                }
            } else if (cleansedCause instanceof AuthenticationException) {
                log.error("Authentication exception occurred while fetching users. : {}", e.getMessage());
                throw LdapUserRetrievalException.withAuthenticationException();
            } else {
                // Covers the remaining cases, such as a QueryException that is not a size
                // overflow, and keeps the cleansed cause's message.
                log.error("Unexpected error occurred while fetching users. : {}", e.getMessage());
                throw new LdapUserRetrievalException(cleansedCause.getMessage());
            }
        }
    }

    /**
     * Builds a map from each mapping's attribute name to its directory attribute name, and a later
     * entry with the same name overwrites an earlier one. join blocks the calling thread, and a
     * failed lookup is rethrown as a CompletionException.
     */
    private Map<String, String> getMappedUserAttributes(LdapUserQuery ldapUserQuery,
                                                        LdapDirectoryConfig ldapDirectoryConfig) {
        Map<String, String> userAttributesMap = new HashMap<>();
        attributeMappingService.getAllByTenantIdAndDirectoryConfigId(ldapUserQuery.getTenantId(),
                ldapDirectoryConfig.getUuid(), true)
                .thenAccept(attributeMappings -> attributeMappings.forEach(mapping -> userAttributesMap.put(
                        mapping.getAttrName(), mapping.getDirectoryName()))).join();
        return userAttributesMap;
    }

    private void validateRequestData(LdapUserQuery ldapUserQuery) {
        // A limit above 1000 is rejected, so 1000 passes and 1001 fails. This check runs first, so
        // a query with both problems reports the threshold.
        if (Integer.parseInt(THRESHOLD_USER_QUERY_LIMIT) < ldapUserQuery.getThresholdLimit()) {
            throw LdapUserThresholdLimitException.withThresholdLimit(THRESHOLD_USER_QUERY_LIMIT);
        }
        // A null or empty searchDns list is rejected, since mapDnToUser would otherwise return an
        // empty result.
        if (CollectionUtils.isEmpty(ldapUserQuery.getSearchDns())){
            throw LdapUserRequiredRequestParamException.getMessageWhenSearchDnMissing();
        }
    }
}
