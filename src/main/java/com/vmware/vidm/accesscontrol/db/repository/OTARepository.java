/*
 * Spring Data repository for OTADb rows, with a lookup by hashed value and a list of rows whose
 * expiration precedes a given time, typed as OTA.
 */
package com.vmware.vidm.accesscontrol.db.repository;

import com.vmware.vidm.accesscontrol.db.entity.OTADb;
import com.vmware.vidm.accesscontrol.model.OTA;

import java.time.LocalDateTime;
import java.util.List;

import org.springframework.data.jpa.repository.JpaRepository;
import org.springframework.stereotype.Repository;

@Repository
public interface OTARepository extends JpaRepository<OTADb, Long> {
    OTADb findByHashedOta(String hashedOta);

    List<OTA> findAllByExpirationBefore(LocalDateTime dateTime);
}
