/*
 * Supplies service client credentials from configured properties. The client secret is decrypted
 * once, during bean construction, by ConfigEncrypter, and the plaintext goes to BasicCredentials.
 */
package com.vmware.vidm.crypto;

import com.vmware.horizon.api.ConfigEncrypter;
import com.vmware.vidm.common.http.client.BasicCredentials;

import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.beans.factory.annotation.Value;
import org.springframework.stereotype.Component;

@Component("cryptoServiceClientCredentialsProvider")
public class ServiceClientCredentialsProvider extends BasicCredentials {
    @Autowired
    public ServiceClientCredentialsProvider(
            @Value("${crypto.auth.client.id:}") String clientId,
            @Value("${crypto.auth.client.secret.encrypted:}") String encryptedClientSecret
            , ConfigEncrypter configEncrypter) {

        super(clientId, configEncrypter.decrypt(encryptedClientSecret));
    }
}
