package com.vmware.vidm.crypto.datastore;

import com.vmware.vidm.crypto.datastore.entity.CryptoEncryptionKeystoreDb;

import javax.annotation.ParametersAreNonnullByDefault;

import org.springframework.data.jpa.repository.JpaRepository;
import org.springframework.stereotype.Repository;

/**
 * Accessor code for {@link com.vmware.vidm.crypto.datastore.model.CryptoEncryptionKeystore} entity
 */
@Repository
@ParametersAreNonnullByDefault
public interface CryptoEncryptionKeystoreRepository
        extends JpaRepository<CryptoEncryptionKeystoreDb, Integer> {

}
