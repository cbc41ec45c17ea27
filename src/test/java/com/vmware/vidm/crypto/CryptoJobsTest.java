package com.vmware.vidm.crypto;

import static org.testng.Assert.assertEquals;
import static org.testng.Assert.assertFalse;
import static org.testng.Assert.assertNotEquals;
import static org.testng.Assert.assertTrue;

import com.fasterxml.jackson.databind.JsonNode;
import com.fasterxml.jackson.databind.ObjectMapper;
import com.vmware.horizon.pki.util.CertUtilities;
import com.vmware.horizon.pki.util.certificate.CertificateGenerator;
import com.vmware.horizon.security.SecurityProviderHelper;
import com.vmware.vidm.accesscontrol.BootstrapOtaCacheService;
import com.vmware.vidm.accesscontrol.TestServer;
import com.vmware.vidm.accesscontrol.TestServer.Reply;
import com.vmware.vidm.crypto.datastore.CryptoEncryptionKeystoreRepository;
import com.vmware.vidm.crypto.datastore.entity.CryptoEncryptionKeystoreDb;
import com.vmware.vidm.crypto.datastore.liquibase.conversion.CryptoEncryptionKeystoreMigration;

import java.io.StringReader;
import java.math.BigInteger;
import java.nio.charset.StandardCharsets;
import java.security.KeyPair;
import java.security.KeyPairGenerator;
import java.security.Signature;
import java.security.cert.X509Certificate;
import java.security.spec.MGF1ParameterSpec;
import java.util.ArrayList;
import java.util.Base64;
import java.util.Date;
import java.util.List;
import java.util.Random;

import javax.crypto.Cipher;
import javax.crypto.spec.OAEPParameterSpec;
import javax.crypto.spec.PSource;
import javax.crypto.spec.SecretKeySpec;

import liquibase.statement.core.RawSqlStatement;

import org.bouncycastle.asn1.x500.X500Name;
import org.bouncycastle.cert.jcajce.JcaX509CertificateConverter;
import org.bouncycastle.cert.jcajce.JcaX509v3CertificateBuilder;
import org.bouncycastle.openssl.PEMParser;
import org.bouncycastle.operator.jcajce.JcaContentSignerBuilder;
import org.bouncycastle.pkcs.PKCS10CertificationRequest;
import org.bouncycastle.pkcs.jcajce.JcaPKCS10CertificationRequest;
import org.testng.annotations.BeforeClass;
import org.testng.annotations.Test;

/**
 * The crypto service's jobs through the started server, with a token the server issued. Key jobs run
 * in tenants of their own (x-tenant-id with the root service token), so the root tenant's keys stay as they are.
 */
public class CryptoJobsTest {

    private static final ObjectMapper MAPPER = new ObjectMapper();

    private String adminToken;

    @BeforeClass
    public void start() throws Exception {
        adminToken = TestServer.adminToken();
    }

    private static String newTenant() {
        return "cry" + Long.toHexString(new Random().nextLong() & Long.MAX_VALUE);
    }

    private Reply send(String tenant, String method, String path, String body, String... more) throws Exception {
        List<String> headers = new ArrayList<>(List.of("Authorization", "Bearer " + adminToken, "x-tenant-id", tenant));
        headers.addAll(List.of(more));
        return TestServer.send(method, path, headers.toArray(new String[0]), body);
    }

    private JsonNode ok(Reply reply) throws Exception {
        assertEquals(reply.status(), 200, reply.body());
        return reply.body().isEmpty() ? null : MAPPER.readTree(reply.body());
    }

    private PKCS10CertificationRequest csr(String tenant) throws Exception {
        try (PEMParser parser = new PEMParser(new StringReader(ok(send(tenant, "GET", "/crypto/csr", null)).get("csr").asText()))) {
            return (PKCS10CertificationRequest) parser.readObject();
        }
    }

    /** The request's key in a certificate the given CA signs. */
    private static X509Certificate signed(PKCS10CertificationRequest request, X509Certificate ca, KeyPair caKeys) throws Exception {
        Date now = new Date();
        return new JcaX509CertificateConverter().setProvider(SecurityProviderHelper.getJceProvider())
                .getCertificate(new JcaX509v3CertificateBuilder(X500Name.getInstance(ca.getSubjectX500Principal().getEncoded()),
                        BigInteger.valueOf(now.getTime()), now, new Date(now.getTime() + 86_400_000L), request.getSubject(),
                        new JcaPKCS10CertificationRequest(request).setProvider(SecurityProviderHelper.getJceProvider()).getPublicKey())
                        .build(new JcaContentSignerBuilder("SHA256withRSA").setProvider(SecurityProviderHelper.getJceProvider())
                                .build(caKeys.getPrivate())));
    }

