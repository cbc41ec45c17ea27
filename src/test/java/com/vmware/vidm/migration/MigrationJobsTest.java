package com.vmware.vidm.migration;

import static org.testng.Assert.assertEquals;
import static org.testng.Assert.assertFalse;
import static org.testng.Assert.assertTrue;

import com.fasterxml.jackson.databind.JsonNode;
import com.fasterxml.jackson.databind.ObjectMapper;
import com.fasterxml.jackson.databind.node.ObjectNode;
import com.vmware.vidm.accesscontrol.TestServer;
import com.vmware.vidm.accesscontrol.TestServer.Reply;

import java.math.BigInteger;
import java.net.ServerSocket;
import java.nio.file.Files;
import java.nio.file.Path;
import java.security.KeyPair;
import java.security.KeyPairGenerator;
import java.util.Base64;
import java.util.Date;
import java.util.List;
import java.util.UUID;
import java.util.stream.Stream;

import org.apache.sshd.common.file.virtualfs.VirtualFileSystemFactory;
import org.apache.sshd.server.SshServer;
import org.apache.sshd.server.keyprovider.SimpleGeneratorHostKeyProvider;
import org.apache.sshd.sftp.server.SftpSubsystemFactory;
import org.bouncycastle.asn1.x500.X500Name;
import org.bouncycastle.cert.jcajce.JcaX509v3CertificateBuilder;
import org.bouncycastle.operator.jcajce.JcaContentSignerBuilder;
import org.springframework.core.env.Environment;
import org.testng.annotations.AfterClass;
import org.testng.annotations.BeforeClass;
import org.testng.annotations.Test;

/**
 * Migration jobs (MIG-*) through the started server, with a token of the seeded admin client of tenant ROOT: a real
 * SFTP server (Apache MINA sshd) takes the backups, and the appliance stand-in (stubs.appliance) is the old appliance.
 */
public class MigrationJobsTest {

    private static final ObjectMapper JSON = new ObjectMapper();
    private static final String APPLIANCE_CLIENT = "mig-client";
    private static final String APPLIANCE_SECRET = "mig-secret-" + UUID.randomUUID();

    private String token;
    private SshServer sftp;
    private Path sftpRoot;
    private com.sun.net.httpserver.HttpServer appliance;

    @BeforeClass
    public void setUp() throws Exception {
        token = TestServer.adminToken();
        sftpRoot = Files.createTempDirectory("migration-sftp");
        sftp = SshServer.setUpDefaultServer();
        sftp.setHost("127.0.0.1");
        try (ServerSocket socket = new ServerSocket(0)) {
            sftp.setPort(socket.getLocalPort());
        }
        sftp.setKeyPairProvider(new SimpleGeneratorHostKeyProvider(sftpRoot.resolveSibling(sftpRoot.getFileName() + ".hostkey")));
        sftp.setPasswordAuthenticator((user, password, session) -> "mig".equals(user) && "mig-pass".equals(password));
        sftp.setSubsystemFactories(List.of(new SftpSubsystemFactory()));
        sftp.setFileSystemFactory(new VirtualFileSystemFactory(sftpRoot));
        sftp.start();
        appliance = stubs.appliance.ApplianceStub.start(0, APPLIANCE_CLIENT, APPLIANCE_SECRET);
        // the settings file an installed server keeps at this fixed path, whose secrets a migration backs up
        Environment settings = TestServer.context().getEnvironment();
        Path file = Files.createDirectories(Path.of("/opt/vmware/idm/accesscontrol/config")).resolve("application.properties");
        Files.writeString(file, "accesscontrol.auth.client.secret.encrypted=" + settings.getProperty("accesscontrol.auth.client.secret.encrypted")
                + "\ncrypto.masterKeyStorePwd=" + settings.getProperty("crypto.masterKeyStorePwd") + "\n");
    }

    @AfterClass(alwaysRun = true)
    public void tearDown() throws Exception {
        if (sftp != null) {
            sftp.stop(true);
        }
        if (appliance != null) {
            appliance.stop(0);
        }
    }

