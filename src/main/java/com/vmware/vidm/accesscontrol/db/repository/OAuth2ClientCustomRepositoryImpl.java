/*
 * Saves and updates OAuth2 clients together with their rule-set association rows, and retires a
 * client's primary secret. Each public method is @Transactional, so the client write and its
 * related writes commit or roll back together. The create path saves the client and then inserts
 * one association for each distinct rule-set ID. The update path compares the stored associations
 * with the requested IDs, deletes the ones that were dropped and inserts the ones that were added.
 * The retire path promotes the secondary secret to primary and removes the client's auto-retire
 * record.
 */
package com.vmware.vidm.accesscontrol.db.repository;

import com.vmware.vidm.accesscontrol.db.entity.OAuth2ClientDb;
import com.vmware.vidm.accesscontrol.db.entity.OAuth2EncryptedClientSecretDb;
import com.vmware.vidm.accesscontrol.db.entity.RuleSetAssociationDb;
import com.vmware.vidm.accesscontrol.exceptions.OAuth2ClientNotFoundException;
import com.vmware.vidm.accesscontrol.model.OAuth2Client;
import com.vmware.vidm.accesscontrol.model.RuleSetAssociation;
import com.vmware.vidm.accesscontrol.model.SubjectType;

import jakarta.annotation.Nonnull;

import java.util.Collections;
import java.util.List;
import java.util.UUID;
import java.util.stream.Collectors;

import org.apache.commons.collections.CollectionUtils;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Repository;
import org.springframework.transaction.annotation.Transactional;

@Repository
@Nonnull
public class OAuth2ClientCustomRepositoryImpl implements OAuth2ClientCustomRepository {

    private static final Logger log = LoggerFactory.getLogger(OAuth2ClientCustomRepositoryImpl.class);

    private final OAuth2ClientRepository oAuth2ClientRepository;

    private final RuleSetAssociationRepository ruleSetAssociationRepository;

    private final OAuth2EncryptedClientSecretRepository oAuth2ClientSecretRepository;

    private final OAuth2ClientPrimarySecretAutoRetireRepository oAuth2ClientPrimarySecretAutoRetireRepository;

    @Autowired
    public OAuth2ClientCustomRepositoryImpl(OAuth2ClientRepository oAuth2ClientRepository,
                                            RuleSetAssociationRepository ruleSetAssociationRepository,
                                            OAuth2EncryptedClientSecretRepository oAuth2ClientSecretRepository,
                                            OAuth2ClientPrimarySecretAutoRetireRepository oAuth2ClientPrimarySecretAutoRetireRepository) {
        this.oAuth2ClientRepository = oAuth2ClientRepository;
        this.ruleSetAssociationRepository = ruleSetAssociationRepository;
        this.oAuth2ClientSecretRepository = oAuth2ClientSecretRepository;
        this.oAuth2ClientPrimarySecretAutoRetireRepository = oAuth2ClientPrimarySecretAutoRetireRepository;
    }

    @Override
    @Transactional
    public OAuth2ClientDb saveOAuth2ClientWithRuleSets(OAuth2ClientDb oAuth2Client) {
        OAuth2ClientDb client = oAuth2ClientRepository.save(oAuth2Client);
        log.debug("Successfully created OAuth2Client:{}, tenant:{}", client.getClientId(), client.getTenantId());
        // Associations are built from the saved client, so they take its tenant and uuid. The
        // client's list is then replaced with the IDs that were actually persisted: for example,
        // [A, A, B] becomes [A, B].
        List<UUID> createdRuleSetAssociations = createRuleSetAssociationsForClient(client);
        client.setRuleSetIds(createdRuleSetAssociations);
        return client;
    }

    @Override
    @Transactional
    public OAuth2ClientDb updateOauth2ClientWithRuleSets(OAuth2ClientDb oAuth2Client) {
        OAuth2ClientDb client = oAuth2ClientRepository.save(oAuth2Client);
        log.info("Successfully updated OAuth 2.0 client:{}, tenant:{}", client.getClientId(), client.getTenantId());
        // This step runs even when the input's ruleSetIds is null, and in that case every stored
        // association is deleted. The returned list is only applied when the input list is
        // non-null.
        List<UUID> newRuleSetIds = updateRuleSetsAssociationsForClient(oAuth2Client, client);
        if (oAuth2Client.getRuleSetIds() != null) {
            client.setRuleSetIds(newRuleSetIds);
        }
        return client;
    }


