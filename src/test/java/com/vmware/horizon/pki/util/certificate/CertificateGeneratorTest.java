package com.vmware.horizon.pki.util.certificate;

import static org.testng.Assert.assertEquals;
import static org.testng.Assert.assertFalse;
import static org.testng.Assert.assertNull;
import static org.testng.Assert.assertTrue;
import static org.testng.Assert.expectThrows;

import com.vmware.horizon.pki.util.CertUtilities;
import com.vmware.horizon.security.SecurityProviderHelper;

import java.security.KeyPair;
import java.security.KeyPairGenerator;
import java.security.cert.X509Certificate;
import java.security.spec.ECGenParameterSpec;
import java.util.Date;
import java.util.concurrent.TimeUnit;

import org.bouncycastle.asn1.x509.BasicConstraints;
import org.bouncycastle.asn1.x509.Extension;
import org.testng.annotations.BeforeClass;
import org.testng.annotations.Test;

public class CertificateGeneratorTest {

    private static final String DN = "CN=Signing,O=tenant1,C=US";

    private KeyPair rsaKeys;
    private KeyPair ecKeys;

    @BeforeClass
    public void createKeys() throws Exception {
        KeyPairGenerator rsa = KeyPairGenerator.getInstance("RSA", SecurityProviderHelper.getJceProvider());
        rsa.initialize(2048);
        rsaKeys = rsa.generateKeyPair();
        KeyPairGenerator ec = KeyPairGenerator.getInstance("EC", SecurityProviderHelper.getJceProvider());
        ec.initialize(new ECGenParameterSpec("P-256"));
        ecKeys = ec.generateKeyPair();
    }

    @Test
    public void rootCaCertIsSelfSignedCaForOneYearAndSurvivesPem() throws Exception {
        long before = System.currentTimeMillis();
        X509Certificate cert = CertificateGenerator.aRootCaCert(rsaKeys, DN).generate();

        assertEquals(cert.getSubjectX500Principal(), cert.getIssuerX500Principal());
        cert.verify(rsaKeys.getPublic());
        assertEquals(cert.getPublicKey().getEncoded(), rsaKeys.getPublic().getEncoded());
        assertEquals(cert.getSigAlgName().toUpperCase(), "SHA256WITHRSA");
        assertTrue(cert.getBasicConstraints() >= 0, "CA certificate");
        assertTrue(cert.getKeyUsage()[5] && cert.getKeyUsage()[6], "keyCertSign and cRLSign");
        assertTrue(cert.getCriticalExtensionOIDs().contains(Extension.basicConstraints.getId()));
        assertTrue(cert.getCriticalExtensionOIDs().contains(Extension.keyUsage.getId()));
        long validity = cert.getNotAfter().getTime() - cert.getNotBefore().getTime();
        assertTrue(Math.abs(validity - TimeUnit.DAYS.toMillis(365)) <= 1000, "one year: " + validity);
        assertTrue(cert.getNotBefore().getTime() >= before - 1000);

        String pem = CertUtilities.convertCertToPemFormat(cert);
        assertTrue(pem.startsWith("-----BEGIN CERTIFICATE-----\n"));
        assertEquals(CertUtilities.parsePemCertificate(pem), cert);
    }

    @Test
    public void ecKeyIsSignedWithEcdsaByDefault() throws Exception {
        X509Certificate cert = CertificateGenerator.aRootCaCert(ecKeys, DN).generate();

        assertEquals(cert.getSigAlgName().toUpperCase(), "SHA256WITHECDSA");
        cert.verify(ecKeys.getPublic());
    }

    @Test
    public void explicitAlgorithmDatesAndExtensionsReplaceTheDefaults() throws Exception {
        Date notBefore = new Date(TimeUnit.SECONDS.toMillis(1_700_000_000L));
        Date notAfter = new Date(TimeUnit.SECONDS.toMillis(1_800_000_000L));

        X509Certificate cert = CertificateGenerator.aRootCaCert(rsaKeys, DN)
                .withSignatureAlgorithm("SHA384withRSA")
                .notBefore(notBefore)
                .notAfter(notAfter)
                .removeExtensions()
                .withExtension(Extension.basicConstraints, false, new BasicConstraints(true))
                .generate();

        assertEquals(cert.getSigAlgName().toUpperCase(), "SHA384WITHRSA");
        assertEquals(cert.getNotBefore(), notBefore);
        assertEquals(cert.getNotAfter(), notAfter);
        assertNull(cert.getKeyUsage());
        assertTrue(cert.getBasicConstraints() >= 0);
        assertFalse(cert.getCriticalExtensionOIDs() != null
                && cert.getCriticalExtensionOIDs().contains(Extension.basicConstraints.getId()));
    }

    @Test
    public void extensionWithSameOidReplacesTheEarlierOne() throws Exception {
        X509Certificate cert = CertificateGenerator.aRootCaCert(rsaKeys, DN)
                .withExtension(Extension.basicConstraints, false, new BasicConstraints(false))
                .generate();

        assertEquals(cert.getBasicConstraints(), -1, "not a CA any more");
        assertFalse(cert.getCriticalExtensionOIDs().contains(Extension.basicConstraints.getId()));
        assertTrue(cert.getKeyUsage()[5], "key usage default kept");
    }

    @Test
    public void badSubjectOrUnknownSignatureAlgorithmIsRejected() {
        expectThrows(IllegalArgumentException.class,
                () -> CertificateGenerator.aRootCaCert(rsaKeys, "not a distinguished name").generate());
        expectThrows(IllegalArgumentException.class,
                () -> CertificateGenerator.aRootCaCert(rsaKeys, DN).withSignatureAlgorithm("NONEwithNOTHING").generate());
    }
}
