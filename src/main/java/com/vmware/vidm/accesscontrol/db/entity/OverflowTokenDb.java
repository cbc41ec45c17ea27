/*
 * Maps one ACS_OverflowToken row: a token identifier (jti), the expanded token text and the time
 * it expires, plus the state inherited from VersionedEntity. Because @Id sits on getId, JPA reads
 * and writes the state through the getter and setter pairs. The surrogate key is drawn from the
 * ACS_OverflowToken_id_seq sequence.
 */
package com.vmware.vidm.accesscontrol.db.entity;

import com.vmware.vidm.accesscontrol.OverflowToken;
import com.vmware.vidm.audit.annotations.Auditable;
import com.vmware.vidm.audit.annotations.SuppressAudit;
import com.vmware.vidm.token.datastore.converter.JpaLocalDateTimeConverter;

import jakarta.persistence.Convert;
import jakarta.persistence.Entity;
import jakarta.persistence.GeneratedValue;
import jakarta.persistence.GenerationType;
import jakarta.persistence.Id;
import jakarta.persistence.SequenceGenerator;
import jakarta.persistence.Table;

import java.time.LocalDateTime;

/**
 * Entity is responsible for persisting Overflow tokens in the ACS database.
 */
@Auditable
@Entity
@Table(name = "ACS_OverflowToken")
@SequenceGenerator(name = "idgen", sequenceName = "ACS_OverflowToken_id_seq")
public class OverflowTokenDb extends VersionedEntity implements OverflowToken {

    /**
     * Surrogate key, null on a new instance until the persistence provider assigns it from the
     * sequence at persist time.
     */
    private Integer id;
    private String jti;
    private String expandedToken;

    /**
     * Stored through JpaLocalDateTimeConverter rather than the provider's default date-time
     * mapping.
     */
    @Convert(converter = JpaLocalDateTimeConverter.class)
    private LocalDateTime expiresAt;

    @Id
    @SuppressAudit
    @GeneratedValue(strategy = GenerationType.AUTO, generator = "idgen")
    public Integer getId() {
        return id;
    }

    public void setId(Integer id) {
        this.id = id;
    }

    @Override
    public String getJti() {
        return jti;
    }

    @Override
    public void setJti(String jti) {
        this.jti = jti;
    }

    public String getExpandedToken() {
        return expandedToken;
    }

    @Override
    public void setExpandedToken(String expandedToken) {
        this.expandedToken = expandedToken;
    }

    public LocalDateTime getExpiresAt() {
        return expiresAt;
    }

    @Override
    public void setExpiresAt(LocalDateTime expiresAt) {
        this.expiresAt = expiresAt;
    }

}