    private X509Certificate cert(String tenant, String container) throws Exception {
        return CertUtilities.parsePemCertificate(ok(send(tenant, "GET", "/crypto/" + container + "/cert", null)).get("cert").asText());
    }

    @Test
    public void rootAndHealthAnswer() throws Exception {
        TestServer.baseUrl();
        Reply root = TestServer.send("GET", "/crypto", null, null);
        assertEquals(root.status(), 200);
        assertTrue(MAPPER.readTree(root.body()).get("_links").has("encrypt"), root.body());
        assertEquals(TestServer.send("GET", "/crypto/health", null, null).body(), "true");
        assertEquals(TestServer.send("GET", "/crypto/health/ready", null, null).body(), "true");
    }

    @Test
    public void algorithmsListLeavesOutSha1() throws Exception {
        JsonNode algorithms = ok(send("ROOT", "GET", "/crypto/algorithms", null)).get("algorithms");
        assertTrue(algorithms.size() >= 2, algorithms.toString());
        for (JsonNode algorithm : algorithms) {
            assertFalse(algorithm.get("signingAlgorithm").asText().toUpperCase().contains("SHA1"), algorithm.toString());
        }
        assertEquals(TestServer.send("GET", "/crypto/algorithms", new String[] {"x-tenant-id", "ROOT"}, null).status(), 401);
    }

    @Test
    public void encryptedTextAndBytesDecryptOnlyWithTheirContext() throws Exception {
        String tenant = newTenant();
        JsonNode encrypted = ok(send(tenant, "POST", "/crypto/encrypter",
                "{\"plainText\":\"secret text\",\"encryptionContext\":{\"purpose\":\"test\"}}",
                "Content-Type", "application/vnd.vmware.vidm.crypto.encryption.request.text+json"));
        String cipherText = encrypted.get("cipherText").asText();
        String textAccept = "application/vnd.vmware.vidm.crypto.decryption.response.text+json";
        String decryptType = "application/vnd.vmware.vidm.crypto.decryption.request+json";
        JsonNode decrypted = ok(send(tenant, "POST", "/crypto/decrypter",
                "{\"cipherText\":\"" + cipherText + "\",\"encryptionContext\":{\"purpose\":\"test\"}}",
                "Content-Type", decryptType, "Accept", textAccept));
        assertEquals(decrypted.get("plainText").asText(), "secret text");

        // another value for the context, another tenant: refused
        Reply otherContext = send(tenant, "POST", "/crypto/decrypter",
                "{\"cipherText\":\"" + cipherText + "\",\"encryptionContext\":{\"purpose\":\"other\"}}",
                "Content-Type", decryptType, "Accept", textAccept);
        assertEquals(otherContext.status(), 400, otherContext.body());
        Reply otherTenant = send(newTenant(), "POST", "/crypto/decrypter",
                "{\"cipherText\":\"" + cipherText + "\",\"encryptionContext\":{\"purpose\":\"test\"}}",
                "Content-Type", decryptType, "Accept", textAccept);
        assertEquals(otherTenant.status(), 400, otherTenant.body());

        // bytes travel as base64 of their base64 form, both ways
        byte[] data = {0, 1, 2, (byte) 250, 127};
        String b64 = Base64.getEncoder().encodeToString(data);
        String wire = Base64.getEncoder().encodeToString(b64.getBytes(StandardCharsets.US_ASCII));
        String byteCipher = ok(send(tenant, "POST", "/crypto/encrypter", "{\"b64Data\":\"" + wire + "\"}",
                "Content-Type", "application/vnd.vmware.vidm.crypto.encryption.request.byte+json")).get("cipherText").asText();
        JsonNode bytes = ok(send(tenant, "POST", "/crypto/decrypter", "{\"cipherText\":\"" + byteCipher + "\"}",
                "Content-Type", decryptType, "Accept", "application/vnd.vmware.vidm.crypto.decryption.response.byte+json"));
        byte[] returned = Base64.getDecoder().decode(new String(Base64.getDecoder().decode(bytes.get("b64Data").asText()),
                StandardCharsets.US_ASCII));
        assertEquals(returned, data);

        Reply empty = send(tenant, "POST", "/crypto/encrypter", "{\"encryptionContext\":{}}",
                "Content-Type", "application/vnd.vmware.vidm.crypto.encryption.request.text+json");
        assertEquals(empty.status(), 400, empty.body());
    }

