package com.vmware.horizon.pki.util.certificate;

import static org.testng.Assert.assertEquals;
import static org.testng.Assert.assertFalse;
import static org.testng.Assert.assertTrue;
import static org.testng.Assert.expectThrows;

import com.vmware.horizon.pki.util.CsrUtilities;
import com.vmware.horizon.pki.util.exception.CsrGenerationException;
import com.vmware.horizon.security.SecurityProviderHelper;

import java.security.KeyPair;
import java.security.KeyPairGenerator;
import java.security.spec.ECGenParameterSpec;

import org.bouncycastle.asn1.x500.X500Name;
import org.bouncycastle.asn1.x9.X9ObjectIdentifiers;
import org.bouncycastle.operator.jcajce.JcaContentVerifierProviderBuilder;
import org.bouncycastle.pkcs.PKCS10CertificationRequest;
import org.testng.annotations.BeforeClass;
import org.testng.annotations.Test;

public class CsrBuilderTest {

    private static final String DN = "CN=login.example.com,O=tenant1,C=US";

    private KeyPair rsaKeys;

    @BeforeClass
    public void createKeys() throws Exception {
        KeyPairGenerator rsa = KeyPairGenerator.getInstance("RSA", SecurityProviderHelper.getJceProvider());
        rsa.initialize(2048);
        rsaKeys = rsa.generateKeyPair();
    }

    private static boolean signedBy(PKCS10CertificationRequest csr, KeyPair keys) throws Exception {
        return csr.isSignatureValid(new JcaContentVerifierProviderBuilder()
                .setProvider(SecurityProviderHelper.getJceProvider()).build(keys.getPublic()));
    }

    @Test
    public void builtCsrSurvivesStorageFormAndPemForm() throws Exception {
        PKCS10CertificationRequest csr = CsrBuilder.aCsr().withKey(rsaKeys).withSubjectDn(DN).build();
        assertTrue(signedBy(csr, rsaKeys));

        String stored = CsrUtilities.convertCsrToPemFormatForStorage(csr);
        assertFalse(stored.contains("\n") || stored.contains("BEGIN"), "one Base64 line");
        PKCS10CertificationRequest fromStore = CsrUtilities.parsePemAsCsr(stored);
        assertEquals(fromStore.getSubject(), new X500Name(DN));
        assertEquals(fromStore.getSubjectPublicKeyInfo().getEncoded(), rsaKeys.getPublic().getEncoded());
        assertTrue(signedBy(fromStore, rsaKeys));

        String pem = CsrUtilities.convertCsrToPemFormat(csr);
        assertTrue(pem.startsWith("-----BEGIN CERTIFICATE REQUEST-----\n"));
        assertTrue(pem.endsWith("-----END CERTIFICATE REQUEST-----\n"));
        assertEquals(CsrUtilities.parsePemAsCsr(pem).getEncoded(), csr.getEncoded());
        assertEquals(CsrUtilities.parsePemAsCsr(pem.replace("\n", "")).getEncoded(), csr.getEncoded());
    }

    @Test
    public void ecKeyCsrIsSignedWithEcdsaSha256() throws Exception {
        KeyPairGenerator ec = KeyPairGenerator.getInstance("EC", SecurityProviderHelper.getJceProvider());
        ec.initialize(new ECGenParameterSpec("P-256"));
        KeyPair ecKeys = ec.generateKeyPair();

        PKCS10CertificationRequest csr = CsrBuilder.aCsr().withKey(ecKeys).withSubjectDn(DN).build();

        assertEquals(csr.getSignatureAlgorithm().getAlgorithm(), X9ObjectIdentifiers.ecdsa_with_SHA256);
        assertTrue(signedBy(csr, ecKeys));
    }

    @Test
    public void missingKeyOrSubjectOrBadDnFailsWithCsrGenerationException() {
        expectThrows(CsrGenerationException.class, () -> CsrBuilder.aCsr().withSubjectDn(DN).build());
        expectThrows(CsrGenerationException.class, () -> CsrBuilder.aCsr().withKey(rsaKeys).build());
        expectThrows(CsrGenerationException.class,
                () -> CsrBuilder.aCsr().withKey(rsaKeys).withSubjectDn("not a distinguished name").build());
    }
}