    /**
     * Returns the requested IDs, deduplicated and sorted. Example: stored [A, B], requested [C, B,
     * C] gives a requested set of [B, C], deletes A, inserts C, and returns [B, C].
     */
    private List<UUID> updateRuleSetsAssociationsForClient(OAuth2ClientDb oAuth2Client, OAuth2ClientDb savedClient) {
        //Fetch all already existing rule sets associations for the client
        final List<RuleSetAssociation> existingRuleSetAssociations = getExistingRuleSetAssociations(oAuth2Client);
        final List<UUID> existingRuleSetUUIDs = existingRuleSetAssociations.stream()
                .map(RuleSetAssociation::getRuleSetId)
                .sorted()
                .collect(Collectors.toList());

        final List<UUID> patchingRuleSetIds;
        if (oAuth2Client.getRuleSetIds() != null) {
            patchingRuleSetIds = oAuth2Client.getRuleSetIds().stream()
                    .distinct()
                    .sorted()
                    .collect(Collectors.toList());
        } else {
            // sending "ruleSetIds": null results in list being emptied in client
            patchingRuleSetIds = Collections.emptyList();
        }

        // Both lists are sorted, so order does not matter: a request for [B, A] against stored [A,
        // B] skips all writes.
        if (existingRuleSetUUIDs.equals(patchingRuleSetIds)) {
            return existingRuleSetUUIDs;
        }

        // The cast throws ClassCastException if the repository returns an element that is not a
        // RuleSetAssociationDb.
        existingRuleSetAssociations.stream()
                .filter(ruleSet -> !patchingRuleSetIds.contains(ruleSet.getRuleSetId()))
                .map(RuleSetAssociationDb.class::cast)
                .forEach(ruleSetAssociationDb -> {
                    log.info("Deleting rule set association with ID: {} for client with client ID: {}", ruleSetAssociationDb.getRuleSetId(), oAuth2Client.getClientId());
                    ruleSetAssociationRepository.delete(ruleSetAssociationDb);
                });

        // Additions are checked against the stored IDs before the deletions, which is fine because
        // deletions only remove IDs that are absent from the request.
        List<UUID> newRuleSetsToAdd = patchingRuleSetIds.stream()
                .filter(ruleSetId -> !existingRuleSetUUIDs.contains(ruleSetId))
                .collect(Collectors.toList());

        if (!newRuleSetsToAdd.isEmpty()) {
            // The saved client's list is overwritten with only the additions, so the create helper
            // inserts just those rows. Additions exist only when the input IDs are non-null, so
            // the caller always restores the full list afterwards.
            savedClient.setRuleSetIds(newRuleSetsToAdd);
            createRuleSetAssociationsForClient(savedClient);
        }

        return patchingRuleSetIds;
    }