    // Every pair of the context must match, one the caller adds as well as one it leaves out
    @Test
    public void textDoesNotDecryptWithAnotherSetOfContextPairs() throws Exception {
        String tenant = newTenant();
        String cipherText = ok(send(tenant, "POST", "/crypto/encrypter",
                "{\"plainText\":\"secret text\",\"encryptionContext\":{\"purpose\":\"test\"}}",
                "Content-Type", "application/vnd.vmware.vidm.crypto.encryption.request.text+json")).get("cipherText").asText();
        for (String context : List.of("{\"purpose\":\"test\",\"owner\":\"other\"}", "{}")) {
            Reply reply = send(tenant, "POST", "/crypto/decrypter",
                    "{\"cipherText\":\"" + cipherText + "\",\"encryptionContext\":" + context + "}",
                    "Content-Type", "application/vnd.vmware.vidm.crypto.decryption.request+json",
                    "Accept", "application/vnd.vmware.vidm.crypto.decryption.response.text+json");
            assertEquals(reply.status(), 400, context + " " + reply.body());
        }
    }

    @Test
    public void jwtKeysRotateAndArePublishedAsJwks() throws Exception {
        String tenant = newTenant();
        assertEquals(send(tenant, "GET", "/crypto/jwt/jwks", null).status(), 404);
        JsonNode first = ok(send(tenant, "POST", "/crypto/jwt/keys?algorithmId=ALG_RSA_2048_SHA256", null));
        assertEquals(first.get("algorithmId").asText(), "ALG_RSA_2048_SHA256");
        Thread.sleep(1100); // the kid is the certificate's start in whole seconds
        ok(send(tenant, "POST", "/crypto/jwt/keys?algorithmId=ALG_RSA_2048_SHA256", null));

        JsonNode keys = ok(send(tenant, "GET", "/crypto/jwt/jwks", null)).get("keys");
        assertEquals(keys.size(), 2, keys.toString());
        String active = ok(send(tenant, "GET", "/crypto/jwt/signing-key", null)).get("kid").asText();
        String old = keys.get(0).get("kid").asText().equals(active) ? keys.get(1).get("kid").asText() : keys.get(0).get("kid").asText();
        assertNotEquals(old, active);
        assertEquals(cert(tenant, "jwt").getSubjectX500Principal().getName().contains(tenant.toUpperCase() + ":JWT"), true);

        // public: no token needed
        String[] anonymous = {"x-tenant-id", tenant};
        assertEquals(ok(TestServer.send("GET", "/crypto/jwt/jwks", anonymous, null)).get("keys").size(), 2);
        assertEquals(ok(TestServer.send("GET", "/crypto/jwt/signing-key", anonymous, null)).get("kid").asText(), active);
        assertTrue(ok(TestServer.send("GET", "/crypto/jwt/cert", anonymous, null)).has("cert"));

        // the active key can't be revoked, the old one once
        assertEquals(send(tenant, "DELETE", "/crypto/jwt/keys/" + active, null).status(), 400);
        ok(send(tenant, "DELETE", "/crypto/jwt/keys/" + old, null));
        assertEquals(send(tenant, "DELETE", "/crypto/jwt/keys/" + old, null).status(), 409);
        assertEquals(ok(send(tenant, "GET", "/crypto/jwt/jwks", null)).get("keys").size(), 1);

        // one active key: nothing to revert to
        assertEquals(send(tenant, "DELETE", "/crypto/jwt/revert", null).status(), 400);
        ok(send(tenant, "DELETE", "/crypto/jwt/keys", null));
        assertEquals(send(tenant, "GET", "/crypto/jwt/jwks", null).status(), 404);

        Reply badAlgorithm = send(tenant, "POST", "/crypto/saml/keys?algorithmId=NO_SUCH_ALGORITHM", null);
        assertEquals(badAlgorithm.status(), 400);
        assertTrue(badAlgorithm.body().contains("invalid.algorithm"), badAlgorithm.body());
        assertEquals(send(tenant, "GET", "/crypto/saml/jwks", null).status(), 400);
    }

