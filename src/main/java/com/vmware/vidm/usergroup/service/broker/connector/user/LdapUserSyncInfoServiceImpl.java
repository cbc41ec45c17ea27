package com.vmware.vidm.usergroup.service.broker.connector.user;

import com.vmware.vidm.usergroup.model.broker.connector.LdapDirectorySyncProfile;
import com.vmware.vidm.usergroup.model.broker.connector.user.IdentityUserInfo;
import com.vmware.vidm.usergroup.model.broker.connector.user.LdapUserSyncInfoResult;
import com.vmware.vidm.usergroup.model.exceptions.broker.connector.LdapDirectoryConfigNotFoundException;
import com.vmware.vidm.usergroup.model.exceptions.broker.connector.LdapDirectorySyncProfileNotFoundException;
import com.vmware.vidm.usergroup.service.broker.connector.LdapDirectoryConfigService;
import com.vmware.vidm.usergroup.service.broker.connector.LdapDirectorySyncProfileService;
import com.vmware.vidm.usergroup.transformers.LdapUserTransformer;
import com.vmware.vidm.usergroup.util.JsonParser;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.UUID;
import java.util.concurrent.CompletableFuture;
import java.util.function.Function;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.stereotype.Service;
import org.springframework.util.CollectionUtils;

@Service
public class LdapUserSyncInfoServiceImpl implements LdapUserSyncInfoService {

    private static final Logger log = LoggerFactory.getLogger(LdapUserSyncInfoServiceImpl.class);

    private final LdapDirectorySyncProfileService ldapDirectorySyncProfileService;
    private final LdapDirectoryConfigService ldapDirectoryConfigService;
    private final LdapUserTransformer ldapUserTransformer;

    public LdapUserSyncInfoServiceImpl(LdapDirectorySyncProfileService ldapDirectorySyncProfileService,
                                       LdapDirectoryConfigService ldapDirectoryConfigService, final LdapUserTransformer ldapUserTransformer) {
        this.ldapDirectorySyncProfileService = ldapDirectorySyncProfileService;
        this.ldapDirectoryConfigService = ldapDirectoryConfigService;
        this.ldapUserTransformer = ldapUserTransformer;
    }

    /**
     * Entry point for updating user information in database.
     * <p>
     * It kicks off the following:
     * 1- fetch LdapDirectoryConfig by UUID.
     * 1.1 - If found, fetch LdapDirectorySyncProfile by directory UUID
     * 1.2 - If the sync profile is found, updates it with the user sync info and returns a LdapUserSyncInfoResult
     */
    @Override
    public CompletableFuture<LdapUserSyncInfoResult> updateLdapUserSyncInfo(final LdapUserSyncInfoResult userSyncInfo, final UUID directoryConfigId, String tenantId) {
        log.info("Updating users with directoryConfigurationId {} and tenantId {}", directoryConfigId, tenantId);
        // The lookup that depends on an earlier result returns a nested future, so
        // thenCompose(Function.identity()) flattens it before the next step. A missing directory
        // config or a missing sync profile fails the returned future. Both exceptions carry
        // directoryConfigId, not the profile's own id.
        return ldapDirectoryConfigService.get(tenantId, directoryConfigId).thenApply(fetchedDirectoryConfigOptional ->
                fetchedDirectoryConfigOptional.orElseThrow(() -> LdapDirectoryConfigNotFoundException.withId(String.valueOf(directoryConfigId)))
        ).thenApply(fetchedDirectoryConfig ->
                ldapDirectorySyncProfileService.getByDirectoryUuid(tenantId, fetchedDirectoryConfig.getUuid())
        ).thenCompose(Function.identity()).
                thenApply(fetchedLdapDirectorySyncProfileOptional ->
                        fetchedLdapDirectorySyncProfileOptional.orElseThrow(() ->
                                LdapDirectorySyncProfileNotFoundException.withId(String.valueOf(directoryConfigId)))
                ).
                thenCompose(fetchedLdapDirectorySyncProfile ->
                        updateDirectorySyncProfileWithUserSyncInfo(fetchedLdapDirectorySyncProfile, userSyncInfo)
                ).
                thenApply(ldapUserTransformer::transformToLdapUserSyncInfoResult);
    }

