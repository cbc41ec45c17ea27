/*
 * Spring Data JPA repository for encrypted OAuth2 client secrets; its finder returns the single
 * row for a tenant and client id, or null when there is none.
 */
package com.vmware.vidm.accesscontrol.db.repository;

import com.vmware.vidm.accesscontrol.db.entity.OAuth2EncryptedClientSecretDb;

import org.springframework.data.jpa.repository.JpaRepository;
import org.springframework.stereotype.Repository;

@Repository
public interface OAuth2EncryptedClientSecretRepository extends JpaRepository<OAuth2EncryptedClientSecretDb, Integer> {

    OAuth2EncryptedClientSecretDb findByTenantIdAndClientId(String tenantId, String clientId);

}