    private Reply send(String method, String path, String body) throws Exception {
        return TestServer.send(method, path, new String[] {"Authorization", "Bearer " + token, "x-tenant-id", "ROOT",
                "Content-Type", "application/json", "Accept", "application/json"}, body);
    }

    private static JsonNode json(Reply reply) throws Exception {
        return JSON.readTree(reply.body());
    }

    private String fingerprint() throws Exception {
        Reply reply = send("POST", "/migration/sftp-fingerprint", "{\"host\":\"127.0.0.1\",\"port\":" + sftp.getPort() + "}");
        assertEquals(reply.status(), 200, reply.body());
        return json(reply).get("fingerprint").asText();
    }

    private ObjectNode sftpDetails(String path) throws Exception {
        return JSON.createObjectNode().put("host", "127.0.0.1").put("port", sftp.getPort()).put("username", "mig")
                .put("password", "mig-pass").put("path", path).put("fingerprint", fingerprint());
    }

    private ObjectNode migrationRequest(String applianceSecret) throws Exception {
        ObjectNode request = JSON.createObjectNode();
        request.putObject("target_system").put("uri", "http://127.0.0.1:" + appliance.getAddress().getPort())
                .put("client_id", APPLIANCE_CLIENT).put("client_secret", applianceSecret);
        request.set("sftp_details", sftpDetails(""));
        return request;
    }

    /** Polls the run's status until the status at the pointer leaves (CANCEL_)IN_PROGRESS (a migration waits a minute in it). */
    private JsonNode finalStatus(String runId, String pointer) throws Exception {
        for (long deadline = System.currentTimeMillis() + 120_000; System.currentTimeMillis() < deadline; Thread.sleep(500)) {
            Reply status = send("GET", "/migration/status?runId=" + runId, null);
            assertEquals(status.status(), 200, status.body());
            if (!json(status).at(pointer).asText().endsWith("IN_PROGRESS")) {
                return json(status);
            }
        }
        throw new AssertionError("run " + runId + " still in progress");
    }

    private static long files(Path folder, String suffix) throws Exception {
        if (!Files.isDirectory(folder)) {
            return 0;
        }
        try (Stream<Path> paths = Files.walk(folder)) {
            return paths.filter(path -> path.toString().endsWith(suffix)).count();
        }
    }

    @Test
    public void rootAnswersWithoutToken() throws Exception {
        Reply root = TestServer.send("GET", "/migration", null, null);
        assertEquals(root.status(), 200, root.body());
        assertEquals(json(root).at("/_links/self/href").asText(), "/migration");
    }

    /** The fingerprint is read from the SFTP server's host key; a port where none listens answers 400. */
    @Test
    public void sftpFingerprintIsReadFromTheServer() throws Exception {
        assertTrue(fingerprint().startsWith("SHA256:"));
        int closed;
        try (ServerSocket socket = new ServerSocket(0)) {
            closed = socket.getLocalPort();
        }
        assertEquals(send("POST", "/migration/sftp-fingerprint", "{\"host\":\"127.0.0.1\",\"port\":" + closed + "}").status(), 400);
    }