    // A new SAML key replaces the primary one
    @Test
    public void newSamlKeyReplacesThePrimaryKey() throws Exception {
        String tenant = newTenant();
        ok(send(tenant, "POST", "/crypto/saml/keys?algorithmId=ALG_RSA_2048_SHA256", null));
        X509Certificate before = cert(tenant, "saml");
        ok(send(tenant, "POST", "/crypto/saml/keys?algorithmId=ALG_RSA_3072_SHA256", null));
        X509Certificate after = cert(tenant, "saml");
        assertNotEquals(after.getPublicKey(), before.getPublicKey());
        assertEquals(send(tenant, "DELETE", "/crypto/saml/revert", null).status(), 400);
    }

    @Test
    public void signatureVerifiesWithThePublishedCertAndWrappedKeysUnwrap() throws Exception {
        String tenant = newTenant();
        ok(send(tenant, "POST", "/crypto/saml/keys?algorithmId=ALG_RSA_2048_SHA256", null));
        ok(send(tenant, "POST", "/crypto/samlenc/keys?algorithmId=ALG_RSA_2048_SHA256", null));

        byte[] data = "data to sign".getBytes(StandardCharsets.UTF_8);
        JsonNode signed = ok(send(tenant, "POST", "/crypto/saml/signature",
                "{\"b64Data\":\"" + Base64.getEncoder().encodeToString(data) + "\"}",
                "Content-Type", "application/vnd.vmware.vidm.crypto.signature.request+json"));
        Signature verifier = Signature.getInstance("SHA256withRSA", SecurityProviderHelper.getJceProvider());
        verifier.initVerify(cert(tenant, "saml").getPublicKey());
        verifier.update(data);
        assertTrue(verifier.verify(Base64.getDecoder().decode(signed.get("b64Data").asText())));

        byte[] key = new byte[16];
        new Random().nextBytes(key);
        Cipher cipher = Cipher.getInstance("RSA/NONE/OAEPPadding", SecurityProviderHelper.getJceProvider());
        cipher.init(Cipher.WRAP_MODE, cert(tenant, "samlenc").getPublicKey(),
                new OAEPParameterSpec("SHA-256", "MGF1", MGF1ParameterSpec.SHA256, PSource.PSpecified.DEFAULT));
        String wrapped = Base64.getEncoder().encodeToString(cipher.wrap(new SecretKeySpec(key, "AES")));
        String unwrapType = "application/vnd.vmware.vidm.crypto.unwrap.request+json";
        JsonNode unwrapped = ok(send(tenant, "POST", "/crypto/samlenc/unwrapper",
                "{\"cipherText\":\"" + wrapped + "\",\"encryptionAlgorithm\":\"RSA/NONE/OAEPPadding\","
                        + "\"oaepDigestAlgorithm\":\"SHA-256\",\"oaepMgfDigestAlgorithm\":\"SHA-256\"}",
                "Content-Type", unwrapType));
        assertEquals(Base64.getDecoder().decode(unwrapped.get("b64Data").asText()), key);

        Reply missing = send(tenant, "POST", "/crypto/samlenc/unwrapper", "{\"encryptionAlgorithm\":\"RSA/NONE/OAEPPadding\"}",
                "Content-Type", unwrapType);
        assertEquals(missing.status(), 400);
        assertEquals(send(tenant, "POST", "/crypto/jwt/unwrapper", "{\"cipherText\":\"" + wrapped + "\"}",
                "Content-Type", unwrapType).status(), 400);
    }

