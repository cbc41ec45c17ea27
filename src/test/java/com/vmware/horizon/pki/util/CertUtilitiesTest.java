package com.vmware.horizon.pki.util;

import static org.testng.Assert.assertEquals;
import static org.testng.Assert.assertNull;
import static org.testng.Assert.assertTrue;
import static org.testng.Assert.expectThrows;

import com.vmware.horizon.pki.util.certificate.CertificateGenerator;
import com.vmware.horizon.security.SecurityProviderHelper;

import java.nio.charset.StandardCharsets;
import java.security.KeyPair;
import java.security.KeyPairGenerator;
import java.security.PrivateKey;
import java.security.Signature;
import java.security.cert.CertificateException;
import java.security.cert.X509Certificate;
import java.security.spec.ECGenParameterSpec;
import java.util.Base64;

import org.testng.annotations.BeforeClass;
import org.testng.annotations.DataProvider;
import org.testng.annotations.Test;

public class CertUtilitiesTest {

    private KeyPair rsaKeys;
    private KeyPair ecKeys;
    private X509Certificate cert;

    @BeforeClass
    public void createKeysAndCert() throws Exception {
        KeyPairGenerator rsa = KeyPairGenerator.getInstance("RSA", SecurityProviderHelper.getJceProvider());
        rsa.initialize(2048);
        rsaKeys = rsa.generateKeyPair();
        KeyPairGenerator ec = KeyPairGenerator.getInstance("EC", SecurityProviderHelper.getJceProvider());
        ec.initialize(new ECGenParameterSpec("P-256"));
        ecKeys = ec.generateKeyPair();
        cert = CertificateGenerator.aRootCaCert(rsaKeys, "CN=Test,C=US").generate();
    }

    @Test
    public void certificateParsesFromPemWithOrWithoutLineBreaksAndFromBareBase64() throws Exception {
        String pem = CertUtilities.convertCertToPemFormat(cert);
        String b64 = CertUtilities.convertCertToB64(cert);

        assertEquals(CertUtilities.parsePemCertificate(pem), cert);
        assertEquals(CertUtilities.parsePemCertificate(pem.replace("\n", "")), cert);
        assertEquals(CertUtilities.parsePemCertificate(b64), cert);
    }

    @Test
    public void pemIsRebuiltWith64CharacterLinesFromAnyForm() throws Exception {
        String pem = CertUtilities.convertCertToPemFormat(cert);
        String[] lines = pem.split("\n");

        assertEquals(lines[0], "-----BEGIN CERTIFICATE-----");
        assertEquals(lines[lines.length - 1], "-----END CERTIFICATE-----");
        for (int i = 1; i < lines.length - 2; i++) {
            assertEquals(lines[i].length(), 64);
        }
        assertTrue(lines[lines.length - 2].length() <= 64);
        assertEquals(CertUtilities.convertCertToPemFormat(pem.replace("\n", "")), pem);
        assertEquals(CertUtilities.convertCertToPemFormat(CertUtilities.convertCertToB64(cert)), pem);
    }

    @DataProvider
    public Object[][] notCertificates() {
        return new Object[][] {
                {null}, {" "}, {"%%% not base64 %%%"},
                {Base64.getEncoder().encodeToString("hello".getBytes(StandardCharsets.UTF_8))},
        };
    }

    @Test(dataProvider = "notCertificates")
    public void notACertificateRaisesCertificateException(String text) {
        expectThrows(CertificateException.class, () -> CertUtilities.parsePemCertificate(text));
    }

    @Test
    public void rsaAndEcPrivateKeysSurvivePemWithLineBreaksRemoved() throws Exception {
        String rsaPem = CertUtilities.getSigningKey(rsaKeys.getPrivate());
        String ecPem = CertUtilities.getSigningKey(ecKeys.getPrivate());
        assertTrue(rsaPem.startsWith("-----BEGIN RSA PRIVATE KEY-----"), rsaPem);
        assertTrue(ecPem.startsWith("-----BEGIN EC PRIVATE KEY-----"), ecPem);

        PrivateKey rsa = CertUtilities.parsePemPrivateKey(
                CertUtilities.convertRsaKeyToPemFormat(rsaPem.replace("\n", "")));
        PrivateKey ec = CertUtilities.parsePemPrivateKey(
                CertUtilities.convertEcKeyToPemFormat(ecPem.replace("\n", "")));

        assertTrue(signsFor(rsa, "SHA256withRSA", rsaKeys));
        assertTrue(signsFor(ec, "SHA256withECDSA", ecKeys));
    }

    @Test
    public void bareKeyBodyGetsTheDefaultLabelAndCertificatePemIsNoPrivateKey() throws Exception {
        String rsaPem = CertUtilities.getSigningKey(rsaKeys.getPrivate());
        String body = rsaPem.replaceAll("-----[A-Z ]+-----", "").replace("\n", "");

        assertEquals(CertUtilities.convertRsaKeyToPemFormat(body), rsaPem.replace("\r", ""));
        assertTrue(CertUtilities.convertEcKeyToPemFormat(body).startsWith("-----BEGIN EC PRIVATE KEY-----\n"));
        assertNull(CertUtilities.parsePemPrivateKey(CertUtilities.convertCertToPemFormat(cert)));
    }

    private static boolean signsFor(PrivateKey key, String algorithm, KeyPair original) throws Exception {
        byte[] data = "data".getBytes(StandardCharsets.UTF_8);
        Signature signer = Signature.getInstance(algorithm, SecurityProviderHelper.getJceProvider());
        signer.initSign(key);
        signer.update(data);
        byte[] signature = signer.sign();
        Signature verifier = Signature.getInstance(algorithm, SecurityProviderHelper.getJceProvider());
        verifier.initVerify(original.getPublic());
        verifier.update(data);
        return verifier.verify(signature);
    }
}
