// A stand-in for the old appliance that a migration moves from (the server that ApplianceRestClient calls),
// which this machine doesn't have. It serves only the routes that client calls, in the appliance's CUSTOMER tenant:
// client_credentials tokens for the one OAuth2 client it is started with (POST /acs/token), health (GET /acs/health),
// that client's record (GET /acs/broker/oauth2-clients/{id}), read-only mode (POST /acs/read-only), its identity
// providers (GET /federation/identityproviders: it has none, as a migration target must), its migration prechecks
// (POST /migration/prechecks: a real SFTP log-in with the given details), and backup/restore runs over SFTP with their
// status (POST /migration/db-action, GET /migration/status): a backup uploads the stand-in's state as JSON to the
// SFTP path, a restore reads back what lies there. A restore of the embedded server's backup makes the stand-in
// sign its tokens as that server's data would have it sign them once restored: with the token signing key of tenant
// CUSTOMER in the backed-up Crypto_Keys table, unsealed with the backed-up master key store; a restore of its own
// backup (a rollback) goes back to its own opaque tokens. State is kept in memory and lost when the stand-in stops.
package stubs.appliance;

import com.amazonaws.encryptionsdk.AwsCrypto;
import com.amazonaws.encryptionsdk.CommitmentPolicy;
import com.fasterxml.jackson.databind.JsonNode;
import com.fasterxml.jackson.databind.ObjectMapper;
import com.fasterxml.jackson.databind.node.ObjectNode;
import com.fasterxml.jackson.dataformat.csv.CsvMapper;
import com.fasterxml.jackson.dataformat.csv.CsvSchema;
import com.jcraft.jsch.ChannelSftp;
import com.jcraft.jsch.JSch;
import com.jcraft.jsch.Session;
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;
import com.vmware.horizon.pki.util.CertUtilities;
import com.vmware.vidm.crypto.services.CryptoMasterKey;
import com.vmware.vidm.crypto.services.MasterKeyService;

import io.jsonwebtoken.Jwts;
import io.jsonwebtoken.SignatureAlgorithm;

import java.io.ByteArrayInputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.security.KeyStore;
import java.security.PrivateKey;
import java.util.ArrayList;
import java.util.Base64;
import java.util.Collections;
import java.util.Date;
import java.util.List;
import java.util.Map;
import java.util.TreeMap;
import java.util.UUID;
import java.util.concurrent.CompletableFuture;
import java.util.concurrent.ConcurrentHashMap;

import org.bouncycastle.jcajce.provider.BouncyCastleFipsProvider;
import org.springframework.context.annotation.AnnotationConfigApplicationContext;

public final class ApplianceStub {

    private static final ObjectMapper JSON = new ObjectMapper();

    private final String clientId;
    private final String clientSecret;
    private final Map<String, Long> tokens = new ConcurrentHashMap<>();
    private final List<JsonNode> identityProviders = new ArrayList<>();
    private volatile String readOnly = "OFF";
    /** Backup/restore runs by id, in the order started; the last one is the "latest run". */
    private final Map<String, ObjectNode> runs = new ConcurrentHashMap<>();
    private volatile String latestRun;
    private String lastBackup = "appliance-state.json";
    /** The token signing key of tenant CUSTOMER that a restored backup of the embedded server brought; null: none. */
    private volatile PrivateKey signingKey;

    private ApplianceStub(String clientId, String clientSecret) {
        this.clientId = clientId;
        this.clientSecret = clientSecret;
    }

    public static void main(String[] args) throws IOException {
        HttpServer server = start(Integer.parseInt(args[0]), args[1], args[2]);
        System.out.println("appliance stand-in on http://127.0.0.1:" + server.getAddress().getPort());
    }

    /** Starts the stand-in on 127.0.0.1 and the given port (0: a free one) with one admin OAuth2 client. */
    public static HttpServer start(int port, String clientId, String clientSecret) throws IOException {
        ApplianceStub stub = new ApplianceStub(clientId, clientSecret);
        HttpServer server = HttpServer.create(new InetSocketAddress("127.0.0.1", port), 0);
        server.createContext("/", stub::handle);
        server.start();
        return server;
    }

