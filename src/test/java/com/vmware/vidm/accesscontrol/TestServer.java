package com.vmware.vidm.accesscontrol;

import com.fasterxml.jackson.databind.ObjectMapper;
import com.fasterxml.jackson.databind.node.ObjectNode;
import com.vmware.horizon.security.SecurityProviderHelper;

import java.io.IOException;
import java.io.OutputStream;
import java.net.ServerSocket;
import java.nio.file.Files;
import java.nio.file.Path;
import java.security.KeyStore;
import java.nio.charset.StandardCharsets;
import java.security.SecureRandom;
import java.sql.Connection;
import java.sql.DriverManager;
import java.sql.Statement;
import java.util.Base64;
import java.util.HashMap;
import java.util.Map;
import java.util.UUID;
import java.util.function.Consumer;

import javax.crypto.spec.SecretKeySpec;

import org.apache.http.Header;
import org.apache.http.client.config.RequestConfig;
import org.apache.http.client.methods.CloseableHttpResponse;
import org.apache.http.client.methods.RequestBuilder;
import org.apache.http.entity.StringEntity;
import org.apache.http.impl.client.CloseableHttpClient;
import org.apache.http.impl.client.HttpClients;
import org.apache.http.util.EntityUtils;
import org.springframework.boot.SpringApplication;
import org.springframework.context.ConfigurableApplicationContext;

/**
 * The server as its start script runs it, started once for all tests of a run: on a free port, on the local
 * PostgreSQL database that .ci/run makes, with a master key store made in a temporary folder.
 */
public final class TestServer {

    /** The seeded admin client of the root tenant. */
    public static final String ADMIN_CLIENT_ID = "test-admin";
    public static final String ADMIN_CLIENT_SECRET = "test-admin-" + Long.toHexString(new SecureRandom().nextLong());
    private static final String SERVICE_CLIENT_SECRET = "acs-service-" + Long.toHexString(new SecureRandom().nextLong());

    /** Made by .ci/run beside the server's own database (-Dtest.database names another one). */
    private static final String TEST_DATABASE = "jdbc:postgresql://127.0.0.1:5432/" + System.getProperty("test.database", "security_test");

    private static ConfigurableApplicationContext context;
    private static String baseUrl;
    private static String saasUrl;
    private static String cdsUrl;
    private static String authControlUrl;
    private static String analyticsUrl;

    private TestServer() {
    }

