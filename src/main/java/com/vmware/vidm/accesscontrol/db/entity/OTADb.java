package com.vmware.vidm.accesscontrol.db.entity;

import com.vmware.vidm.accesscontrol.model.OTA;
import com.vmware.vidm.token.datastore.converter.JpaLocalDateTimeConverter;

import jakarta.annotation.Nonnull;
import jakarta.persistence.Convert;
import jakarta.persistence.Entity;
import jakarta.persistence.GeneratedValue;
import jakarta.persistence.GenerationType;
import jakarta.persistence.Id;
import jakarta.persistence.SequenceGenerator;

import java.time.LocalDateTime;

/**
 * {@link OTADb} represents OTA entity in the database
 */
@Nonnull
@Entity(name = OTADb.TABLE_NAME)
@SequenceGenerator(name = "idgen", sequenceName = OTADb.TABLE_NAME + "_id_seq")
public class OTADb extends VersionedEntity implements OTA {
    /**
     * Also forms the sequence name "ACS_Ota_id_seq", so renaming the table renames the sequence.
     */
    protected static final String TABLE_NAME = "ACS_Ota";

    private LocalDateTime expiration;
    /**
     * Only the hash of the code is stored in this entity, never the code itself.
     */
    private String hashedOta;
    /**
     * Long, unlike the Integer ids of the other entities here, and null until persisted.
     */
    private Long id;

    /**
     * Used as the primary unique identifier for OTA code record in the database
     */
    @Id
    @GeneratedValue(strategy = GenerationType.AUTO, generator = "idgen")
    public Long getId() {
        return id;
    }

    public void setId(Long id) {
        this.id = id;
    }

    /**
     *
     * @return Time when the OTA code expires
     */
    @Convert(converter = JpaLocalDateTimeConverter.class)
    public LocalDateTime getExpiration() {
        return expiration;
    }

    /**
     *
     * Set the expiration time for the OTA code
     *
     * @param expiration Time when the OTA code expires
     */
    @Convert(converter = JpaLocalDateTimeConverter.class)
    public void setExpiration(LocalDateTime expiration) {
        this.expiration = expiration;
    }

    /**
     *
     * @return Hashed OTA code
     */
    @Override
    public String getHashedOta() {
        return hashedOta;
    }

    /**
     *
     * Set the hashed OTA code
     *
     * @param hashedOta Hashed OTA code
     */
    public void setHashedOta(String hashedOta) {
        this.hashedOta = hashedOta;
    }
}