    private void handle(HttpExchange exchange) throws IOException {
        String path = exchange.getRequestURI().getPath();
        String method = exchange.getRequestMethod();
        byte[] body = exchange.getRequestBody().readAllBytes();
        int status = 200;
        Object reply;
        try {
            if (path.equals("/acs/health")) {
                reply = "true";
            } else if (path.equals("/acs/token") && method.equals("POST")) {
                reply = token(form(new String(body, StandardCharsets.UTF_8)));
                status = reply == null ? 401 : 200;
            } else if (!authorized(exchange)) {
                status = 401;
                reply = null;
            } else if (path.equals("/acs/broker/oauth2-clients/" + clientId) && method.equals("GET")) {
                reply = JSON.createObjectNode().put("client_id", clientId)
                        .<ObjectNode>set("scope", JSON.createArrayNode().add("admin"))
                        .set("grant_types", JSON.createArrayNode().add("client_credentials"));
            } else if (path.equals("/acs/read-only") && method.equals("POST")) {
                readOnly = JSON.readTree(body).path("status").asText();
                reply = JSON.createObjectNode().put("status", readOnly).put("reason", "MIGRATION");
            } else if (path.equals("/federation/identityproviders") && method.equals("GET")) {
                reply = JSON.createObjectNode().set("items", JSON.valueToTree(identityProviders));
            } else if (path.equals("/migration/prechecks") && method.equals("POST")) {
                reply = prechecks(JSON.readTree(body).path("sftp_details"));
            } else if (path.equals("/migration/db-action") && method.equals("POST")) {
                reply = dbAction(JSON.readTree(body));
            } else if (path.equals("/migration/status") && method.equals("GET")) {
                String runId = exchange.getRequestURI().getQuery() == null ? latestRun
                        : URLDecoder.decode(exchange.getRequestURI().getQuery().replaceFirst("^runId=", ""), StandardCharsets.UTF_8);
                reply = runId == null ? null : runs.get(runId);
                status = reply == null ? 404 : 200;
            } else {
                status = 404;
                reply = null;
            }
        } catch (RuntimeException e) {
            status = 400;
            reply = JSON.createObjectNode().put("message", String.valueOf(e.getMessage()));
        }
        byte[] out = reply == null ? new byte[0]
                : (reply instanceof String text ? text : JSON.writeValueAsString(reply)).getBytes(StandardCharsets.UTF_8);
        exchange.getResponseHeaders().set("Content-Type", reply instanceof String ? "text/plain" : "application/json");
        exchange.sendResponseHeaders(status, out.length == 0 ? -1 : out.length);
        try (OutputStream stream = exchange.getResponseBody()) {
            stream.write(out);
        }
    }

    private static Map<String, String> form(String body) {
        Map<String, String> values = new ConcurrentHashMap<>();
        for (String pair : body.split("&")) {
            String[] parts = pair.split("=", 2);
            if (parts.length == 2) {
                values.put(URLDecoder.decode(parts[0], StandardCharsets.UTF_8), URLDecoder.decode(parts[1], StandardCharsets.UTF_8));
            }
        }
        return values;
    }

    /** A client_credentials token of an hour for the known client; null for anything else. */
    private ObjectNode token(Map<String, String> form) {
        if (!"client_credentials".equals(form.get("grant_type")) || !clientId.equals(form.get("client_id"))
                || !clientSecret.equals(form.get("client_secret"))) {
            return null;
        }
        PrivateKey key = signingKey;
        String token = key == null ? UUID.randomUUID().toString() : Jwts.builder().setSubject(clientId).setIssuedAt(new Date())
                .setExpiration(new Date(System.currentTimeMillis() + 3_600_000)).signWith(key, SignatureAlgorithm.RS256).compact();
        tokens.put(token, System.currentTimeMillis() + 3_600_000);
        return JSON.createObjectNode().put("access_token", token).put("token_type", "Bearer")
                .put("scope", "admin").put("expires_in", 3600);
    }

