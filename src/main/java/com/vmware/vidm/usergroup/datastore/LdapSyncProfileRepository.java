/*
 * Spring Data repository for LdapSyncProfileDb with derived lookup and delete by idSyncProfile.
 */
package com.vmware.vidm.usergroup.datastore;

import com.vmware.vidm.usergroup.datastore.entity.LdapSyncProfileDb;

import org.springframework.data.jpa.repository.JpaRepository;
import org.springframework.data.jpa.repository.Modifying;
import org.springframework.stereotype.Repository;
import org.springframework.transaction.annotation.Transactional;

@Repository
public interface LdapSyncProfileRepository extends JpaRepository<LdapSyncProfileDb, Long> {

    /**
     * Derived query; the non-Optional return gives null when no row matches.
     */
    LdapSyncProfileDb getByIdSyncProfile(Long idSyncProfile);

    /**
     * Transactional so the derived delete can run without a caller transaction.
     */
    @Modifying
    @Transactional
    void deleteByIdSyncProfile(Long idSyncProfile);

}
