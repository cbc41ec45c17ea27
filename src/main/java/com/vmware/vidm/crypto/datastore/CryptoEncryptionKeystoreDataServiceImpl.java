/*
 * Service that returns all encryption keystore records by delegating to the JPA repository, with
 * no filtering.
 */
package com.vmware.vidm.crypto.datastore;

import com.vmware.vidm.crypto.datastore.model.CryptoEncryptionKeystore;
import com.vmware.vidm.crypto.datastore.model.CryptoEncryptionKeystoreDataService;

import java.util.ArrayList;
import java.util.List;

import javax.annotation.ParametersAreNonnullByDefault;

import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Service;

@Service
@ParametersAreNonnullByDefault
public class CryptoEncryptionKeystoreDataServiceImpl implements CryptoEncryptionKeystoreDataService {

    private final CryptoEncryptionKeystoreRepository repository;

    @Autowired
    public CryptoEncryptionKeystoreDataServiceImpl(final CryptoEncryptionKeystoreRepository repository) {
        this.repository = repository;
    }

    @Override
    public List<CryptoEncryptionKeystore> getAllEncryptionKeystore() {
        // Copying into a new list widens the entity list to the model interface type and gives the
        // caller a list it can change without touching the repository result; an empty table
        // yields an empty list.
        List<CryptoEncryptionKeystore> keystoreList = new ArrayList<>();
        keystoreList.addAll(repository.findAll());

        return keystoreList;
    }
}