    @Test
    public void csrIsSignedElsewhereAndInstalledAsSamlCert() throws Exception {
        String tenant = newTenant();
        String csrType = "application/vnd.vmware.vidm.crypto.csr.request+json";
        JsonNode created = ok(send(tenant, "POST", "/crypto/csr",
                "{\"subjectDn\":\"CN=sp.example.com, O=Example, C=US\",\"algorithmId\":\"ALG_RSA_2048_SHA256\",\"certName\":\"sp\"}",
                "Content-Type", csrType));
        assertEquals(created.get("certName").asText(), "sp");
        PKCS10CertificationRequest request = csr(tenant);
        assertEquals(request.getSubject().toString().contains("CN=sp.example.com"), true, request.getSubject().toString());

        // a CA of the test's own signs it
        KeyPairGenerator generator = KeyPairGenerator.getInstance("RSA", SecurityProviderHelper.getJceProvider());
        generator.initialize(2048);
        KeyPair caKeys = generator.generateKeyPair();
        X509Certificate ca = CertificateGenerator.aRootCaCert(caKeys, "CN=Test CA").generate();
        X509Certificate signed = signed(request, ca, caKeys);
        String certType = "application/vnd.vmware.vidm.crypto.certificate+json";
        ok(send(tenant, "PATCH", "/crypto/csr", MAPPER.writeValueAsString(MAPPER.createObjectNode()
                .put("cert", CertUtilities.convertCertToPemFormat(signed))), "Content-Type", certType));
        X509Certificate installed = cert(tenant, "saml");
        assertEquals(installed.getIssuerX500Principal(), ca.getSubjectX500Principal());
        assertEquals(installed.getPublicKey(), signed.getPublicKey());
        assertEquals(send(tenant, "GET", "/crypto/csr", null).status(), 404);

        // a second CSR is dropped without touching the installed cert
        ok(send(tenant, "POST", "/crypto/csr", "{\"subjectDn\":\"CN=next.example.com\",\"algorithmId\":\"ALG_RSA_2048_SHA256\"}",
                "Content-Type", csrType));
        ok(send(tenant, "DELETE", "/crypto/csr", null));
        assertEquals(send(tenant, "GET", "/crypto/csr", null).status(), 404);
        assertEquals(cert(tenant, "saml").getPublicKey(), signed.getPublicKey());

        // Revert: a renewal CSR's cert is a second active key, which wins until it is reverted
        ok(send(tenant, "POST", "/crypto/csr?isSAMLMetadataRenewalEnabled=true",
                "{\"subjectDn\":\"CN=renewed.example.com\",\"algorithmId\":\"ALG_RSA_2048_SHA256\",\"certName\":\"renewed\"}", "Content-Type", csrType));
        X509Certificate renewed = signed(csr(tenant), ca, caKeys);
        ok(send(tenant, "PATCH", "/crypto/csr", MAPPER.writeValueAsString(MAPPER.createObjectNode()
                .put("cert", CertUtilities.convertCertToPemFormat(renewed))), "Content-Type", certType));
        assertEquals(cert(tenant, "saml").getPublicKey(), renewed.getPublicKey());
        ok(send(tenant, "DELETE", "/crypto/saml/revert", null));
        assertEquals(cert(tenant, "saml").getPublicKey(), signed.getPublicKey());

        assertEquals(send(tenant, "PATCH", "/crypto/csr", "{\"cert\":\"\"}", "Content-Type", certType).status(), 400);
        assertEquals(send(tenant, "POST", "/crypto/csr", "{\"subjectDn\":\"CN=x\"}", "Content-Type", csrType).status(), 400);
    }

    // Only a one-time token in the "ACS " header opens it
    @Test
    public void bootstrapSignatureNeedsAKnownOneTimeToken() throws Exception {
        String type = "application/vnd.vmware.vidm.crypto.signature.request+json";
        Reply noHeader = TestServer.send("POST", "/crypto/jwt/ota/signature",
                new String[] {"x-tenant-id", "ROOT", "Content-Type", type}, "{\"b64Data\":\"aGVsbG8=\"}");
        assertEquals(noHeader.status(), 401);
        assertTrue(noHeader.body().contains("ota.header.not.present"), noHeader.body());
        Reply unknown = TestServer.send("POST", "/crypto/jwt/ota/signature",
                new String[] {"x-tenant-id", "ROOT", "Content-Type", type, "Authorization", "ACS unknown-one-time-token"},
                "{\"b64Data\":\"aGVsbG8=\"}");
        assertEquals(unknown.status(), 400);
    }

