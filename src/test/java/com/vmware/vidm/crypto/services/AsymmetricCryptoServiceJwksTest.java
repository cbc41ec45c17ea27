/*
 * Checks how AsymmetricCryptoService.convertCryptoKeysToJwks turns stored signing keys into JSON
 * Web Keys. Each test gets a fresh service over a mocked CryptoKeysDataService. It generates key
 * pairs with the provider from SecurityProviderHelper, wraps their self-signed certificates in
 * mocked CryptoKeys, and compares the JWK fields with the generated public key. The data service
 * mock records whether the conversion writes a key back, which the RSA test expects when the kid
 * is missing.
 */
package com.vmware.vidm.crypto.services;

import static org.mockito.Mockito.mock;
import static org.mockito.Mockito.never;
import static org.mockito.Mockito.verify;
import static org.mockito.Mockito.when;
import static org.testng.Assert.assertEquals;
import static org.testng.Assert.assertNull;
import static org.testng.Assert.expectThrows;

import com.vmware.horizon.common.api.token.JoseJWK;
import com.vmware.horizon.pki.util.CertUtilities;
import com.vmware.horizon.pki.util.certificate.CertificateGenerator;
import com.vmware.horizon.security.SecurityProviderHelper;
import com.vmware.vidm.common.async.ContextPassingExecutor;
import com.vmware.vidm.crypto.audit.AuditService;
import com.vmware.vidm.crypto.datastore.model.CryptoKeys;
import com.vmware.vidm.crypto.datastore.model.CryptoKeysDataService;
import com.vmware.vidm.crypto.exception.AsymmetricCryptoServiceException;

import java.math.BigInteger;
import java.security.KeyPair;
import java.security.KeyPairGenerator;
import java.security.interfaces.ECPublicKey;
import java.security.cert.X509Certificate;
import java.security.interfaces.RSAPublicKey;
import java.security.spec.ECGenParameterSpec;
import java.util.Base64;
import java.util.Date;
import java.util.List;

import org.bouncycastle.asn1.x500.X500Name;
import org.bouncycastle.cert.jcajce.JcaX509CertificateConverter;
import org.bouncycastle.cert.jcajce.JcaX509v3CertificateBuilder;
import org.bouncycastle.operator.jcajce.JcaContentSignerBuilder;
import org.testng.annotations.BeforeMethod;
import org.testng.annotations.Test;

public class AsymmetricCryptoServiceJwksTest {

    private CryptoKeysDataService dataService;
    private AsymmetricCryptoService service;

    /**
     * Runs before every test, so each test verifies against its own data service mock and call
     * counts never carry over from another test.
     */
    @BeforeMethod
    public void createService() {
        dataService = mock(CryptoKeysDataService.class);
        // Only the data service is kept in a field because it is the only collaborator these tests
        // verify; the others are bare mocks.
        service = new AsymmetricCryptoService(SecurityProviderHelper.getJceProvider(), mock(SymmetricCryptoService.class),
                dataService, mock(AuditService.class), mock(ContextPassingExecutor.class));
    }

    /**
     * EC keys use the named curve P-256, which the ES256 test expects back as crv; any other
     * algorithm name gets a 2048-bit key.
     */
    private static KeyPair keys(String algorithm) throws Exception {
        KeyPairGenerator generator = KeyPairGenerator.getInstance(algorithm, SecurityProviderHelper.getJceProvider());
        if ("EC".equals(algorithm)) {
            generator.initialize(new ECGenParameterSpec("P-256"));
        } else {
            generator.initialize(2048);
        }
        return generator.generateKeyPair();
    }

    /**
     * The mock returns a Base64 certificate from getPublicKey, so the service has to parse a
     * certificate to reach the key and its notBefore. Passing a null kid exercises the path where
     * the kid is derived and saved.
     */
    private static CryptoKeys stored(KeyPair keyPair, Date notBefore, String kid) throws Exception {
        String cert = CertUtilities.convertCertToB64(
                CertificateGenerator.aRootCaCert(keyPair, "CN=Signing,O=tenant1,C=US").notBefore(notBefore).generate());
        CryptoKeys cryptoKeys = mock(CryptoKeys.class);
        when(cryptoKeys.getPublicKey()).thenReturn(cert);
        when(cryptoKeys.getKid()).thenReturn(kid);
        return cryptoKeys;
    }

    /**
     * JWK numbers are base64url big-endian magnitudes. Signum 1 keeps a leading byte such as 0xFF
     * from reading as negative, so the single byte FF gives 255 rather than -1.
     */
    private static BigInteger unsigned(String base64Url) {
        return new BigInteger(1, Base64.getUrlDecoder().decode(base64Url));
    }

