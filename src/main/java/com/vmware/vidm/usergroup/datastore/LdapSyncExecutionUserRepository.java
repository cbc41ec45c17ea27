/*
 * Spring Data repository giving inherited JPA CRUD and paging operations for
 * LdapSyncExecutionUserDb rows keyed by Integer.
 */
package com.vmware.vidm.usergroup.datastore;

import com.vmware.vidm.usergroup.datastore.entity.LdapSyncExecutionUserDb;

import org.springframework.data.jpa.repository.JpaRepository;
import org.springframework.stereotype.Repository;

@Repository
public interface LdapSyncExecutionUserRepository extends JpaRepository<LdapSyncExecutionUserDb, Integer> {
}
