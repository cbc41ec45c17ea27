/*
 * Spring Data repository for overflow tokens: it fetches a token by jti only while it expires
 * after the supplied time, and bulk-deletes tokens that expired before it.
 */
package com.vmware.vidm.accesscontrol.db.repository;

import com.vmware.vidm.accesscontrol.OverflowToken;
import com.vmware.vidm.accesscontrol.db.entity.OverflowTokenDb;

import java.time.LocalDateTime;

import org.springframework.data.jpa.repository.JpaRepository;
import org.springframework.stereotype.Repository;
import org.springframework.transaction.annotation.Transactional;

@Repository
public interface OverflowTokenRepository extends JpaRepository<OverflowTokenDb, Integer> {
    OverflowToken getOverflowTokenDbByJtiAndExpiresAtIsAfter(final String jti, final LocalDateTime currentTimeStamp);

    @Transactional
    void deleteAllByExpiresAtIsBefore(final LocalDateTime currentTimeStamp);
}