    /** Starts the server on first use; returns its base URL, such as http://127.0.0.1:41234 */
    public static synchronized String baseUrl() throws Exception {
        if (context == null) {
            int port;
            try (ServerSocket socket = new ServerSocket(0)) {
                port = socket.getLocalPort();
            }
            Path folder = Files.createTempDirectory("security-test");
            Path keyStoreFile = folder.resolve("masterkeys.bcfks");
            // the same master key on every run: crypto keys (token signing keys) that another run stored in the
            // shared test database stay readable, which a new key could not unwrap
            String password = "security-test-master-key";
            byte[] key = java.security.MessageDigest.getInstance("SHA-256").digest(password.getBytes(StandardCharsets.UTF_8));
            KeyStore keyStore = KeyStore.getInstance("BCFKS", SecurityProviderHelper.getJceProvider());
            keyStore.load(null, null);
            keyStore.setKeyEntry("cfg:1", new SecretKeySpec(key, "AES"), password.toCharArray(), null);
            try (OutputStream out = Files.newOutputStream(keyStoreFile)) {
                keyStore.store(out, password.toCharArray());
            }
            // beside it (crypto.configstore.path) the files an installed server keeps there, which a migration backs up:
            // the store's password as start.sh writes it, and the config key store the server makes where it has none
            Files.writeString(folder.resolve("masterkeys.pass"), password);
            new com.vmware.horizon.common.utils.config.ConfigEncrypterKeyMgmt(folder.toString());
            // an admin OAuth2 client of the root tenant, seeded at start (the server deletes the file once read)
            Path seedClients = folder.resolve("seed-clients.json");
            Files.writeString(seedClients, "{\"clients\":[{\"clientId\":\"" + ADMIN_CLIENT_ID + "\",\"clientSecret\":\""
                    + ADMIN_CLIENT_SECRET + "\",\"scopes\":\"admin system operator\"},{\"clientId\":\"acs-service\",\"clientSecret\":\""
                    + SERVICE_CLIENT_SECRET + "\",\"scopes\":\"admin system\"}]}");
            System.setProperty("liquibase.should.run", "true");
            baseUrl = "http://127.0.0.1:" + port;
            // the stand-in of the configuration service (cds), on a free port, as start.sh starts it beside the server
            int cdsPort = stubs.cds.CdsStub.start(0).getAddress().getPort();
            cdsUrl = "http://127.0.0.1:" + cdsPort;
            // the stand-in of the SAAS server (sign-in service), likewise
            String saasHost = "http://127.0.0.1:" + stubs.saas.SaasStub.start(0, baseUrl).getAddress().getPort();
            saasUrl = saasHost + "/SAAS/jersey/manager/api";
            // the stand-in of the authcontrol server (the authenticating service), likewise
            authControlUrl = "http://127.0.0.1:" + stubs.authcontrol.AuthControlStub.start(0).getAddress().getPort();
            // the stand-in of the analytics service, where usage reports go (its paths are the analytics.service.* settings)
            analyticsUrl = "http://127.0.0.1:" + stubs.analytics.AnalyticsStub.start(0).getAddress().getPort();
            // the stand-in of S3, where migration reports are stored; the SDK's default chain reads these credentials
            String s3Url = "http://127.0.0.1:" + stubs.s3.S3Stub.start(0).getAddress().getPort();
            System.setProperty("aws.accessKeyId", System.getProperty("aws.accessKeyId", "local"));
            System.setProperty("aws.secretKey", System.getProperty("aws.secretKey", "local"));
            // a database of its own, emptied at each run: the keys a run stores are wrapped with its own master key
            try (Connection connection = DriverManager.getConnection(TEST_DATABASE, "security", "security");
                    Statement statement = connection.createStatement()) {
                statement.execute("drop schema if exists saas cascade");
                statement.execute("create schema saas");
            }
            context = SpringApplication.run(Server.class,
                    "--accesscontrol.http.server.port=" + port,
                    "--accesscontrol.datastore.jdbc.url=" + TEST_DATABASE + "?currentSchema=saas",
                    "--vidm.gateway.mesh.cds.api.endpoint=http://127.0.0.1:" + cdsPort,
                    "--vidm.gateway.mesh.SAAS.api.endpoint=" + saasUrl,
                    "--vidm.gateway.mesh.tokenservice.api.endpoint=" + saasHost,
                    "--vidm.gateway.mesh.authcontrol.api.endpoint=" + authControlUrl,
                    "--api.endpoint=" + baseUrl,
                    "--accesscontrol.gateway.url=" + baseUrl,
                    "--accesscontrol.saas.url=" + baseUrl,
                    "--accesscontrol.token.issuer=" + baseUrl + "/acs/token",
                    "--acs.enable.seed.data=true",
                    "--usergroup.migration.reports.s3.endpoint=" + s3Url,
                    "--usergroup.migration.reports.s3.bucketName=migration-reports",
                    "--accesscontrol.seed.clients.path=" + seedClients,
                    // the server's own service client (accesscontrol.auth.client.id), seeded above as start.sh seeds it
                    "--accesscontrol.auth.client.secret.encrypted=" + SERVICE_CLIENT_SECRET,
                    "--crypto.masterKeyStoreFile=" + keyStoreFile,
                    "--crypto.masterKeyStorePwd=" + password,
                    "--crypto.configstore.path=" + folder,
                    // the host name an installed server has, naming its folder of migration backups on the SFTP server
                    "--vidb.fqdn=127.0.0.1",
                    "--analytics.service.host=" + analyticsUrl,
                    "--analytics.service.ingest-api=/ingest",
                    "--analytics.service.ceip-api=/ceip",
                    "--analytics.service.collector-id=security-test",
                    // tenant aliases come from the SAAS stand-in (none until a test gives some), refreshed by their job
                    "--accesscontrol.tenant.service.disabled=false",
                    // the CEIP consent refresh scheduler (its job acts in APPLIANCE mode only)
                    "--ceip.refresh.enabled=true",
                    // the legacy sync client configuration API (off by default)
                    "--usergroup.sync.client.api.disable=false");
            Runtime.getRuntime().addShutdownHook(new Thread(context::close));
            // the verticle deploys after the context has started: wait until the server is ready (seed clients loaded,
            // the root tenant's keys made in the background)
            long deadline = System.currentTimeMillis() + 120_000;
            while (true) {
                try {
                    if (send("GET", "/acs/health/ready", null, null).status() == 200) {
                        break;
                    }
                } catch (IOException e) {
                    if (System.currentTimeMillis() > deadline) {
                        throw e;
                    }
                }
                if (System.currentTimeMillis() > deadline) {
                    throw new IllegalStateException("the server did not become ready");
                }
                Thread.sleep(500);
            }
            // outbound provisioning in the tests targets this server's own SCIM API, over http: the configuration
            // allows an http target (seeded false), which the server applies at its validation flags' refresh
            context.getBean(com.vmware.vidm.config.ConfigOperations.class).saveGlobalConfigItem("acs",
                    new com.vmware.vidm.config.GlobalConfigItemMedia().withService("acs")
                            .withName("outboundProvisioningHttpUrlConstraintDisabled").withValue("true"))
                    .get(10, java.util.concurrent.TimeUnit.SECONDS);
        }
        return baseUrl;
    }

    /** What the server answered: status, headers (names in lower case) and body. */
    public record Reply(int status, Map<String, String> headers, String body) {
    }