    /**
     * db-action: a backup streams every table of the schema as CSV to the SFTP server, then the
     * configuration files (the key stores of crypto.configstore.path) and the secrets, and its run is read back; its
     * metadata is written and read.
     */
    @Test
    public void dbActionBacksUpTablesToSftpAndKeepsMetadata() throws Exception {
        ObjectNode request = JSON.createObjectNode().put("action", "BACKUP");
        request.set("sftp_details", sftpDetails("db-action"));
        Reply started = send("POST", "/migration/db-action", request.toString());
        assertEquals(started.status(), 200, started.body());
        assertEquals(json(started).get("status").asText(), "BACKUP_IN_PROGRESS");
        String runId = json(started).get("migration_run_id").asText();
        JsonNode status = finalStatus(runId, "/steps/0/status");
        assertEquals(status.at("/steps/0/step").asText(), "BACKUP", status.toString());
        assertEquals(status.at("/steps/0/status").asText(), "SUCCESS", status.toString());
        assertTrue(files(sftpRoot.resolve("db-action"), "ACS_OAuth2Client.csv") == 1, status.toString());
        assertTrue(files(sftpRoot.resolve("db-action"), ".csv") > 50);
        assertEquals(files(sftpRoot.resolve("db-action"), "masterkeys.bcfks") + files(sftpRoot.resolve("db-action"), "secrets.json"), 2);

        Reply put = send("PUT", "/migration/" + runId + "/meta-data", "{\"meta_data\":{\"stage\":\"backup\",\"ticket\":\"42\"}}");
        assertEquals(put.status(), 200, put.body());
        Reply got = send("GET", "/migration/" + runId + "/meta-data", null);
        assertEquals(json(got).get("meta_data"), JSON.readTree("{\"stage\":\"backup\",\"ticket\":\"42\"}"));
        assertEquals(send("GET", "/migration/" + UUID.randomUUID() + "/meta-data", null).status(), 404);
        assertEquals(send("GET", "/migration/not-a-uuid/meta-data", null).status(), 400);
    }

    /**
     * Prechecks and cleanup/credentials: with an identity provider and a token signing key in the
     * CUSTOMER tenant, every precheck passes against the SFTP server and the appliance (a wrong appliance secret fails
     * the client check); a started migration copies the appliance's OAuth2 client, turns read-only mode on on both
     * sides, backs up the embedded server and the appliance, has the appliance restore the embedded backup and then
     * checks that the appliance signs its tokens with the CUSTOMER key: SUCCESS, read-only mode staying on. A cancel
     * rolls the appliance back to its own backup and turns read-only mode off; the run's SFTP data is cleaned up, and
     * once its SFTP credentials are deleted a cleanup can't log in any more.
     */
    @Test
    public void prechecksPassAndMigrationRunsToSuccessAndIsCancelled() throws Exception {
        createCustomerIdentityProvider();
        Reply signingKey = TestServer.send("POST", "/crypto/jwt/keys?algorithmId=ALG_RSA_2048_SHA256",
                new String[] {"Authorization", "Bearer " + token, "x-tenant-id", "CUSTOMER"}, null);
        assertEquals(signingKey.status(), 200, signingKey.body());
        Reply prechecks = send("POST", "/migration/prechecks", migrationRequest(APPLIANCE_SECRET).toString());
        assertEquals(prechecks.status(), 200, prechecks.body());
        assertEquals(json(prechecks).get("validations").size(), 7);
        json(prechecks).get("validations").forEach(validation ->
                assertEquals(validation.get("validation").asText(), "SUCCESS", prechecks.body()));
        Reply wrongSecret = send("POST", "/migration/prechecks", migrationRequest("wrong").toString());
        assertTrue(wrongSecret.body().contains("{\"validation\":\"FAILURE\",\"validationType\":\"TargetVIDBClientValidation\""),
                wrongSecret.body());

        Reply started = send("POST", "/migration/invoke", migrationRequest(APPLIANCE_SECRET).toString());
        assertEquals(started.status(), 200, started.body());
        String runId = json(started).get("migration_run_id").asText();
        JsonNode status = finalStatus(runId, "/status");
        assertEquals(status.get("status").asText(), "SUCCESS", status.toString());
        assertEquals(readOnly(), "ON");
        // once done, the run removes its backup from the SFTP server (the appliance's own backup stays for a cancel)
        Path backup = sftpRoot.resolve("vcf/vidb/migration/127.0.0.1");
        for (long deadline = System.currentTimeMillis() + 20_000; Files.exists(backup) && System.currentTimeMillis() < deadline; ) {
            Thread.sleep(200);
        }
        assertFalse(Files.exists(backup));
        assertTrue(Files.exists(sftpRoot.resolve("appliance-state.json")));

        Reply cancel = send("DELETE", "/migration/invoke?runId=" + runId, null);
        assertEquals(cancel.status(), 200, cancel.body());
        assertEquals(json(cancel).get("status").asText(), "CANCEL_IN_PROGRESS");
        assertEquals(send("DELETE", "/migration/invoke?runId=" + runId, null).status(), 400);
        assertEquals(finalStatus(runId, "/status").get("status").asText(), "CANCEL_SUCCESS");
        // the run is marked cancelled before read-only mode is turned off again
        for (long deadline = System.currentTimeMillis() + 20_000; !readOnly().equals("OFF") && System.currentTimeMillis() < deadline; ) {
            Thread.sleep(500);
        }
        assertEquals(readOnly(), "OFF");

        Reply cleanup = send("POST", "/migration/" + runId + "/sftp-cleanup?isFullCleanup=true", null);
        assertEquals(cleanup.status(), 200, cleanup.body());
        assertFalse(Files.exists(sftpRoot.resolve("vcf/vidb/migration")));
        assertEquals(send("DELETE", "/migration/" + runId + "/sftp-credentials", null).status(), 204);
        assertEquals(send("POST", "/migration/" + runId + "/sftp-cleanup?isFullCleanup=true", null).status(), 500);
    }

