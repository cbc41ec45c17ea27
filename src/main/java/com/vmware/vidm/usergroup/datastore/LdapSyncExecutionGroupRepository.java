package com.vmware.vidm.usergroup.datastore;

import com.vmware.vidm.usergroup.datastore.entity.LdapSyncExecutionGroupDb;

import org.springframework.data.jpa.repository.JpaRepository;
import org.springframework.stereotype.Repository;

/**
 * JPA repository for LDAP sync execution group
 */
@Repository
public interface LdapSyncExecutionGroupRepository extends JpaRepository<LdapSyncExecutionGroupDb, Integer> {
}
