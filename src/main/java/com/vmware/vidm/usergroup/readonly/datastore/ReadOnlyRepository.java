/*
 * Adds no methods to Spring Data's Repository, so subinterfaces expose only the queries they
 * declare.
 */
package com.vmware.vidm.usergroup.readonly.datastore;

import org.springframework.data.repository.NoRepositoryBean;
import org.springframework.data.repository.Repository;

@NoRepositoryBean
public interface ReadOnlyRepository<T, K> extends Repository<T,K> {
}
