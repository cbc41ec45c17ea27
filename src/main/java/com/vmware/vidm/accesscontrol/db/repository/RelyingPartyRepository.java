package com.vmware.vidm.accesscontrol.db.repository;

import com.vmware.vidm.accesscontrol.db.entity.RelyingPartyDb;

import org.springframework.data.domain.Page;
import org.springframework.data.domain.Pageable;
import org.springframework.data.jpa.repository.JpaRepository;
import org.springframework.stereotype.Repository;

@Repository
public interface RelyingPartyRepository extends JpaRepository<RelyingPartyDb, Integer> {
    /**
     * Paged variant. Sorting comes only from the Pageable.
     */
    public Page<RelyingPartyDb> findAll(final Pageable pageable);
    /**
     * Find a Relying Party by its issuer value.
     *
     * @param issuer issuer of the relying party to find
     */
    RelyingPartyDb getRelyingPartyByIssuer(final String issuer);
}
