package com.vmware.vidm.dirsynclib.datastore.service.impl;

import java.util.HashSet;
import java.util.Set;

import org.apache.directory.kerberos.client.KdcConfig;
import org.apache.directory.kerberos.client.KdcConnection;
import org.apache.directory.shared.kerberos.codec.types.EncryptionType;
import org.springframework.stereotype.Component;

/**
 * Provider for KdcConnection objects
 */
@Component
public class KdcConnectionProvider {

    /**
     * Creates a new KdcConnection object
     * @param kdcHostname Host name of KDC server
     * @return New KdcConnection object
     */
    public KdcConnection createNewKdcConnection(String kdcHostname) {
        KdcConfig config = KdcConfig.getDefaultConfig();
        config.setHostName(kdcHostname);
        // Transport is TCP only; UDP is switched off for every connection this provider builds.
        config.setUseUdp(false);

        // Only AES256 encryption is enabled for the connection
        Set<EncryptionType> encryptionTypes = new HashSet<>();
        encryptionTypes.add(EncryptionType.AES256_CTS_HMAC_SHA1_96);
        config.setEncryptionTypes(encryptionTypes);

        // Each call returns a new connection, and nothing is cached here, so the caller owns it.
        return new KdcConnection(config);
    }

}
