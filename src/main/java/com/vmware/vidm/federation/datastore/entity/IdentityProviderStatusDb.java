/*
 * Stores the status and last successful login of one identity provider as rows of
 * fed_IdentityProviderStatus. This side owns the one-to-one link, which joins on the provider's
 * idpId column rather than on its numeric key. Ids come from fed_IdentityProviderStatus_id_seq,
 * and version and dates come from VersionedDb.
 */
package com.vmware.vidm.federation.datastore.entity;

import com.vmware.vidm.audit.annotations.SuppressAudit;
import com.vmware.vidm.federation.datastore.model.IdentityProvider;
import com.vmware.vidm.federation.datastore.model.IdentityProviderStatus;
import com.vmware.vidm.federation.datastore.model.IdpStatus;

import jakarta.persistence.CascadeType;
import jakarta.persistence.Column;
import jakarta.persistence.Entity;
import jakarta.persistence.EnumType;
import jakarta.persistence.Enumerated;
import jakarta.persistence.FetchType;
import jakarta.persistence.GeneratedValue;
import jakarta.persistence.GenerationType;
import jakarta.persistence.Id;
import jakarta.persistence.JoinColumn;
import jakarta.persistence.OneToOne;
import jakarta.persistence.SequenceGenerator;
import jakarta.persistence.Table;

import java.time.LocalDateTime;

/**
 * An allocationSize of 51 lets ids be handed out in blocks, so it has to match the increment of
 * the database sequence.
 */
@Entity
@Table(name = "fed_IdentityProviderStatus")
@SequenceGenerator(name = "idgen", sequenceName = "fed_IdentityProviderStatus_id_seq", allocationSize = 51)
public class IdentityProviderStatusDb extends VersionedDb<IdentityProviderStatus> implements IdentityProviderStatus{
    private Integer id;
    private IdpStatus idpStatus;
    private LocalDateTime lastSuccessfulLogin;
    /**
     * The keyword only affects Java serialization; the mapping comes from the getter.
     */
    private transient IdentityProviderDb identityProviderDb;

    @Id
    @SuppressAudit
    @GeneratedValue(strategy = GenerationType.AUTO, generator = "idgen")
    public Integer getId() {
        return this.id;
    }

    public void setId(Integer id) {
        this.id = id;
    }

    /**
     * Owning side: the idpId column here references the provider's idpId, not its id. Cascade ALL
     * applies from both ends, so removing either entity also removes the other.
     */
    @Override
    @OneToOne(fetch = FetchType.LAZY,cascade = CascadeType.ALL)
    @JoinColumn(name= "idpId", referencedColumnName = "idpId")
    public IdentityProviderDb getIdentityProvider() {
        return identityProviderDb;
    }

    public void setIdentityProvider(IdentityProvider identityProvider) {
        // A non-entity IdentityProvider throws ClassCastException, while null passes.
        this.identityProviderDb = (IdentityProviderDb) identityProvider;
    }

    /**
     * Stored as the constant's name in column "status", so renaming an IdpStatus constant leaves
     * existing rows unreadable.
     */
    @Enumerated(EnumType.STRING)
    @Column(name = "status")
    public IdpStatus getIdpStatus() {
        return this.idpStatus;
    }

    public void setIdpStatus(IdpStatus idpStatus) {
        this.idpStatus = idpStatus;
    }

    public LocalDateTime getLastSuccessfulLogin() {
        return this.lastSuccessfulLogin;
    }

    public void setLastSuccessfulLogin(LocalDateTime lastSuccessfulLogin) {
        this.lastSuccessfulLogin = lastSuccessfulLogin;
    }


}
