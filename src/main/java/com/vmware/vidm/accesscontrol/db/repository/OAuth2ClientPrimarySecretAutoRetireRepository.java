package com.vmware.vidm.accesscontrol.db.repository;

import com.vmware.vidm.accesscontrol.db.entity.OAuth2ClientPrimarySecretAutoRetireDB;
import com.vmware.vidm.accesscontrol.model.OAuth2ClientPrimarySecretAutoRetire;

import java.time.LocalDateTime;
import java.util.List;

import org.springframework.data.jpa.repository.JpaRepository;
import org.springframework.data.jpa.repository.Modifying;
import org.springframework.stereotype.Repository;
import org.springframework.transaction.annotation.Transactional;

@Repository
public interface OAuth2ClientPrimarySecretAutoRetireRepository extends JpaRepository<OAuth2ClientPrimarySecretAutoRetireDB, Integer> {

    /**
     * Finds an OAuth2ClientPrimarySecretAutoRetire by tenantId and clientId.
     *
     * @param tenantId    The tenant id
     * @param client    The client Id
     * @return An OAuth2ClientPrimarySecretAutoRetire instance
     */
    OAuth2ClientPrimarySecretAutoRetireDB findByTenantIdAndClientId(final String tenantId, final String client);

    /**
     * Finds all the OAuth2ClientPrimarySecretAutoRetire by the primarySecretAutoRetiresAt Date (represents the date at which the secret is revoked)
     *
     * @param primarySecretAutoRetiresAt the upper bound (exclusive) for the retire date
     * @return List<OAuth2ClientPrimarySecretAutoRetire>
     */
    List<OAuth2ClientPrimarySecretAutoRetire> findByPrimarySecretAutoRetiresAtLessThan(LocalDateTime primarySecretAutoRetiresAt);

    /**
     * Delete OAuth2ClientPrimarySecretAutoRetire by tenantId and clientId.
     *
     * @param tenantId                The tenantId for the secret
     * @param clientId                The clientId for the secret
     */
    @Modifying
    @Transactional
    void deleteByTenantIdAndClientId(final String tenantId, final String clientId);
}
