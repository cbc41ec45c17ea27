// A stand-in for Amazon S3, which this machine doesn't have. It answers the S3 REST calls the migration reports make
// (MigrationReportingPersistenceService through the AWS SDK, path-style): PutObject (plain or aws-chunked
// body), GetObject and ListObjectsV2. Buckets are made on first use; objects are kept in memory. Signatures are not
// checked.
package stubs.s3;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.net.URLEncoder;
import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.time.Instant;
import java.util.HashMap;
import java.util.HexFormat;
import java.util.Map;
import java.util.concurrent.ConcurrentSkipListMap;

/**
 * Routes each request by method and path: a GET with list-type=2 lists a bucket, a PUT or GET on a
 * path containing a slash writes or reads one object in the in-memory map, and anything else gets
 * 405.
 */
public final class S3Stub {

    /** Objects by "bucket/key", in key order as S3 lists them. */
    private final Map<String, byte[]> objects = new ConcurrentSkipListMap<>();

    public static void main(String[] args) throws IOException {
        HttpServer server = start(args.length > 0 ? Integer.parseInt(args[0]) : 9000);
        System.out.println("S3 stand-in on http://127.0.0.1:" + server.getAddress().getPort());
    }

    /** Starts the stand-in on 127.0.0.1 and the given port (0: a free one, see getAddress()). */
    public static HttpServer start(int port) throws IOException {
        S3Stub stub = new S3Stub();
        HttpServer server = HttpServer.create(new InetSocketAddress("127.0.0.1", port), 0);
        server.createContext("/", stub::handle);
        server.start();
        return server;
    }

    private void handle(HttpExchange exchange) throws IOException {
        try (exchange) {
            String path = exchange.getRequestURI().getPath().substring(1);
            Map<String, String> query = query(exchange.getRequestURI().getRawQuery());
            String method = exchange.getRequestMethod();
            if (method.equals("GET") && "2".equals(query.get("list-type"))) {
                reply(exchange, 200, list(path.endsWith("/") ? path.substring(0, path.length() - 1) : path,
                        query.getOrDefault("prefix", ""), "url".equals(query.get("encoding-type"))));
            } else if (method.equals("PUT") && path.contains("/")) {
                byte[] body = exchange.getRequestBody().readAllBytes();
                String sha256 = exchange.getRequestHeaders().getFirst("x-amz-content-sha256");
                String encoding = exchange.getRequestHeaders().getFirst("Content-Encoding");
                if ((sha256 != null && sha256.startsWith("STREAMING-")) || (encoding != null && encoding.contains("aws-chunked"))) {
                    body = unchunk(body);
                }
                objects.put(path, body);
                exchange.getResponseHeaders().add("ETag", "\"" + md5(body) + "\"");
                exchange.sendResponseHeaders(200, -1);
            } else if (method.equals("GET") && path.contains("/")) {
                byte[] body = objects.get(path);
                if (body == null) {
                    reply(exchange, 404, "<Error><Code>NoSuchKey</Code><Message>The specified key does not exist.</Message><Key>"
                            + xml(path.substring(path.indexOf('/') + 1)) + "</Key></Error>");
                    return;
                }
                exchange.getResponseHeaders().add("ETag", "\"" + md5(body) + "\"");
                // The Content-Type given at upload is not kept, so every object reads back as
                // application/octet-stream, whereas S3 returns the stored type.
                exchange.getResponseHeaders().add("Content-Type", "application/octet-stream");
                // Range headers are ignored and the whole object is sent with 200, where S3
                // answers 206 with only the requested bytes.
                exchange.sendResponseHeaders(200, body.length == 0 ? -1 : body.length);
                exchange.getResponseBody().write(body);
            } else {
                // DeleteObject, HeadObject and the other calls S3 supports get 405 here.
                reply(exchange, 405, "<Error><Code>MethodNotAllowed</Code><Message>" + method + " " + xml(path) + "</Message></Error>");
            }
        }
    }