    @Test
    public void ecKeyBecomesEs256SigningJwkOnP256WithItsPoint() throws Exception {
        KeyPair ec = keys("EC");

        List<JoseJWK> jwks = service.convertCryptoKeysToJwks(List.of(stored(ec, new Date(), "kid-ec"))).getKeys();

        assertEquals(jwks.size(), 1);
        JoseJWK jwk = jwks.get(0);
        assertEquals(jwk.getKty(), "EC");
        assertEquals(jwk.getCrv(), "P-256");
        assertEquals(jwk.getAlg(), "ES256");
        assertEquals(jwk.getUse(), "sig");
        assertEquals(jwk.getKid(), "kid-ec");
        ECPublicKey publicKey = (ECPublicKey) ec.getPublic();
        // Comparing numbers rather than strings keeps the check independent of how many leading
        // zero bytes the encoding carries.
        assertEquals(unsigned(jwk.getX()), publicKey.getW().getAffineX());
        assertEquals(unsigned(jwk.getY()), publicKey.getW().getAffineY());
        assertNull(jwk.getN());
        // With a kid already present, nothing is saved back.
        verify(dataService, never()).updateCryptoKey(org.mockito.ArgumentMatchers.any());
    }

    @Test
    public void rsaKeyBecomesRs256JwkAndMissingKidIsNotBeforeSecondsSavedBack() throws Exception {
        KeyPair rsa = keys("RSA");
        // A notBefore of 1_700_000_000_000 ms is expected to become the kid 1_700_000_000_000 /
        // 1000 = 1700000000, in seconds.
        CryptoKeys cryptoKeys = stored(rsa, new Date(1_700_000_000_000L), null);

        JoseJWK jwk = service.convertCryptoKeysToJwks(List.of(cryptoKeys)).getKeys().get(0);

        assertEquals(jwk.getKty(), "RSA");
        assertEquals(jwk.getAlg(), "RS256");
        assertEquals(jwk.getKid(), "1700000000");
        RSAPublicKey publicKey = (RSAPublicKey) rsa.getPublic();
        assertEquals(unsigned(jwk.getN()), publicKey.getModulus());
        assertEquals(unsigned(jwk.getE()), publicKey.getPublicExponent());
        assertNull(jwk.getCrv());
        // The derived kid is set on the entity first and then persisted through updateCryptoKey.
        verify(cryptoKeys).setKid("1700000000");
        verify(dataService).updateCryptoKey(cryptoKeys);
    }

    @Test
    public void keyWhoseCertIsSignedWithNoJwsAlgorithmIsLeftOut() throws Exception {
        KeyPair rsa = keys("RSA");
        X500Name name = new X500Name("CN=Signing,O=tenant1,C=US");
        Date now = new Date();
        // Built by hand to sign with SHA224withRSA, a hash that no JWS RSA algorithm name uses.
        // The certificate is valid for one day, 86_400_000 ms.
        X509Certificate cert = new JcaX509CertificateConverter().setProvider(SecurityProviderHelper.getJceProvider())
                .getCertificate(new JcaX509v3CertificateBuilder(name, BigInteger.ONE, now, new Date(now.getTime() + 86_400_000L),
                        name, rsa.getPublic()).build(new JcaContentSignerBuilder("SHA224withRSA")
                        .setProvider(SecurityProviderHelper.getJceProvider()).build(rsa.getPrivate())));
        CryptoKeys sha224 = mock(CryptoKeys.class);
        when(sha224.getPublicKey()).thenReturn(CertUtilities.convertCertToB64(cert));
        when(sha224.getKid()).thenReturn("kid-sha224");

        // The EC key in the same list shows that the unsupported key is dropped without failing
        // the rest of the conversion.
        List<JoseJWK> jwks = service.convertCryptoKeysToJwks(List.of(sha224, stored(keys("EC"), new Date(), "kid-ec"))).getKeys();

        assertEquals(jwks.size(), 1);
        assertEquals(jwks.get(0).getKid(), "kid-ec");
    }

    @Test
    public void keyWithoutParseableCertificateIsRejected() {
        CryptoKeys cryptoKeys = mock(CryptoKeys.class);
        when(cryptoKeys.getPublicKey()).thenReturn("not a certificate");

        // Unlike the unsupported signature algorithm, which only drops its key, text that is not a
        // certificate fails the whole call.
        expectThrows(AsymmetricCryptoServiceException.class,
                () -> service.convertCryptoKeysToJwks(List.of(cryptoKeys)));
    }
}
