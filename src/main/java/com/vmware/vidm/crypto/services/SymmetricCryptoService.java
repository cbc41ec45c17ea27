/*
 * Encrypts and decrypts application data with the AWS Encryption SDK through an injected materials
 * manager, passing ciphertext around as Base64 strings. Encryption binds the caller's context into
 * the message. Decryption lets the SDK recover the stored context and then requires the caller's
 * context to match it, so a value encrypted for one context cannot be read back under another.
 */
package com.vmware.vidm.crypto.services;

import com.amazonaws.encryptionsdk.AwsCrypto;
import com.amazonaws.encryptionsdk.CryptoMaterialsManager;
import com.amazonaws.encryptionsdk.CryptoResult;
import com.amazonaws.encryptionsdk.internal.Constants;
import com.amazonaws.encryptionsdk.internal.Utils;
import com.google.common.collect.MapDifference;
import com.google.common.collect.Maps;
import com.vmware.vidm.common.tracing.aop.TraceSubsegment;
import com.vmware.vidm.crypto.exception.InvalidEncryptionContextException;

import java.nio.charset.StandardCharsets;
import java.util.Base64;
import java.util.Map;

import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Service;

@Service
@TraceSubsegment
public class SymmetricCryptoService {
    private AwsCrypto awsCrypto;
    private CryptoMaterialsManager cryptoMaterialsManager;

    @Autowired
    public SymmetricCryptoService(AwsCrypto awsCrypto, CryptoMaterialsManager cryptoMaterialsManager){
        this.awsCrypto = awsCrypto;
        this.cryptoMaterialsManager = cryptoMaterialsManager;
    }

    public String encrypt(byte[] data, Map<String, String> encryptionContext){
        // The context is stored in the SDK message header, and the result is the whole serialized
        // message.
        CryptoResult<byte[], ?> result = awsCrypto.encryptData(cryptoMaterialsManager, data, encryptionContext);
        return Utils.encodeBase64String(result.getResult());
    }

    public String decrypt(String cipherText, Map<String, String> encryptionContext){
        // A null ciphertext is rejected by assertNonNull before decoding.
        final byte[] ciphertextBytes = Utils.decodeBase64String(Utils.assertNonNull(cipherText, "ciphertext"));
        // No context is passed to decryptData; the match is checked only after decryption
        // succeeds.
        CryptoResult<byte[], ?> cryptoResult = awsCrypto.decryptData(cryptoMaterialsManager, ciphertextBytes);
        validateEncryptionContext(encryptionContext, cryptoResult.getEncryptionContext());
        // Decoded as UTF-8, so this suits only data that was UTF-8 text; decryptBytes returns the
        // raw bytes.
        return new String(cryptoResult.getResult(), StandardCharsets.UTF_8);

    }

    public byte[] decryptBytes(String cipherText, Map<String, String> encryptionContext){
        // Uses the JDK Base64 decoder instead of the SDK helper used in decrypt.
        CryptoResult<byte[], ?> cryptoResult = awsCrypto.decryptData(cryptoMaterialsManager, Base64.getDecoder().decode(cipherText));
        validateEncryptionContext(encryptionContext, cryptoResult.getEncryptionContext());
        return cryptoResult.getResult();
    }

    private void validateEncryptionContext(Map<String, String> encryptionContext, Map<String, String> cryptoResultEncryptionContext) {
        // Fails unless the caller's map holds the very pairs given at encryption. The only other
        // stored key allowed is the public key entry that the SDK adds for signing suites.
        MapDifference<String, String> difference = Maps.difference(encryptionContext, cryptoResultEncryptionContext);
        // With a stored context of {tenant=A}, a caller map of {tenant=A} passes, but {tenant=B}
        // (differing), {tenant=A, app=X} (left-only entry) and {} (tenant right-only) each throw.
        if (difference.entriesOnlyOnLeft().size() > 0 || difference.entriesDiffering().size() > 0
                || difference.entriesOnlyOnRight().keySet().stream().anyMatch(key -> !Constants.EC_PUBLIC_KEY_FIELD.equals(key))) {
            throw new InvalidEncryptionContextException("encryption.context.mismatch");
        }
    }

}