    /**
     * Sends a request to the started server. headers: name, value, name, value... (may be null); body: null for none.
     */
    public static Reply send(String method, String path, String[] headers, String body) throws IOException {
        RequestBuilder request = RequestBuilder.create(method).setUri(baseUrl + path);
        for (int i = 0; headers != null && i < headers.length; i += 2) {
            request.addHeader(headers[i], headers[i + 1]);
        }
        if (body != null) {
            request.setEntity(new StringEntity(body, StandardCharsets.UTF_8));
        }
        RequestConfig config = RequestConfig.custom().setConnectTimeout(5_000).setSocketTimeout(60_000).build();
        try (CloseableHttpClient client = HttpClients.custom().setDefaultRequestConfig(config).disableRedirectHandling().build();
                CloseableHttpResponse response = client.execute(request.build())) {
            Map<String, String> replyHeaders = new HashMap<>();
            for (Header header : response.getAllHeaders()) {
                replyHeaders.put(header.getName().toLowerCase(), header.getValue());
            }
            String text = response.getEntity() == null ? "" : EntityUtils.toString(response.getEntity(), StandardCharsets.UTF_8);
            return new Reply(response.getStatusLine().getStatusCode(), replyHeaders, text);
        }
    }

    /** An access token of the seeded admin client (client_credentials grant at /acs/token). */
    public static String adminToken() throws Exception {
        baseUrl();
        Reply reply = send("POST", "/acs/token", new String[] {"Content-Type", "application/x-www-form-urlencoded",
                "x-tenant-id", "ROOT"}, "grant_type=client_credentials&client_id=" + ADMIN_CLIENT_ID + "&client_secret=" + ADMIN_CLIENT_SECRET);
        if (reply.status() != 200) {
            throw new IllegalStateException("client_credentials failed: " + reply.status() + " " + reply.body());
        }
        return new com.fasterxml.jackson.databind.ObjectMapper().readTree(reply.body()).get("access_token").asText();
    }

    /**
     * A user's access token of the root tenant: the admin token's claims as the user's, further changed by claims, signed
     * with the tenant's JWT key and stored.
     */
    public static String userToken(String user, Consumer<ObjectNode> claims) throws Exception {
        String admin = adminToken();
        String[] parts = admin.split("\\.");
        ObjectMapper json = new ObjectMapper();
        ObjectNode payload = (ObjectNode) json.readTree(Base64.getUrlDecoder().decode(parts[1]));
        String tokenId = UUID.randomUUID().toString();
        payload.put("jti", tokenId).put("prn_type", "USER").put("sub", user);
        claims.accept(payload);
        Base64.Encoder url = Base64.getUrlEncoder().withoutPadding();
        String content = parts[0] + "." + url.encodeToString(json.writeValueAsBytes(payload));
        String info = "application/vnd.vmware.vidm.token.info+json";
        Reply signed = send("POST", "/crypto/jwt/signature?alg=SHA256withRSA", new String[] {"Authorization", "Bearer " + admin,
                "x-tenant-id", "ROOT", "Content-Type", "application/vnd.vmware.vidm.crypto.signature.request+json"},
                "{\"b64Data\":\"" + Base64.getEncoder().encodeToString(content.getBytes(StandardCharsets.UTF_8)) + "\"}");
        Reply stored = send("POST", "/token/tokens", new String[] {"Authorization", "Bearer " + admin, "x-tenant-id", "ROOT",
                "Content-Type", info, "Accept", info}, "{\"tokenId\":\"" + tokenId + "\",\"tokenType\":\"access\",\"expires\":"
                + (System.currentTimeMillis() / 1000 + 3600) + ",\"userId\":\"" + user + "\"}");
        if (signed.status() != 200 || stored.status() != 200) {
            throw new IllegalStateException("user token failed: " + signed.body() + " " + stored.body());
        }
        return content + "." + url.encodeToString(Base64.getDecoder().decode(json.readTree(signed.body()).get("b64Data").asText()));
    }

    /** The base URL of the SAAS stand-in the server calls (.../SAAS/jersey/manager/api). */
    public static synchronized String saasUrl() throws Exception {
        baseUrl();
        return saasUrl;
    }

    /** The base URL of the configuration service stand-in the server calls (.../cds/... routes below it). */
    public static synchronized String cdsUrl() throws Exception {
        baseUrl();
        return cdsUrl;
    }

    /** The base URL of the authcontrol stand-in the server calls (/authcontrol/... routes below it). */
    public static synchronized String authControlUrl() throws Exception {
        baseUrl();
        return authControlUrl;
    }

    /** The base URL of the analytics stand-in the server sends usage reports to (/ingest, /ceip). */
    public static synchronized String analyticsUrl() throws Exception {
        baseUrl();
        return analyticsUrl;
    }

    public static synchronized ConfigurableApplicationContext context() throws Exception {
        baseUrl();
        return context;
    }
}
