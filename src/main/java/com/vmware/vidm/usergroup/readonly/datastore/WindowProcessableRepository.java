/*
 * Provides a shared keyset-paging query that any repository can extend. Each repository pages its
 * entities by last-modified time within a tenant. Because of @NoRepositoryBean, Spring creates no
 * bean for this interface on its own. #{#entityName} resolves to the concrete repository's entity.
 */
package com.vmware.vidm.usergroup.readonly.datastore;

import java.time.LocalDateTime;
import java.util.List;

import org.springframework.data.domain.Pageable;
import org.springframework.data.jpa.repository.Query;
import org.springframework.data.repository.NoRepositoryBean;
import org.springframework.data.repository.query.Param;

@NoRepositoryBean
public interface WindowProcessableRepository<T> {

	/**
	 * Rows at exactly start are kept only past beginRowId, and the date-then-id order keeps the
	 * cursor stable. For example, with start 10:00 and beginRowId 42, (10:00, 40) is skipped,
	 * while (10:00, 43) and (10:05, 7) are returned.
	 */
	String QUERY_FIND_BETWEEN_TIME_WINDOW = 
			"select t from #{#entityName} t where t.tenantId = :tenantId and (t.lastModifiedDate between :start and :end) and (t.lastModifiedDate > :start or t.internalId > :beginRowId) order "
			+ "by t.lastModifiedDate ASC, t.internalId ASC";
	String PARAM_TENANT_ID = "tenantId";
	String PARAM_START_TIME = "start";
	String PARAM_END_TIME = "end";
	String PARAM_BEGIN_ROW_ID = "beginRowId";
	
	@Query(QUERY_FIND_BETWEEN_TIME_WINDOW)
	List<T> findLastModifiedBetweenBeginningWithRowId(
			@Param(PARAM_TENANT_ID) String tenantId, 
			@Param(PARAM_START_TIME) LocalDateTime start, 
			@Param(PARAM_END_TIME) LocalDateTime end,
			@Param(value = PARAM_BEGIN_ROW_ID) Long beginRowId, 
			Pageable pageable);

}
