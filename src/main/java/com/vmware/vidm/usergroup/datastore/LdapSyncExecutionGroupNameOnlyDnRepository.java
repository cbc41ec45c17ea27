package com.vmware.vidm.usergroup.datastore;

import com.vmware.vidm.usergroup.datastore.entity.LdapSyncExecutionGroupNameOnlyDnDb;

import org.springframework.data.jpa.repository.JpaRepository;
import org.springframework.stereotype.Repository;

/**
 * JPA repository for LDAP sync execution group that only have dn
 */
@Repository
public interface LdapSyncExecutionGroupNameOnlyDnRepository extends JpaRepository<LdapSyncExecutionGroupNameOnlyDnDb, Integer> {
}