    @Override
    @Transactional
    public OAuth2ClientDb updateOAuth2ClientRetirePrimarySecretAndDelete(OAuth2Client oAuth2Client) {
        // The stored row is used only to confirm the client exists; the caller's object is what
        // gets saved.
        OAuth2ClientDb clientDb = oAuth2ClientRepository.findByTenantIdAndUuid(oAuth2Client.getTenantId(), oAuth2Client.getUuid());
        // Update only when client is present
        if (clientDb != null) {
            // The argument must be an OAuth2ClientDb or an IllegalArgumentException is thrown. The
            // result of withModifiedDate is cast back to OAuth2ClientDb.
            OAuth2ClientDb oAuth2ClientDb = oAuth2ClientRepository.save((OAuth2ClientDb) asOAuth2ClientDb(oAuth2Client).withModifiedDate());
            log.info("Saved OAuth2ClientDb, clientId : {}, tenantId : {}", oAuth2Client.getClientId(), oAuth2Client.getTenantId());
            OAuth2EncryptedClientSecretDb oAuth2EncryptedClientSecret = oAuth2ClientSecretRepository.findByTenantIdAndClientId(oAuth2Client.getTenantId(), oAuth2Client.getClientId());
            if (oAuth2EncryptedClientSecret != null) {
                // The secondary secret becomes the primary and the secondary is cleared. If there
                // is no secret row, this step is skipped, but the auto-retire record below is
                // still deleted.
                oAuth2EncryptedClientSecret.setSecret(oAuth2EncryptedClientSecret.getSecondarysecret());
                oAuth2EncryptedClientSecret.setSecondarysecret(null);
                oAuth2ClientSecretRepository.save(asOAuth2EncryptedClientSecretDb(oAuth2EncryptedClientSecret.withModifiedDate()));
                log.info("Saved oAuth2EncryptedClientSecret, clientId : {}, tenantId : {}", oAuth2Client.getClientId(), oAuth2Client.getTenantId());
            }
            // Removes the scheduled retirement for this tenant and client, so the retirement is
            // not run again.
            oAuth2ClientPrimarySecretAutoRetireRepository.deleteByTenantIdAndClientId(oAuth2Client.getTenantId(), oAuth2Client.getClientId());
            log.info("Deleted oAuth2ClientPrimarySecretAutoRetire, clientId : {}, tenantId : {}", oAuth2Client.getClientId(), oAuth2Client.getTenantId());
            return oAuth2ClientDb;
        } else {
            log.warn("No client to update, clientId : {}, tenantId : {}", oAuth2Client.getClientId(), oAuth2Client.getTenantId());
            // No writes have been made when this is thrown.
            throw OAuth2ClientNotFoundException.forClientId(oAuth2Client.getClientId());
        }
    }

    /**
     * Narrows an Object to the entity type, or throws IllegalArgumentException naming its class. A
     * null argument raises NullPointerException while building the message.
     */
    private OAuth2ClientDb asOAuth2ClientDb(final Object obj) {
        if (!(obj instanceof OAuth2ClientDb)) {
            throw new IllegalArgumentException("Unsupported entity type : " + obj.getClass());
        }
        return (OAuth2ClientDb) obj;
    }

    private OAuth2EncryptedClientSecretDb asOAuth2EncryptedClientSecretDb(final Object obj) {
        if (!(obj instanceof OAuth2EncryptedClientSecretDb)) {
            throw new IllegalArgumentException("Unsupported entity type : " + obj.getClass());
        }
        return (OAuth2EncryptedClientSecretDb) obj;
    }

    /**
     * A null or empty ID list creates nothing and returns an empty list. Otherwise one row is
     * built for each distinct ID, stamped with the client's tenant and uuid and a creation date.
     */
    private List<UUID> createRuleSetAssociationsForClient(final OAuth2Client client) {
        if (CollectionUtils.isEmpty(client.getRuleSetIds())) {
            log.info("No rule set associations will be created for OAuth2Client:{}, tenant: {}.", client.getClientId(), client.getTenantId());
            return Collections.emptyList();
        }
        final List<RuleSetAssociationDb> ruleSetAssociations = client.getRuleSetIds().stream()
                .distinct()
                .map(ruleSetId -> new RuleSetAssociationDb()
                        .withTenantId(client.getTenantId())
                        .withClient(client.getUuid())
                        .withRuleSetId(ruleSetId)
                        .withCreatedDate())
                .map(RuleSetAssociationDb.class::cast)
                .collect(Collectors.toList());
        // All rows are written in one saveAll call, and the rule-set IDs are read back from the
        // saved rows in the order saveAll returns them.
        final List<UUID> ruleSetAssociationIds = ruleSetAssociationRepository
                .saveAll(ruleSetAssociations)
                .stream()
                .map(RuleSetAssociationDb::getRuleSetId)
                .collect(Collectors.toList());
        log.debug("Successfully created rule set associations with ids: {} for OAuth2Client:{}, tenant: {}.",
                ruleSetAssociationIds, client.getClientId(), client.getTenantId());
        return ruleSetAssociationIds;
    }

    private List<RuleSetAssociation> getExistingRuleSetAssociations(final OAuth2ClientDb oAuth2Client) {
        // Looks up associations whose subject type is client and whose subject UUID is the
        // client's uuid within its tenant. This uses the caller's object, so it depends on that
        // object's uuid being set.
        return ruleSetAssociationRepository.findByTenantIdAndSubjectTypeAndSubjectUUID(oAuth2Client.getTenantId(), SubjectType.client, oAuth2Client.getUuid());
    }
}