    private boolean authorized(HttpExchange exchange) {
        String header = exchange.getRequestHeaders().getFirst("Authorization");
        Long expiry = header == null ? null : tokens.get(header.replaceFirst("^Bearer ", ""));
        return expiry != null && expiry > System.currentTimeMillis();
    }

    private ObjectNode prechecks(JsonNode sftp) {
        String sftpError = sftp.isMissingNode() || sftp.isNull() ? "SFTP details are missing" : null;
        if (sftpError == null) {
            try {
                withSftp(sftp, channel -> channel.pwd());
            } catch (Exception e) {
                sftpError = "SFTP log-in failed: " + e.getMessage();
            }
        }
        return JSON.createObjectNode().set("validations", JSON.createArrayNode()
                .add(validation("SourceVIDBSftpConnectivity", sftpError))
                .add(validation("SourceVIDBConfigured", identityProviders.isEmpty() ? "no identity providers" : null))
                // an appliance passes the version check, as the server does when not embedded
                .add(validation("VersionMatch", null)));
    }

    private static ObjectNode validation(String type, String error) {
        return JSON.createObjectNode().put("validationType", type).put("validation", error == null ? "SUCCESS" : "FAILURE")
                .put("message", error);
    }

    /**
     * Runs at once, the run keeping the outcome: a backup uploads this appliance's state under the SFTP path; a restore
     * without a path reads that back (the appliance's own backup, a rollback), a restore with a path finds the table
     * files that the embedded server's backup left there.
     */
    private ObjectNode dbAction(JsonNode request) {
        String action = request.path("action").asText();
        String runId = request.hasNonNull("migration_run_id") ? request.get("migration_run_id").asText() : UUID.randomUUID().toString();
        JsonNode sftp = request.path("sftp_details");
        String path = sftp.path("path").asText("").replaceFirst("^/+", "");
        String file = action.equals("BACKUP") || path.isEmpty() ? ownBackup(path) : null;
        String step = action.equals("BACKUP") ? "BACKUP" : "SERVICE_RESTART";
        String error = null;
        try {
            if (action.equals("BACKUP")) {
                byte[] state = JSON.writeValueAsBytes(JSON.createObjectNode().put("client_id", clientId).put("read_only", readOnly));
                withSftp(sftp, channel -> {
                    String[] folders = file.split("/");
                    for (int i = 1; i < folders.length; i++) {
                        String folder = String.join("/", java.util.Arrays.copyOf(folders, i));
                        try {
                            channel.stat(folder);
                        } catch (com.jcraft.jsch.SftpException missing) {
                            channel.mkdir(folder);
                        }
                    }
                    channel.put(new ByteArrayInputStream(state), file);
                    return null;
                });
            } else if (file != null) {
                byte[] saved = withSftp(sftp, channel -> channel.get(file).readAllBytes());
                JsonNode state = JSON.readTree(saved);
                readOnly = state.path("read_only").asText(readOnly);
                signingKey = null;
            } else if (withSftp(sftp, channel -> channel.ls(path + "/tables")).stream()
                    .noneMatch(entry -> ((ChannelSftp.LsEntry) entry).getFilename().endsWith(".csv"))) {
                throw new IOException("no table files under " + path + "/tables");
            } else {
                signingKey = withSftp(sftp, channel -> customerSigningKey(channel, path));
            }
        } catch (Exception e) {
            error = e.getMessage() == null ? e.toString() : e.getMessage();
        }
        ObjectNode stepNode = JSON.createObjectNode().put("step", step).put("status", error == null ? "SUCCESS" : "FAILED")
                .put("migration_progress_percent", error == null ? 100 : 0);
        if (error != null) {
            stepNode.put("error_type", action.equals("BACKUP") ? "BACKUP_STEP_FAILED_ERROR" : "RESTORE_STEP_FAILED_ERROR")
                    .put("error_message", error);
        }
        ObjectNode run = JSON.createObjectNode().put("migration_run_id", runId).put("status", error == null ? "SUCCESS" : "FAILED");
        run.set("steps", JSON.createArrayNode().add(stepNode));
        runs.put(runId, run);
        latestRun = runId;
        return JSON.createObjectNode().put("migration_run_id", runId)
                .put("status", action.equals("BACKUP") ? "BACKUP_IN_PROGRESS" : "RESTORE_IN_PROGRESS");
    }