    /** ListObjectsV2: all keys of the bucket under the prefix, in one page. */
    private String list(String bucket, String prefix, boolean urlEncoded) {
        StringBuilder contents = new StringBuilder();
        int count = 0;
        for (Map.Entry<String, byte[]> object : objects.entrySet()) {
            if (object.getKey().startsWith(bucket + "/" + prefix)) {
                String key = object.getKey().substring(bucket.length() + 1);
                // LastModified is the time of the listing, not the time of the write that S3
                // reports.
                contents.append("<Contents><Key>").append(urlEncoded ? URLEncoder.encode(key, StandardCharsets.UTF_8) : xml(key))
                        .append("</Key><LastModified>").append(Instant.now()).append("</LastModified><ETag>&quot;")
                        .append(md5(object.getValue())).append("&quot;</ETag><Size>").append(object.getValue().length)
                        .append("</Size><StorageClass>STANDARD</StorageClass></Contents>");
                count++;
            }
        }
        // The delimiter, max-keys and continuation-token parameters are ignored here, so no
        // CommonPrefixes are ever returned, unlike S3.
        return "<?xml version=\"1.0\" encoding=\"UTF-8\"?><ListBucketResult xmlns=\"http://s3.amazonaws.com/doc/2006-03-01/\"><Name>"
                + xml(bucket) + "</Name><Prefix>" + (urlEncoded ? URLEncoder.encode(prefix, StandardCharsets.UTF_8) : xml(prefix))
                + "</Prefix><KeyCount>" + count + "</KeyCount><MaxKeys>1000</MaxKeys>"
                + (urlEncoded ? "<EncodingType>url</EncodingType>" : "") + "<IsTruncated>false</IsTruncated>" + contents
                + "</ListBucketResult>";
    }

    /** The data of an aws-chunked body: chunks of "hex-size;chunk-signature=...\r\n" + data + "\r\n", ending with size 0. */
    private static byte[] unchunk(byte[] body) {
        ByteArrayOutputStream data = new ByteArrayOutputStream();
        int at = 0;
        while (at < body.length) {
            int lineEnd = at;
            while (body[lineEnd] != '\r') {
                lineEnd++;
            }
            String header = new String(body, at, lineEnd - at, StandardCharsets.US_ASCII);
            int size = Integer.parseInt(header.split(";")[0].trim(), 16);
            if (size == 0) {
                break;
            }
            data.write(body, lineEnd + 2, size);
            at = lineEnd + 2 + size + 2;
        }
        return data.toByteArray();
    }

    private static Map<String, String> query(String rawQuery) {
        Map<String, String> query = new HashMap<>();
        for (String pair : rawQuery == null ? new String[0] : rawQuery.split("&")) {
            int eq = pair.indexOf('=');
            query.put(URLDecoder.decode(eq < 0 ? pair : pair.substring(0, eq), StandardCharsets.UTF_8),
                    eq < 0 ? "" : URLDecoder.decode(pair.substring(eq + 1), StandardCharsets.UTF_8));
        }
        return query;
    }

    private static String md5(byte[] data) {
        try {
            return HexFormat.of().formatHex(MessageDigest.getInstance("MD5").digest(data));
        } catch (NoSuchAlgorithmException e) {
            throw new IllegalStateException(e);
        }
    }

    private static String xml(String text) {
        return text.replace("&", "&amp;").replace("<", "&lt;").replace(">", "&gt;");
    }

    private static void reply(HttpExchange exchange, int status, String xml) throws IOException {
        byte[] body = xml.getBytes(StandardCharsets.UTF_8);
        exchange.getResponseHeaders().add("Content-Type", "application/xml");
        exchange.sendResponseHeaders(status, body.length);
        try (OutputStream out = exchange.getResponseBody()) {
            out.write(body);
        }
    }
}
