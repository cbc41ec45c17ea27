/*
 * Maps a relying party to an ACS_RelyingParty row: its issuer, a UUID identifier, a public key, a
 * public key URL and a capability string. The surrogate id comes from the ACS_RelyingParty_id_seq
 * sequence, and the mapping runs through the getters because @Id is on getId. The issuer column is
 * declared unique. cloneRelyingParty builds a separate copy.
 */
package com.vmware.vidm.accesscontrol.db.entity;

import com.vmware.vidm.accesscontrol.model.RelyingParty;
import com.vmware.vidm.audit.annotations.Auditable;
import com.vmware.vidm.audit.annotations.SuppressAudit;

import jakarta.persistence.Column;
import jakarta.persistence.Entity;
import jakarta.persistence.GeneratedValue;
import jakarta.persistence.GenerationType;
import jakarta.persistence.Id;
import jakarta.persistence.SequenceGenerator;
import jakarta.persistence.Table;

import java.util.UUID;

@Auditable
@Entity
@Table(name = "ACS_RelyingParty")
@SequenceGenerator(name = "idgen", sequenceName = "ACS_RelyingParty_id_seq")
public class RelyingPartyDb extends VersionedEntity implements RelyingParty {

    private Integer id;
    private UUID relyingPartyId;

    @Column(unique = true)
    private String issuer;
    private String publicKeyUrl;
    private String publicKey;
    private String capability;

    public RelyingPartyDb() {
    }

    @Id
    @SuppressAudit
    @GeneratedValue(strategy = GenerationType.AUTO, generator = "idgen")
    public Integer getId() {
        return id;
    }

    @Override
    public void setId(Integer id) {
        this.id = id;
    }

    @Override
    public String getIssuer() {
        return issuer;
    }

    public void setIssuer(String issuer) {
        this.issuer = issuer;
    }

    @Override
    public UUID getRelyingPartyId() {
        return relyingPartyId;
    }

    public void setRelyingPartyId(UUID relyingPartyId) {
        this.relyingPartyId = relyingPartyId;
    }

    public String getCapability() {
        return capability;
    }

    public void setCapability(String capability) {
        this.capability = capability;
    }

    public String getPublicKeyUrl() {
        return publicKeyUrl;
    }

    public void setPublicKeyUrl(String publicKeyUrl) {
        this.publicKeyUrl = publicKeyUrl;
    }

    public String getPublicKey() {
        return publicKey;
    }

    public void setPublicKey(String publicKey) {
        this.publicKey = publicKey;
    }

    /**
     * Builds a new RelyingPartyDb through chained with-calls carrying issuer, capability, public
     * key URL and public key. It then sets the id and the created and modified dates on it. The
     * result holds the same key as this entity but is a separate object that the persistence
     * context does not manage.
     */
    public RelyingParty cloneRelyingParty() {
        RelyingParty relyingParty =
                new RelyingPartyDb().withIssuer(issuer).withCapability(capability).withPublicKeyUrl(publicKeyUrl).withPublicKey(publicKey);
        relyingParty.setId(getId());
        relyingParty.setCreatedDate(getCreatedDate());
        relyingParty.setModifiedDate(getModifiedDate());

        return relyingParty;
    }

}