    // The one-time token ACS issues for its bootstrap (self-auth) token opens, once, the signing of a
    // JWT's header.payload with the tenant's JWT key; spent, it opens neither the signing nor ACS's validation
    @Test
    public void bootstrapSignatureWithAnIssuedOneTimeToken() throws Exception {
        String tenant = newTenant();
        ok(send(tenant, "POST", "/crypto/jwt/keys?algorithmId=ALG_RSA_2048_SHA256", null));
        BootstrapOtaCacheService otas = TestServer.context().getBean(BootstrapOtaCacheService.class);
        String ota = otas.generateOTA().join();
        Base64.Encoder url = Base64.getUrlEncoder().withoutPadding();
        byte[] signingInput = (url.encodeToString("{\"alg\":\"RS256\",\"typ\":\"JWT\"}".getBytes(StandardCharsets.UTF_8)) + "."
                + url.encodeToString("{\"sub\":\"acs-service\"}".getBytes(StandardCharsets.UTF_8))).getBytes(StandardCharsets.UTF_8);
        String[] headers = {"x-tenant-id", tenant, "Content-Type", "application/vnd.vmware.vidm.crypto.signature.request+json",
                "Authorization", "ACS " + ota};
        String body = "{\"b64Data\":\"" + Base64.getEncoder().encodeToString(signingInput) + "\"}";
        JsonNode signed = ok(TestServer.send("POST", "/crypto/jwt/ota/signature?alg=SHA256withRSA", headers, body));
        Signature verifier = Signature.getInstance("SHA256withRSA", SecurityProviderHelper.getJceProvider());
        verifier.initVerify(cert(tenant, "jwt").getPublicKey());
        verifier.update(signingInput);
        assertTrue(verifier.verify(Base64.getDecoder().decode(signed.get("b64Data").asText())));
        assertEquals(TestServer.send("POST", "/crypto/jwt/ota/signature?alg=SHA256withRSA", headers, body).status(), 400);

        String[] validate = {"x-tenant-id", "ROOT", "Content-Type", "application/vnd.vmware.horizon.manager.bootstrap.ota+json"};
        assertEquals(TestServer.send("POST", "/acs/ota/validate", validate, "{\"ota\":\"" + ota + "\"}").status(), 400);
        String fresh = otas.generateOTA().join();
        Reply valid = TestServer.send("POST", "/acs/ota/validate", validate, "{\"ota\":\"" + fresh + "\"}");
        assertEquals(valid.status(), 200, valid.body());
        headers[headers.length - 1] = "ACS " + fresh;
        assertEquals(TestServer.send("POST", "/crypto/jwt/ota/signature?alg=SHA256withRSA", headers, body).status(), 400);
    }

    // The keystore's first row comes from "<version>::<password>" and the salt when both are set; a password
    // without that form gets a generated keystore, as when the properties are absent
    @Test
    public void keystoreMigrationGeneratesAKeystoreForAPasswordWithoutVersion() {
        try {
            System.setProperty("broker.encryption.salt", "salt");
            System.setProperty("broker.encryption.key", "3::secret");
            String given = ((RawSqlStatement) new CryptoEncryptionKeystoreMigration().generateStatements(null)[0]).getSql();
            assertTrue(given.contains("VALUES (3, 'secret', 'salt', "), given);
            System.setProperty("broker.encryption.key", "secret");
            String generated = ((RawSqlStatement) new CryptoEncryptionKeystoreMigration().generateStatements(null)[0]).getSql();
            assertTrue(generated.matches(".*VALUES \\(1, '[^']{64}', '[^']{68}', \\d+\\);"), generated);
        } finally {
            System.clearProperty("broker.encryption.key");
            System.clearProperty("broker.encryption.salt");
        }
    }

    // A stored keystore row keeps the password and salt it was written with when a changed copy of it is saved
    @Test
    public void storedKeystoreRowIsNotRewritten() throws Exception {
        CryptoEncryptionKeystoreRepository keystores = TestServer.context().getBean(CryptoEncryptionKeystoreRepository.class);
        int version = Integer.MAX_VALUE - new Random().nextInt(1000);
        CryptoEncryptionKeystoreDb row = new CryptoEncryptionKeystoreDb();
        row.withVersion(version).withEncryptionPassword("password").withEncryptionSalt("c2FsdA==").withCurrentTimestamp();
        keystores.saveAndFlush(row);
        try {
            row.setEncryptionPassword("changed");
            row.setEncryptionSalt("Y2hhbmdlZA==");
            keystores.saveAndFlush(row);
            CryptoEncryptionKeystoreDb stored = keystores.findAll().stream().filter(k -> k.getVersion() == version).findFirst().orElseThrow();
            assertEquals(stored.getEncryptionPassword() + " " + stored.getEncryptionSalt(), "password c2FsdA==");
        } finally {
            keystores.delete(row);
        }
    }
}