    /** The embedded server's read-only mode: ON or OFF. */
    private String readOnly() throws Exception {
        return json(TestServer.send("GET", "/acs/read-only", new String[] {"Authorization", "Bearer " + token, "x-tenant-id", "ROOT"}, null))
                .get("status").asText();
    }

    /** A SAML identity provider in tenant CUSTOMER, the tenant an embedded server migrates. */
    private void createCustomerIdentityProvider() throws Exception {
        KeyPairGenerator generator = KeyPairGenerator.getInstance("RSA");
        generator.initialize(2048);
        KeyPair keys = generator.generateKeyPair();
        X500Name name = new X500Name("CN=migration-idp");
        long now = System.currentTimeMillis();
        byte[] certificate = new JcaX509v3CertificateBuilder(name, BigInteger.valueOf(now), new Date(now - 60_000),
                new Date(now + 86_400_000L), name, keys.getPublic())
                .build(new JcaContentSignerBuilder("SHA256withRSA").build(keys.getPrivate())).getEncoded();
        String metadata = "<md:EntityDescriptor xmlns:md=\"urn:oasis:names:tc:SAML:2.0:metadata\" entityID=\"https://idp.example.test/mig\">"
                + "<md:IDPSSODescriptor protocolSupportEnumeration=\"urn:oasis:names:tc:SAML:2.0:protocol\">"
                + "<md:KeyDescriptor use=\"signing\"><ds:KeyInfo xmlns:ds=\"http://www.w3.org/2000/09/xmldsig#\"><ds:X509Data>"
                + "<ds:X509Certificate>" + Base64.getEncoder().encodeToString(certificate) + "</ds:X509Certificate>"
                + "</ds:X509Data></ds:KeyInfo></md:KeyDescriptor>"
                + "<md:SingleSignOnService Binding=\"urn:oasis:names:tc:SAML:2.0:bindings:HTTP-POST\""
                + " Location=\"https://idp.example.test/sso\"/></md:IDPSSODescriptor></md:EntityDescriptor>";
        ObjectNode idp = JSON.createObjectNode().put("idpName", "migration-idp-" + now).put("idpType", "SAML")
                .put("samlMetadata", metadata).put("requestPreferredBinding", "urn:oasis:names:tc:SAML:2.0:bindings:HTTP-POST");
        idp.putObject("samlNameIdUserAttributeMapping").put("urn:oasis:names:tc:SAML:1.1:nameid-format:unspecified", "userName");
        idp.putArray("authTypeList").addObject().put("authTypeUuid", UUID.randomUUID().toString())
                .put("authTypeName", "migration-password-" + now).put("authTypeDescription", "password")
                .put("samlAuthNContext", "urn:oasis:names:tc:SAML:2.0:ac:classes:PasswordProtectedTransport");
        String type = "application/vnd.vmware.vidm.federation.samlidentityprovider+json";
        Reply created = TestServer.send("POST", "/federation/identityproviders", new String[] {"Authorization", "Bearer " + token,
                "x-tenant-id", "CUSTOMER", "Content-Type", type, "Accept", type}, idp.toString());
        assertEquals(created.status(), 200, created.body());
    }
}
