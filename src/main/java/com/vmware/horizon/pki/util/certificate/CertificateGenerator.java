/*
 * Keeps the settings of one certificate as mutable builder state. aRootCaCert seeds the key pair,
 * the subject DN, a signature algorithm chosen from the key type, a validity window and the
 * default extensions; the chained calls change them; generate turns them into a signed
 * certificate. generate reads the state when it is called, so later changes affect only later
 * certificates, and each call draws a new serial number.
 */
package com.vmware.horizon.pki.util.certificate;

import com.vmware.horizon.security.SecurityProviderHelper;

import java.math.BigInteger;
import java.security.GeneralSecurityException;
import java.security.KeyPair;
import java.security.PublicKey;
import java.security.SecureRandom;
import java.security.cert.X509Certificate;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;
import java.util.concurrent.TimeUnit;

import org.bouncycastle.asn1.ASN1Encodable;
import org.bouncycastle.asn1.ASN1ObjectIdentifier;
import org.bouncycastle.asn1.x500.X500Name;
import org.bouncycastle.asn1.x509.BasicConstraints;
import org.bouncycastle.asn1.x509.Extension;
import org.bouncycastle.asn1.x509.KeyUsage;
import org.bouncycastle.cert.CertIOException;
import org.bouncycastle.cert.X509v3CertificateBuilder;
import org.bouncycastle.cert.jcajce.JcaX509CertificateConverter;
import org.bouncycastle.cert.jcajce.JcaX509v3CertificateBuilder;
import org.bouncycastle.operator.ContentSigner;
import org.bouncycastle.operator.OperatorCreationException;
import org.bouncycastle.operator.jcajce.JcaContentSignerBuilder;

/**
 * Builds X.509 v3 certificates. A root CA certificate is self-signed: issuer and subject are the
 * same DN and it is signed with the key pair's own private key. By default it is valid from now for
 * one year and carries critical basic constraints (CA) and key usage (certificate and CRL signing);
 * removeExtensions drops those defaults.
 */
public final class CertificateGenerator {

    /**
     * 365 days in milliseconds, which is 31,536,000,000, with no allowance for leap days.
     */
    private static final long DEFAULT_VALIDITY_MILLIS = TimeUnit.DAYS.toMillis(365);
    /**
     * One generator, shared by all instances, that supplies serial numbers.
     */
    private static final SecureRandom SERIAL_RANDOM = new SecureRandom();

    private final KeyPair keyPair;
    private final String subjectDn;
    private String signatureAlgorithm;
    private Date notBefore;
    private Date notAfter;
    private final List<CertExtension> extensions = new ArrayList<>();

    private CertificateGenerator(KeyPair keyPair, String subjectDn) {
        this.keyPair = keyPair;
        this.subjectDn = subjectDn;
        // Chosen once from the key type here, and withSignatureAlgorithm replaces it. The chosen
        // name is checked against the key only when generate builds the signer.
        this.signatureAlgorithm = defaultSignatureAlgorithm(keyPair.getPublic());
        // notAfter is computed from this notBefore, so a later notBefore call does not move
        // notAfter. For a custom window, set both.
        this.notBefore = new Date();
        this.notAfter = new Date(notBefore.getTime() + DEFAULT_VALIDITY_MILLIS);
    }

    public static CertificateGenerator aRootCaCert(KeyPair keyPair, String subjectDn) {
        CertificateGenerator generator = new CertificateGenerator(keyPair, subjectDn);
        generator.withExtension(Extension.basicConstraints, true, new BasicConstraints(true));
        generator.withExtension(Extension.keyUsage, true, new KeyUsage(KeyUsage.keyCertSign | KeyUsage.cRLSign));
        return generator;
    }

    public CertificateGenerator withSignatureAlgorithm(String signatureAlgorithm) {
        this.signatureAlgorithm = signatureAlgorithm;
        return this;
    }

    public CertificateGenerator notBefore(Date notBefore) {
        this.notBefore = notBefore;
        return this;
    }

    public CertificateGenerator notAfter(Date notAfter) {
        this.notAfter = notAfter;
        return this;
    }

    public CertificateGenerator removeExtensions() {
        extensions.clear();
        return this;
    }

    /**
     * Adds an extension, replacing one with the same OID.
     */
    public CertificateGenerator withExtension(ASN1ObjectIdentifier oid, boolean critical, ASN1Encodable value) {
        // Removing first keeps at most one entry per OID, since X.509 allows each extension only
        // once. For example, passing basicConstraints again on a root CA generator replaces the
        // default CA entry.
        extensions.removeIf(extension -> extension.oid.equals(oid));
        extensions.add(new CertExtension(oid, critical, value));
        return this;
    }

    public X509Certificate generate() throws GeneralSecurityException, CertIOException, OperatorCreationException {
        X500Name subject = new X500Name(subjectDn);
        // A 64-bit random BigInteger lies in 0 to 2^64-1, so adding one gives a serial in 1 to
        // 2^64 that is always positive and never zero.
        BigInteger serial = new BigInteger(64, SERIAL_RANDOM).abs().add(BigInteger.ONE);
        X509v3CertificateBuilder builder = new JcaX509v3CertificateBuilder(subject, serial, notBefore, notAfter,
                subject, keyPair.getPublic());
        // Extensions go in in the order they were set. A replaced extension moves to the end,
        // because withExtension removes it and then appends the new one.
        for (CertExtension extension : extensions) {
            builder.addExtension(extension.oid, extension.critical, extension.value);
        }
        // The signer and the converter both take the provider from SecurityProviderHelper, so
        // signing and building the certificate object run in the same JCE provider.
        ContentSigner signer = new JcaContentSignerBuilder(signatureAlgorithm)
                .setProvider(SecurityProviderHelper.getJceProvider())
                .build(keyPair.getPrivate());
        return new JcaX509CertificateConverter()
                .setProvider(SecurityProviderHelper.getJceProvider())
                .getCertificate(builder.build(signer));
    }

    /**
     * SHA256withECDSA for EC keys, SHA256withRSA otherwise.
     */
    static String defaultSignatureAlgorithm(PublicKey publicKey) {
        // The comparison ignores case, so "ec" also matches. Any key that is neither EC nor ECDSA,
        // RSA included, gets SHA256withRSA.
        String algorithm = publicKey.getAlgorithm();
        return "EC".equalsIgnoreCase(algorithm) || "ECDSA".equalsIgnoreCase(algorithm)
                ? "SHA256withECDSA" : "SHA256withRSA";
    }

    /**
     * Immutable holder for one extension until generate adds it to the builder.
     */
    private record CertExtension(ASN1ObjectIdentifier oid, boolean critical, ASN1Encodable value) {
    }
}
