package com.vmware.vidm.common.http.client;

import static org.testng.Assert.assertEquals;
import static org.testng.Assert.assertTrue;

import com.sun.net.httpserver.HttpServer;
import com.vmware.vidm.common.branding.operations.BrandingStopGapOperations;
import com.vmware.vidm.common.http.client.vertx.VertxHttpClientProvider;
import com.vmware.vidm.config.FeaturesOperations;
import com.vmware.vidm.config.RootMedia;

import io.vertx.core.Vertx;

import java.net.InetSocketAddress;
import java.net.URI;
import java.nio.charset.StandardCharsets;
import java.util.Map;
import java.util.Optional;

import org.testng.annotations.Test;

public class BasicAuthProviderTest {

    @Test
    public void authorizationIsBasicWithBase64OfUserColonPassword() {
        assertEquals(new BasicAuthProvider(new BasicCredentials("client", "s3cret:\u00e9")).getAuthorization().join(),
                Optional.of("Basic Y2xpZW50OnMzY3JldDrDqQ=="));
        assertEquals(new BasicAuthProvider(new BasicCredentials("client", null)).getAuthorization().join(),
                Optional.of("Basic Y2xpZW50Og=="));
    }

    @Test
    public void noAuthorizationWithoutCredentialsOrUserName() {
        assertEquals(new BasicAuthProvider(null).getAuthorization().join(), Optional.empty());
        assertEquals(new BasicAuthProvider(new BasicCredentials(null, "pw")).getAuthorization().join(),
                Optional.empty());
    }

    @Test
    public void brandingRequestCarriesTheGivenProvidersAuthorization() throws Exception {
        HttpServer server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        server.createContext("/", exchange -> {
            boolean authorized = "Basic Y2xpZW50OnB3".equals(exchange.getRequestHeaders().getFirst("Authorization"));
            byte[] body = "{\"logo\":\"x\"}".getBytes(StandardCharsets.UTF_8);
            exchange.sendResponseHeaders(authorized ? 200 : 401, authorized ? body.length : -1);
            exchange.getResponseBody().write(authorized ? body : new byte[0]);
            exchange.close();
        });
        server.start();
        Vertx vertx = Vertx.vertx();
        try {
            HttpClient client = new VertxHttpClientProvider(vertx).provide();
            BrandingStopGapOperations operations = new BrandingStopGapOperations(
                    URI.create("http://127.0.0.1:" + server.getAddress().getPort()), client,
                    new BasicAuthProvider(new BasicCredentials("client", "pw")), null);
            assertEquals(operations.getBranding("t1").join(), Map.of("logo", "x"));
        } finally {
            vertx.close();
            server.stop(0);
        }
    }

    @Test
    public void deletingATenantsFlagsAnswersWithTheRootMedia() throws Exception {
        HttpServer server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        server.createContext("/", exchange -> {
            byte[] body = "{\"_links\":{\"vidm-items\":{\"href\":\"/cds/items\"}}}".getBytes(StandardCharsets.UTF_8);
            exchange.sendResponseHeaders("DELETE".equals(exchange.getRequestMethod()) ? 200 : 405, body.length);
            exchange.getResponseBody().write(body);
            exchange.close();
        });
        server.start();
        Vertx vertx = Vertx.vertx();
        try {
            FeaturesOperations operations = new FeaturesOperations(
                    URI.create("http://127.0.0.1:" + server.getAddress().getPort()), new VertxHttpClientProvider(vertx).provide(), "t1");
            Object root = operations.deleteTenantFeatureFlags("svc", "t1").join();
            assertTrue(root instanceof RootMedia, String.valueOf(root));
            assertEquals(((RootMedia) root).getItemsUri(), URI.create("/cds/items"));
        } finally {
            vertx.close();
            server.stop(0);
        }
    }
}
