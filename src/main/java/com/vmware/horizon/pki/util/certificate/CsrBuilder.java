/*
 * Collects a key pair and a subject DN through chained setters started by aCsr. build then checks
 * that both are set, signs with the private key, and returns the request. Failures from parsing
 * the DN or creating the signer reach the caller as CsrGenerationException.
 */
package com.vmware.horizon.pki.util.certificate;

import com.vmware.horizon.pki.util.exception.CsrGenerationException;
import com.vmware.horizon.security.SecurityProviderHelper;

import java.security.KeyPair;

import org.bouncycastle.asn1.x500.X500Name;
import org.bouncycastle.operator.ContentSigner;
import org.bouncycastle.operator.OperatorCreationException;
import org.bouncycastle.operator.jcajce.JcaContentSignerBuilder;
import org.bouncycastle.pkcs.PKCS10CertificationRequest;
import org.bouncycastle.pkcs.jcajce.JcaPKCS10CertificationRequestBuilder;

/**
 * Builds a PKCS#10 certificate signing request signed with the request's own private key.
 */
public final class CsrBuilder {

    private KeyPair keyPair;
    private String subjectDn;

    private CsrBuilder() {
    }

    public static CsrBuilder aCsr() {
        return new CsrBuilder();
    }

    public CsrBuilder withKey(KeyPair keyPair) {
        this.keyPair = keyPair;
        return this;
    }

    public CsrBuilder withSubjectDn(String subjectDn) {
        this.subjectDn = subjectDn;
        return this;
    }

    public PKCS10CertificationRequest build() throws CsrGenerationException {
        // Both values must be set, so a missing one gives a clear error before any library call
        // receives a null.
        if (keyPair == null || subjectDn == null) {
            throw new CsrGenerationException("A key pair and a subject DN are required to build a CSR");
        }
        try {
            // The catch below wraps an IllegalArgumentException, such as one raised while parsing
            // a malformed DN.
            X500Name subject = new X500Name(subjectDn);
            // SHA256withRSA for RSA keys and SHA256withECDSA for EC keys.
            String algorithm = CertificateGenerator.defaultSignatureAlgorithm(keyPair.getPublic());
            ContentSigner signer = new JcaContentSignerBuilder(algorithm)
                    .setProvider(SecurityProviderHelper.getJceProvider())
                    .build(keyPair.getPrivate());
            // The public key goes into the request and the private key only signs it. This lets a
            // certificate authority verify that whoever sent the request holds the key.
            return new JcaPKCS10CertificationRequestBuilder(subject, keyPair.getPublic()).build(signer);
        } catch (OperatorCreationException | IllegalArgumentException e) {
            // The message names the DN, and the cause keeps the library's own error.
            throw new CsrGenerationException("Unable to build CSR for " + subjectDn, e);
        }
    }
}