    /**
     * Entry point for fetching user information from database.
     * <p>
     * It kicks off the following:
     * 1- fetch LdapDirectoryConfig by UUID.
     * 1.1 - If found, fetch LdapDirectorySyncProfile by directory UUID
     * 1.2 - returns a LdapUserSyncInfoResult if the sync profile is found
     */
    @Override
    public CompletableFuture<LdapUserSyncInfoResult> getLdapUserSyncInfo(final UUID directoryConfigId, String tenantId) {
        log.info("Fetching users with directoryConfigurationId {} and tenantId {}", directoryConfigId, tenantId);
        // This is the same lookup chain as the update path but read-only: the profile is passed to
        // the transformer without being changed or saved.
        return ldapDirectoryConfigService.get(tenantId, directoryConfigId).thenApply(fetchedDirectoryConfigOptional ->
                fetchedDirectoryConfigOptional.orElseThrow(() -> LdapDirectoryConfigNotFoundException.withId(String.valueOf(directoryConfigId)))
        ).thenApply(fetchedDirectoryConfig ->
                ldapDirectorySyncProfileService.getByDirectoryUuid(tenantId, fetchedDirectoryConfig.getUuid())
        ).thenCompose(Function.identity()).
                thenApply(fetchedLdapDirectorySyncProfileOptional ->
                        fetchedLdapDirectorySyncProfileOptional.orElseThrow(() ->
                                LdapDirectorySyncProfileNotFoundException.withId(String.valueOf(directoryConfigId)))
                ).
                thenApply(ldapUserTransformer::transformToLdapUserSyncInfoResult);
    }

    /**
     * Updates the existing LdapDirectorySyncProfile with user sync information. It makes sure if the identity
     * user info map is empty, it updates the directory sync profile with empty data
     */
    private CompletableFuture<LdapDirectorySyncProfile> updateDirectorySyncProfileWithUserSyncInfo(final LdapDirectorySyncProfile ldapDirectorySyncProfile, final LdapUserSyncInfoResult userSyncInfo) {
        final Map<String, IdentityUserInfo> identityUserInfo = userSyncInfo.getIdentityUserInfo();
        // A null or empty map clears both fields to empty strings rather than writing JSON such as
        // "[]" or "{}", so readers must treat "" as no data.
        if (CollectionUtils.isEmpty(identityUserInfo)) {
            updateLdapDirectorySyncProfile(ldapDirectorySyncProfile, "", "");
        } else {
            // The map keys are the user DNs. Their list order follows the map's iteration order.
            List<String> userDNs = getUserBaseDNs(identityUserInfo);
            updateLdapDirectorySyncProfile(ldapDirectorySyncProfile,  JsonParser.writeObjectAsJsonString(userDNs), JsonParser.writeObjectAsJsonString(identityUserInfo));
        }
        // The profile object has already been changed in memory. If this update fails, the
        // caller's instance still holds the new values.
        return ldapDirectorySyncProfileService.update(ldapDirectorySyncProfile);
    }

    private void updateLdapDirectorySyncProfile(
            final LdapDirectorySyncProfile ldapDirectorySyncProfile,
            final String userDns,
            final String identityUserInfo
    ) {
        // The argument order is (userDns, identityUserInfo) but mapped users are set first.
        // Swapping the two String arguments at a call site would not be caught by the compiler.
        ldapDirectorySyncProfile.setMappedUsers(identityUserInfo);
        ldapDirectorySyncProfile.setUserDns(userDns);
    }

    /**
     * converts a map of {@link String} to {@link IdentityUserInfo} to a list of string objects
     *
     * @return list of user base dns
     */
    private List<String> getUserBaseDNs(final Map<String, IdentityUserInfo> identityUserInfo) {
        // The keys are copied into a new list, so later changes to the map do not affect the list
        // that was serialised.
        return new ArrayList<>(identityUserInfo.keySet());
    }
}
