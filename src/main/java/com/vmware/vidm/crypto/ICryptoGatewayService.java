/*
 * Asynchronous text encryption and decryption, each naming its key by a string identifier.
 */
package com.vmware.vidm.crypto;

import java.util.concurrent.CompletableFuture;

public interface ICryptoGatewayService {
    CompletableFuture<String> encryptText(String keyId, String plainText);

    CompletableFuture<String> decryptText(String keyId, String cryptText);
}