    /**
     * The active token signing key of tenant CUSTOMER in the embedded server's backup under the path, or null when it
     * has none: its private key is an AWS Encryption SDK message whose data key the server wrapped with a master key of
     * its master key store (backed up under configs/, Base64, with the store's password file); the server's own
     * CryptoMasterKey, over the backed-up master keys, unwraps it.
     */
    private static PrivateKey customerSigningKey(ChannelSftp channel, String path) throws Exception {
        char[] password = new String(Base64.getDecoder().decode(channel.get(path + "/configs/masterkeys.pass").readAllBytes()),
                StandardCharsets.UTF_8).trim().toCharArray();
        KeyStore store = KeyStore.getInstance("BCFKS", new BouncyCastleFipsProvider());
        store.load(new ByteArrayInputStream(Base64.getDecoder().decode(channel.get(path + "/configs/masterkeys.bcfks").readAllBytes())), password);
        TreeMap<Integer, byte[]> masterKeys = new TreeMap<>();
        for (String alias : Collections.list(store.aliases())) {
            String[] parts = alias.split(":");
            if (parts.length == 2 && parts[0].equals("cfg")) {
                masterKeys.put(Integer.parseInt(parts[1]), store.getKey(alias, password).getEncoded());
            }
        }
        List<Map<String, String>> keys = new CsvMapper().readerForMapOf(String.class).with(CsvSchema.emptySchema().withHeader())
                .<Map<String, String>>readValues(channel.get(path + "/tables/Crypto_Keys.csv")).readAll();
        for (Map<String, String> key : keys) {
            if ("CUSTOMER:JWT".equals(key.get("keyContainer")) && "ACTIVE".equals(key.get("keyStatus"))) {
                try (AnnotationConfigApplicationContext backedUp = new AnnotationConfigApplicationContext()) {
                    backedUp.registerBean(MasterKeyService.class, () -> () -> CompletableFuture.completedFuture(masterKeys));
                    backedUp.registerBean(CryptoMasterKey.class);
                    backedUp.refresh();
                    byte[] pem = AwsCrypto.builder().withCommitmentPolicy(CommitmentPolicy.ForbidEncryptAllowDecrypt).build()
                            .decryptData(backedUp.getBean(CryptoMasterKey.class), Base64.getDecoder().decode(key.get("encryptedKey")))
                            .getResult();
                    return CertUtilities.parsePemPrivateKey(
                            CertUtilities.convertRsaKeyToPemFormat(new String(pem, StandardCharsets.UTF_8)));
                }
            }
        }
        return null;
    }

    /** Where the appliance's own backup goes (a backup with a path) or was put (a restore without one). */
    private synchronized String ownBackup(String path) {
        if (!path.isEmpty()) {
            lastBackup = path + "/appliance-state.json";
        }
        return lastBackup;
    }

    private interface SftpWork<T> {
        T run(ChannelSftp channel) throws Exception;
    }

    /** Logs in to the SFTP server of the details (checking its fingerprint when given) and runs the work there. */
    private static <T> T withSftp(JsonNode sftp, SftpWork<T> work) throws Exception {
        JSch jsch = new JSch();
        Session session = jsch.getSession(sftp.path("username").asText(), sftp.path("host").asText(), sftp.path("port").asInt(22));
        session.setPassword(sftp.path("password").asText());
        session.setConfig("StrictHostKeyChecking", "no");
        session.connect(10_000);
        try {
            String fingerprint = sftp.path("fingerprint").asText("");
            if (!fingerprint.isEmpty() && !fingerprint.equals(session.getHostKey().getFingerPrint(jsch))) {
                throw new IOException("the SFTP server's fingerprint differs from " + fingerprint);
            }
            ChannelSftp channel = (ChannelSftp) session.openChannel("sftp");
            channel.connect(10_000);
            try {
                return work.run(channel);
            } finally {
                channel.disconnect();
            }
        } finally {
            session.disconnect();
        }
    }
}
