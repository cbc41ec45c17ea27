package com.vmware.vidm.accesscontrol;

import static org.testng.Assert.assertEquals;
import static org.testng.Assert.assertFalse;
import static org.testng.Assert.assertNotEquals;
import static org.testng.Assert.assertTrue;

import com.fasterxml.jackson.databind.JsonNode;
import com.fasterxml.jackson.databind.ObjectMapper;

import java.net.URLEncoder;
import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;
import java.util.Base64;

import org.testng.annotations.AfterClass;
import org.testng.annotations.BeforeClass;
import org.testng.annotations.Test;

/**
 * OAuth2 and one-time token jobs past client_credentials (ids ACS-nn, TOK-nn of the jobs list), called over HTTP on the
 * started server; the user signs in through the login API with a password that the SAAS stand-in checks.
 */
public class OAuth2UserJobsTest {

    private static final ObjectMapper MAPPER = new ObjectMapper();
    static final String FORM = "application/x-www-form-urlencoded";
    static final String REDIRECT = "https://example.com/cb";
    private static final String LOCAL_DOMAIN = "System Domain";

    private final String suffix = Long.toHexString(System.nanoTime());
    private final String clientId = "user-app-" + suffix;
    private final String secret = "secret-" + suffix;
    private final String userName = "ann-" + suffix;
    private final String password = "Pw-" + suffix;
    private String userId;
    /** The user's session token (the HZN cookie's value) from the login API. */
    private String session;
    private String createdDirectory;
    private String localDirectory;

    static TestServer.Reply send(String method, String path, String body, String... headers) throws Exception {
        return sendIn("ROOT", method, path, body, headers);
    }

    static JsonNode json(TestServer.Reply reply) throws Exception {
        return MAPPER.readTree(reply.body());
    }

    static JsonNode claimsOf(String jwt) throws Exception {
        return MAPPER.readTree(Base64.getUrlDecoder().decode(jwt.split("\\.")[1]));
    }

    static String enc(String value) {
        return URLEncoder.encode(value, StandardCharsets.UTF_8);
    }

    /** A local user signed in: its id, its session token (the HZN cookie's value), its directory and whether this made it. */
    record LocalUser(String id, String session, String directory, boolean directoryMade) {
    }

    /**
     * A local user ("System Domain") of the root tenant in the usergroup service, as a directory sync makes it, with a
     * password in the SAAS stand-in; the user signs in through the login API (system login on), which gives the
     * session token the OAuth2 flows take.
     */
    static LocalUser signIn(String userName, String password) throws Exception {
        String admin = "Bearer " + TestServer.adminToken();
        postTo(TestServer.cdsUrl() + "/cds/items/vidm/config/tenant/ROOT", "{\"name\":\"orgEnableSystemLoginEndpoint\",\"value\":\"true\"}");
        // the server may have read the tenant's items already: as a change event from the configuration service would
        TestServer.context().getBean(com.vmware.vidm.accesscontrol.config.TenantConfigProvider.class).clearConfigMap();
        // the tenant's user attribute definitions, which user creation maps by (409: another test did it first)
        TestServer.Reply init = send("POST", "/usergroup/tenantlifecycle?tenant=root", null, "Authorization", admin);
        assertTrue(init.status() == 200 || init.status() == 409, init.status() + " " + init.body());
        // the directory of the tenant's local domain (one per tenant: another test may have made it)
        String directoryId = null;
        for (JsonNode directory : json(send("GET", "/usergroup/broker/directories", null, "Authorization", admin)).path("items")) {
            directoryId = directory.path("domains").toString().contains("\"" + LOCAL_DOMAIN + "\"") ? directory.get("id").asText() : directoryId;
        }
        boolean made = directoryId == null;
        if (made) {
            TestServer.Reply directory = send("POST", "/usergroup/broker/directories", "{\"name\":\"local-" + userName
                    + "\",\"type\":\"PROVISIONED\",\"source\":\"GENERIC\",\"domains\":[\"" + LOCAL_DOMAIN + "\"]}", "Authorization", admin,
                    "Content-Type", "application/vnd.vmware.vidm.usergroup.broker.directory+json");
            assertEquals(directory.status(), 201, directory.body());
            directoryId = json(directory).get("id").asText();
        }
        String syncClient = "application/vnd.vmware.vidm.usergroup.broker.directory.syncclientconfiguration+json";
        JsonNode credentials = json(send("POST", "/usergroup/broker/directories/" + directoryId
                + "/sync-client?action=generate_credentials", "{\"generate_token\":false}", "Authorization", admin,
                "Content-Type", syncClient, "Accept", syncClient));
        String sync = "Bearer " + json(send("POST", "/acs/token", "grant_type=client_credentials&client_id="
                + credentials.path("client_id").asText() + "&client_secret=" + credentials.path("client_secret").asText(),
                "Content-Type", FORM)).get("access_token").asText();
        TestServer.Reply user = send("POST", "/usergroup/scim/v2/Users", "{\"schemas\":[\"urn:ietf:params:scim:schemas:core:2.0:User\","
                + "\"urn:ietf:params:scim:schemas:extension:ws1b:2.0:User\"],\"userName\":\"" + userName + "\",\"active\":true,"
                + "\"emails\":[{\"value\":\"" + userName + "@example.com\",\"primary\":true}],\"name\":{\"givenName\":\"Ann\",\"familyName\":\"Lee\"},"
                + "\"urn:ietf:params:scim:schemas:extension:ws1b:2.0:User\":{\"domain\":\"" + LOCAL_DOMAIN + "\"}}",
                "Authorization", sync, "Content-Type", "application/scim+json");
        assertTrue(user.status() == 200 || user.status() == 201, user.status() + " " + user.body());
        String userId = json(user).get("id").asText();
        // the stand-in runs on its own port: the user's password is set there as an administrator of the sign-in service would
        postTo(TestServer.saasUrl() + "/scim/Users", "{\"id\":\"" + userId + "\",\"userName\":\"" + userName
                + "\",\"password\":\"" + password + "\",\"urn:scim:schemas:extension:workspace:1.0\":{\"domain\":\"" + LOCAL_DOMAIN + "\"}}");
        TestServer.Reply login = send("POST", "/federation/api/login", "{\"username\":\"" + userName + "\",\"password\":\"" + password
                + "\",\"issueToken\":true}", "Content-Type", "application/json");
        assertEquals(login.status(), 200, login.body());
        return new LocalUser(userId, json(login).get("sessionToken").asText(), directoryId, made);
    }

    /** The signed-in local user, with PKCE on for the tenant, and a client of the code flow that asks for the user's consent. */
    @BeforeClass
    public void setUp() throws Exception {
        // PKCE on for the tenant: a code's challenge is checked against the verifier
        postTo(TestServer.cdsUrl() + "/cds/items/acs/config/tenant/ROOT", "{\"name\":\"orgEnablePKCESupport\",\"value\":\"true\"}");
        LocalUser user = signIn(userName, password);
        userId = user.id();
        session = user.session();
        localDirectory = user.directory();
        createdDirectory = user.directoryMade() ? user.directory() : null;
        TestServer.Reply created = send("POST", "/acs/oauth2clients", "{\"clientId\":\"" + clientId + "\",\"secret\":\"" + secret
                + "\",\"authGrantTypes\":\"authorization_code refresh_token\",\"scope\":\"openid user profile email\",\"displayUserGrant\":true,"
                + "\"redirectUri\":\"" + REDIRECT + "\",\"accessTokenTTL\":3600,\"refreshTokenTTL\":86400}",
                "Authorization", "Bearer " + TestServer.adminToken(), "Content-Type", "application/vnd.vmware.horizon.manager.oauth2client+json");
        assertTrue(created.status() == 200 || created.status() == 201, created.status() + " " + created.body());
    }

    /** Deletes the local domain's directory if this test made it (another test makes its own), waiting until it is gone. */
    @AfterClass(alwaysRun = true)
    public void dropDirectory() throws Exception {
        String admin = "Bearer " + TestServer.adminToken();
        if (createdDirectory != null && send("DELETE", "/usergroup/directories/" + createdDirectory, null, "Authorization", admin).status() / 100 == 2) {
            for (int i = 0; i < 60 && send("GET", "/usergroup/directories/" + createdDirectory, null, "Authorization", admin).status() != 404; i++) {
                Thread.sleep(500);
            }
        }
    }

    static TestServer.Reply postTo(String url, String body) throws Exception {
        return postTo(url, "ROOT", body);
    }

    private static TestServer.Reply postTo(String url, String tenant, String body) throws Exception {
        java.net.http.HttpResponse<String> response = java.net.http.HttpClient.newHttpClient().send(
                java.net.http.HttpRequest.newBuilder(java.net.URI.create(url)).header("x-tenant-id", tenant)
                        .POST(java.net.http.HttpRequest.BodyPublishers.ofString(body)).build(),
                java.net.http.HttpResponse.BodyHandlers.ofString());
        assertEquals(response.statusCode(), 200, response.body());
        return new TestServer.Reply(response.statusCode(), java.util.Map.of(), response.body());
    }

    private static String newClient(String clientId, String grantTypes, String scope) throws Exception {
        String clientSecret = "secret-" + clientId;
        TestServer.Reply created = send("POST", "/acs/oauth2clients", "{\"clientId\":\"" + clientId + "\",\"secret\":\"" + clientSecret
                + "\",\"authGrantTypes\":\"" + grantTypes + "\",\"scope\":\"" + scope + "\",\"redirectUri\":\"" + REDIRECT
                + "\",\"accessTokenTTL\":3600,\"refreshTokenTTL\":86400}", "Authorization", "Bearer " + TestServer.adminToken(),
                "Content-Type", "application/vnd.vmware.horizon.manager.oauth2client+json");
        assertTrue(created.status() == 200 || created.status() == 201, created.status() + " " + created.body());
        return clientSecret;
    }

    /**
     * A client trades a token this server issued (here the admin client's) for one of its own with the
     * jwt-bearer grant, then renews it with the refresh token.
     */
    @Test
    public void jwtBearerAndRefresh() throws Exception {
        String bearerClient = "bearer-" + suffix;
        String bearerSecret = newClient(bearerClient, "urn:ietf:params:oauth:grant-type:jwt-bearer refresh_token", "admin");
        String assertion = TestServer.adminToken();
        // the jwt-bearer and refresh_token grants take the client's credentials in a Basic header only
        String basic = "Basic " + Base64.getEncoder().encodeToString((bearerClient + ":" + bearerSecret).getBytes(StandardCharsets.UTF_8));
        TestServer.Reply reply = send("POST", "/acs/token", "grant_type=" + enc("urn:ietf:params:oauth:grant-type:jwt-bearer")
                + "&assertion=" + assertion, "Content-Type", FORM, "Authorization", basic);
        assertEquals(reply.status(), 200, reply.body());
        JsonNode claims = claimsOf(json(reply).get("access_token").asText());
        assertEquals(claims.get("cid").asText(), bearerClient);
        assertEquals(claims.get("sub").asText(), claimsOf(assertion).get("sub").asText());

        TestServer.Reply refreshed = send("POST", "/acs/token", "grant_type=refresh_token&refresh_token="
                + enc(json(reply).get("refresh_token").asText()), "Content-Type", FORM, "Authorization", basic);
        assertEquals(refreshed.status(), 200, refreshed.body());
        JsonNode again = claimsOf(json(refreshed).get("access_token").asText());
        assertEquals(again.get("cid").asText(), bearerClient);
        assertNotEquals(again.get("jti").asText(), claims.get("jti").asText());
    }

    /**
     * The tenant admin client makes an API token for a client; the API token grant trades it for an access token,
     * once only when the API token is limited to one use.
     */
    @Test
    public void apiTokenGrant() throws Exception {
        String apiClient = "api-" + suffix;
        newClient(apiClient, "urn:custom:vcf:params:oauth:grant-type:api-token", "admin");
        String adminSecret = newClient("tenant_admin_client", "client_credentials", "admin");
        String tenantAdmin = json(send("POST", "/acs/token", "grant_type=client_credentials&client_id=tenant_admin_client&client_secret="
                + adminSecret, "Content-Type", FORM)).get("access_token").asText();
        TestServer.Reply created = send("POST", "/acs/api-tokens", "{\"token_display_name\":\"ci token\",\"api_token_ttl\":1440,"
                + "\"access_token_ttl\":30,\"max_count_of_uses\":1,\"client_id\":\"" + apiClient + "\"}", "Authorization", "Bearer " + tenantAdmin,
                "Content-Type", "application/vnd.vmware.vidm.api-tokens.create.request+json");
        assertEquals(created.status(), 201, created.body());
        String apiToken = json(created).get("token").asText();
        String form = "grant_type=" + enc("urn:custom:vcf:params:oauth:grant-type:api-token") + "&api_token=" + enc(apiToken);
        TestServer.Reply reply = send("POST", "/acs/token", form, "Content-Type", FORM);
        assertEquals(reply.status(), 200, reply.body());
        assertEquals(claimsOf(json(reply).get("access_token").asText()).get("cid").asText(), apiClient);
        TestServer.Reply again = send("POST", "/acs/token", form, "Content-Type", FORM);
        assertEquals(again.status(), 400, again.body());
        assertTrue(again.body().contains("invalid_grant"), again.body());
    }

    /**
     * The password grant in a tenant of its own whose one OIDC identity provider (the stand-in
     * stubs.oidc.OidcStub) checks the password with its own password grant, called through the federation service;
     * the token is that of the user whom the provider's directory holds (made by the directory's sync client). A
     * wrong password is refused.
     */
    @Test
    public void passwordGrantThroughTheTenantsOidcProvider() throws Exception {
        String oidcUser = "olga-" + suffix + "@oidc-" + suffix + ".example.com";
        String tenant = "OIDC" + suffix.toUpperCase();
        String info = "application/vnd.vmware.vidm.accesscontrol.broker.tenant.information+json";
        TestServer.Reply init = send("POST", "/acs/broker/tenants", "{\"tenant_name\":\"" + tenant + "\",\"domains\":[\""
                + tenant.toLowerCase() + ".example.org\"]}", "Authorization", "Bearer " + TestServer.adminToken(), "Content-Type", info, "Accept", info);
        assertEquals(init.status(), 201, init.body());
        String admin = "Bearer " + tokenIn(tenant, "client_credentials&client_id=" + json(init).get("client_id").asText()
                + "&client_secret=" + json(init).get("client_secret").asText());
        String network = json(postTo(TestServer.saasUrl() + "/orgnetworks", tenant, "{\"name\":\"ALL RANGES\",\"ipAddressRanges\":"
                + "\"{\\\"ranges\\\":[{\\\"startAddress\\\":\\\"0.0.0.0\\\",\\\"endAddress\\\":\\\"255.255.255.255\\\"}]}\"}")).get("uuid").asText();
        String domain = oidcUser.substring(oidcUser.indexOf('@') + 1);
        TestServer.Reply directory = sendIn(tenant, "POST", "/usergroup/broker/directories", "{\"name\":\"oidc-" + suffix
                + "\",\"type\":\"PROVISIONED\",\"source\":\"GENERIC\",\"domains\":[\"" + domain + "\"]}", "Authorization", admin,
                "Content-Type", "application/vnd.vmware.vidm.usergroup.broker.directory+json");
        assertEquals(directory.status(), 201, directory.body());
        String directoryId = json(directory).get("id").asText();
        String syncClient = "application/vnd.vmware.vidm.usergroup.broker.directory.syncclientconfiguration+json";
        JsonNode credentials = json(sendIn(tenant, "POST", "/usergroup/broker/directories/" + directoryId
                + "/sync-client?action=generate_credentials", "{\"generate_token\":false}", "Authorization", admin,
                "Content-Type", syncClient, "Accept", syncClient));
        String sync = "Bearer " + tokenIn(tenant, "client_credentials&client_id=" + credentials.path("client_id").asText()
                + "&client_secret=" + credentials.path("client_secret").asText());
        TestServer.Reply user = sendIn(tenant, "POST", "/usergroup/scim/v2/Users", "{\"schemas\":[\"urn:ietf:params:scim:schemas:core:2.0:User\","
                + "\"urn:ietf:params:scim:schemas:extension:ws1b:2.0:User\"],\"userName\":\"" + oidcUser.substring(0, oidcUser.indexOf('@'))
                + "\",\"active\":true,\"emails\":[{\"value\":\"" + oidcUser + "\",\"primary\":true}],\"name\":{\"givenName\":\"Olga\","
                + "\"familyName\":\"Ode\"},\"urn:ietf:params:scim:schemas:extension:ws1b:2.0:User\":{\"domain\":\"" + domain + "\"}}",
                "Authorization", sync, "Content-Type", "application/scim+json");
        assertTrue(user.status() == 200 || user.status() == 201, user.status() + " " + user.body());
        String userId = json(user).get("id").asText();

        String oidcIssuer = "http://127.0.0.1:" + stubs.oidc.OidcStub.start(0).getAddress().getPort();
        postTo(oidcIssuer + "/users", tenant, "{\"username\":\"" + oidcUser + "\",\"password\":\"Oidc-" + suffix + "\",\"email\":\"" + oidcUser + "\"}");
        TestServer.Reply idp = sendIn(tenant, "POST", "/federation/identityproviders", "{\"idpName\":\"oidc-" + suffix + "\",\"idpType\":\"OIDC\","
                + "\"issuerUrl\":\"" + oidcIssuer + "\",\"authorizationUrl\":\"" + oidcIssuer + "/authorize\",\"tokenUrl\":\"" + oidcIssuer
                + "/token\",\"jwksUrl\":\"" + oidcIssuer + "/jwks\",\"clientId\":\"vidm-" + suffix + "\",\"clientSecret\":\"s-" + suffix + "\","
                + "\"openIdUserIdentifierAttribute\":\"preferred_username\",\"internalUserIdentifierAttribute\":\"userName\","
                + "\"authTypeList\":[{\"authTypeUuid\":\"" + java.util.UUID.randomUUID() + "\",\"authTypeName\":\"oidc-" + suffix + "\","
                + "\"samlAuthNContext\":\"urn:oasis:names:tc:SAML:2.0:ac:classes:PasswordProtectedTransport\"}],"
                + "\"orgNetworkList\":[\"" + network + "\"],\"directoryList\":[\"" + directoryId + "\"]}", "Authorization", admin,
                "Content-Type", "application/vnd.vmware.vidm.federation.oidcidentityprovider+json");
        assertEquals(idp.status(), 200, idp.body());
        TestServer.Reply client = sendIn(tenant, "POST", "/acs/oauth2clients", "{\"clientId\":\"pw-" + suffix + "\",\"secret\":\"" + secret
                + "\",\"authGrantTypes\":\"password\",\"scope\":\"openid user profile email\","
                + "\"accessTokenTTL\":3600,\"refreshTokenTTL\":86400}", "Authorization", admin,
                "Content-Type", "application/vnd.vmware.horizon.manager.oauth2client+json");
        assertTrue(client.status() == 200 || client.status() == 201, client.status() + " " + client.body());
        String form = "password&client_id=pw-" + suffix + "&client_secret=" + secret + "&username=" + enc(oidcUser) + "&password=";
        TestServer.Reply granted = sendIn(tenant, "POST", "/acs/token", "grant_type=" + form + enc("Oidc-" + suffix), "Content-Type", FORM);
        assertEquals(granted.status(), 200, granted.body());
        assertEquals(claimsOf(json(granted).get("access_token").asText()).get("sub").asText(), userId);
        JsonNode idClaims = claimsOf(json(granted).get("id_token").asText());
        assertTrue(idClaims.get("updated_at").asLong() > 0 && idClaims.get("updated_at").asLong() <= idClaims.get("iat").asLong(), idClaims.toString());
        TestServer.Reply wrong = sendIn(tenant, "POST", "/acs/token", "grant_type=" + form + "wrong", "Content-Type", FORM);
        assertEquals(wrong.status(), 400, wrong.body());

        // a plain username given with the domain apart, whose last letters are the domain's, is still sent as name@domain
        String plain = "x" + domain;
        TestServer.Reply second = sendIn(tenant, "POST", "/usergroup/scim/v2/Users", "{\"schemas\":[\"urn:ietf:params:scim:schemas:core:2.0:User\","
                + "\"urn:ietf:params:scim:schemas:extension:ws1b:2.0:User\"],\"userName\":\"" + plain + "\",\"active\":true,"
                + "\"emails\":[{\"value\":\"" + plain + "@" + domain + "\",\"primary\":true}],\"name\":{\"givenName\":\"Xena\","
                + "\"familyName\":\"Ode\"},\"urn:ietf:params:scim:schemas:extension:ws1b:2.0:User\":{\"domain\":\"" + domain + "\"}}",
                "Authorization", sync, "Content-Type", "application/scim+json");
        assertTrue(second.status() == 200 || second.status() == 201, second.status() + " " + second.body());
        postTo(oidcIssuer + "/users", tenant, "{\"username\":\"" + plain + "@" + domain + "\",\"password\":\"Oidc-" + suffix + "\"}");
        assertEquals(claimsOf(tokenIn(tenant, "password&client_id=pw-" + suffix + "&client_secret=" + secret + "&username=" + enc(plain)
                + "&domain=" + enc(domain) + "&password=" + enc("Oidc-" + suffix))).get("sub").asText(), json(second).get("id").asText());
    }

    private static TestServer.Reply sendIn(String tenant, String method, String path, String body, String... headers) throws Exception {
        String[] all = new String[headers.length + 2];
        all[0] = "x-tenant-id";
        all[1] = tenant;
        System.arraycopy(headers, 0, all, 2, headers.length);
        return TestServer.send(method, path, all, body);
    }

    /** An access token of the tenant; grant: the grant type and the rest of the form. */
    private static String tokenIn(String tenant, String grant) throws Exception {
        TestServer.Reply reply = sendIn(tenant, "POST", "/acs/token", "grant_type=" + grant, "Content-Type", FORM);
        assertEquals(reply.status(), 200, reply.body());
        return json(reply).get("access_token").asText();
    }

    /**
     * A client of the root tenant (the only one token exchange is for) trades the tokens that the tenant's OIDC
     * provider (stubs.oidc.OidcStub, made here with the login policy of the default resource and dropped after) gave
     * the user, the subject token bundle, for an access token of that user.
     */
    @Test
    public void tokenExchangeOfTheOidcProvidersTokens() throws Exception {
        String admin = "Bearer " + TestServer.adminToken();
        String issuer = "http://127.0.0.1:" + stubs.oidc.OidcStub.start(0).getAddress().getPort();
        postTo(issuer + "/users", "{\"username\":\"" + userName + "\",\"password\":\"" + password + "\"}");
        String network = json(postTo(TestServer.saasUrl() + "/orgnetworks", "{\"name\":\"ALL RANGES\",\"ipAddressRanges\":"
                + "\"{\\\"ranges\\\":[{\\\"startAddress\\\":\\\"0.0.0.0\\\",\\\"endAddress\\\":\\\"255.255.255.255\\\"}]}\"}")).get("uuid").asText();
        String authType = java.util.UUID.randomUUID().toString();
        TestServer.Reply idp = send("POST", "/federation/identityproviders", "{\"idpName\":\"exchange-" + suffix + "\",\"idpType\":\"OIDC\","
                + "\"issuerUrl\":\"" + issuer + "\",\"authorizationUrl\":\"" + issuer + "/authorize\",\"tokenUrl\":\"" + issuer
                + "/token\",\"jwksUrl\":\"" + issuer + "/jwks\",\"clientId\":\"vidm-" + suffix + "\",\"clientSecret\":\"s-" + suffix + "\","
                + "\"openIdUserIdentifierAttribute\":\"preferred_username\",\"internalUserIdentifierAttribute\":\"userName\","
                + "\"authTypeList\":[{\"authTypeUuid\":\"" + authType + "\",\"authTypeName\":\"exchange-" + suffix + "\","
                + "\"samlAuthNContext\":\"urn:oasis:names:tc:SAML:2.0:ac:classes:PasswordProtectedTransport\"}],"
                + "\"orgNetworkList\":[\"" + network + "\"],\"directoryList\":[\"" + localDirectory + "\"]}", "Authorization", admin,
                "Content-Type", "application/vnd.vmware.vidm.federation.oidcidentityprovider+json");
        assertEquals(idp.status(), 200, idp.body());
        TestServer.Reply ruleSet = send("POST", "/acs/rulesets", "{\"name\":\"exchange-" + suffix + "\",\"rules\":[{\"resources\":"
                + "[\"vrn:fed:*\"],\"actions\":[\"fed:login\"],\"advice\":{\"fed:action\":\"AUTH\",\"fed:ttl\":3600,\"fed:authChaining\":"
                + "[{\"chain\":[{\"authTypeId\":\"" + authType + "\",\"owner\":\"THIRDPARTY\"}]}]}}]}", "Authorization", admin,
                "Content-Type", "application/vnd.vmware.vidm.accesscontrol.ruleset+json");
        assertTrue(ruleSet.status() == 200 || ruleSet.status() == 201, ruleSet.body());
        String association = "/acs/associations/rulesets/" + json(ruleSet).get("id").asText() + "/resource/00000000-0000-0000-0000-000000000000";
        try {
            assertEquals(send("POST", association, null, "Authorization", admin).status(), 200);
            String exchangeSecret = newClient("exchange-" + suffix, "urn:ietf:params:oauth:grant-type:token-exchange", "openid user profile email");
            JsonNode idpTokens = json(postTo(issuer + "/token", "grant_type=password&client_id=vidm-" + suffix + "&scope=openid&username="
                    + enc(userName) + "&password=" + enc(password)));
            String bundle = MAPPER.createObjectNode().put("accessToken", idpTokens.get("access_token").asText())
                    .put("idToken", idpTokens.get("id_token").asText()).put("userAgent", "test").put("ipAddress", "127.0.0.1").toString();
            TestServer.Reply exchanged = send("POST", "/acs/token", "grant_type=" + enc("urn:ietf:params:oauth:grant-type:token-exchange")
                    + "&client_id=exchange-" + suffix + "&client_secret=" + exchangeSecret + "&subject_token_type="
                    + enc("urn:com:vmware:ws1c:oauth:subject-tokens") + "&audience=" + enc(TestServer.baseUrl()) + "&subject_token=" + enc(bundle),
                    "Content-Type", FORM);
            assertEquals(exchanged.status(), 200, exchanged.body());
            assertEquals(claimsOf(json(exchanged).get("access_token").asText()).get("sub").asText(), userId);
        } finally {
            send("DELETE", association, null, "Authorization", admin);
            send("DELETE", association.replace("/associations", "").replaceAll("/resource/.*", ""), null, "Authorization", admin);
            send("DELETE", "/federation/identityproviders/" + json(idp).get("idpId").asText(), null, "Authorization", admin);
        }
    }

    /**
     * A service makes an activation token for a client; activating with it gives the client's id and secret once;
     * an unknown client gets no activation token.
     */
    @Test
    public void activateClient() throws Exception {
        String mobile = "mobile-" + suffix;
        newClient(mobile, "authorization_code refresh_token", "openid user");
        TestServer.Reply token = send("POST", "/acs/generateActivationToken/" + mobile, null, "Authorization", "Bearer " + TestServer.adminToken());
        assertEquals(token.status(), 200, token.body());
        String activation = json(token).get("activationToken").asText();
        TestServer.Reply activated = send("POST", "/acs/activate", activation, "Content-Type", "text/plain");
        assertEquals(activated.status(), 200, activated.body());
        assertEquals(json(activated).get("client_id").asText(), mobile, activated.body());
        assertTrue(json(activated).get("client_secret").asText().length() > 0, activated.body());
        assertEquals(send("POST", "/acs/activate", activation, "Content-Type", "text/plain").status(), 400);
        TestServer.Reply unknown = send("POST", "/acs/generateActivationToken/no-such-" + suffix, null, "Authorization",
                "Bearer " + TestServer.adminToken());
        assertEquals(unknown.status(), 404, unknown.body());
        assertTrue(unknown.body().contains("oauth2.client.with.client.id.not.found"), unknown.body());
    }

    private static String field(String page, String name) {
        java.util.regex.Matcher matcher = java.util.regex.Pattern.compile("name=\"" + name + "\"[^>]*value=\"([^\"]*)\"").matcher(page);
        assertTrue(matcher.find(), name + " in " + page);
        return org.apache.commons.text.StringEscapeUtils.unescapeHtml4(matcher.group(1));
    }

    /** Authorize with PKCE as the signed-in browser, grant consent on the page it shows, and return the code sent to the client. */
    private String code(String verifier) throws Exception {
        String challenge = Base64.getUrlEncoder().withoutPadding().encodeToString(
                MessageDigest.getInstance("SHA-256").digest(verifier.getBytes(StandardCharsets.US_ASCII)));
        String cookie = "HZN=" + session;
        TestServer.Reply consent = send("GET", "/acs/authorize?response_type=code&client_id=" + clientId + "&redirect_uri="
                + enc(REDIRECT) + "&state=s1&scope=openid+user&code_challenge=" + challenge + "&code_challenge_method=S256", null,
                "Cookie", cookie);
        assertEquals(consent.status(), 200, consent.body());
        TestServer.Reply granted = send("POST", "/acs/grant", "isGranted=true&authorizeRequestStr="
                + enc(field(consent.body(), "authorizeRequestStr")), "Content-Type", FORM, "Cookie", cookie);
        assertEquals(granted.status(), 302, granted.body());
        String location = granted.headers().get("location");
        assertTrue(location.startsWith(REDIRECT + "?code=") && location.contains("state=s1"), location);
        return java.net.URLDecoder.decode(location.replaceAll(".*[?&]code=([^&]*).*", "$1"), StandardCharsets.UTF_8);
    }

    /**
     * The signed-in browser asks authorize for a code with PKCE and gets the consent
     * page; granting sends it to the client with a code, which the client exchanges with the verifier (a wrong one is
     * refused); the access token opens userinfo (GET and POST), which names the user; expand-id-token shows the
     * id_token's claims; refusing consent sends the browser back with access_denied.
     */
    @Test
    public void authorizationCodeWithConsentPkceAndUserInfo() throws Exception {
        String verifier = "verifier-" + suffix + "-0123456789abcdefghijklmnopqrstuvwxyz";
        String exchange = "grant_type=authorization_code&client_id=" + clientId + "&client_secret=" + secret + "&redirect_uri="
                + enc(REDIRECT) + "&code_verifier=";
        // a code is used once: the one tried with a wrong verifier is gone, the next one is exchanged
        TestServer.Reply wrong = send("POST", "/acs/token", exchange + "wrong-" + verifier + "&code=" + enc(code(verifier)), "Content-Type", FORM);
        assertEquals(wrong.status(), 400, wrong.body());
        TestServer.Reply tokens = send("POST", "/acs/token", exchange + verifier + "&code=" + enc(code(verifier)), "Content-Type", FORM);
        assertEquals(tokens.status(), 200, tokens.body());
        String accessToken = json(tokens).get("access_token").asText();
        assertEquals(claimsOf(accessToken).get("sub").asText(), userId);
        assertTrue(json(tokens).has("id_token"), tokens.body());
        // the same code sent twice at once is exchanged only once; the other request is sent to the unknown-code page
        String twice = exchange + verifier + "&code=" + enc(code(verifier));
        java.util.concurrent.Callable<Integer> redeem = () -> send("POST", "/acs/token", twice, "Content-Type", FORM).status();
        java.util.concurrent.ExecutorService pool = java.util.concurrent.Executors.newFixedThreadPool(2);
        java.util.List<java.util.concurrent.Future<Integer>> both = pool.invokeAll(java.util.List.of(redeem, redeem));
        pool.shutdown();
        assertEquals(java.util.stream.Stream.of(both.get(0).get(), both.get(1).get()).sorted().toList(), java.util.List.of(200, 307));

        TestServer.Reply userInfo = send("GET", "/acs/userinfo", null, "Authorization", "Bearer " + accessToken);
        assertEquals(userInfo.status(), 200, userInfo.body());
        assertEquals(json(userInfo).get("sub").asText(), userId, userInfo.body());
        TestServer.Reply postInfo = send("POST", "/acs/userinfo", null, "Authorization", "Bearer " + accessToken);
        assertEquals(postInfo.status(), 200, postInfo.body());
        assertEquals(json(postInfo).get("email").asText(), userName + "@example.com", postInfo.body());
        assertEquals(send("GET", "/acs/userinfo", null).status(), 401);

        String idToken = json(tokens).get("id_token").asText();
        TestServer.Reply expanded = send("GET", "/acs/expand-id-token", null, "Authorization", "Bearer " + idToken);
        assertEquals(expanded.status(), 200, expanded.body());
        assertEquals(json(expanded).get("jti").asText(), claimsOf(idToken).get("jti").asText(), expanded.body());
        assertEquals(json(expanded).get("azp").asText(), clientId, expanded.body());
        // updated_at counts seconds, as iat does: the user was last changed before the token was issued
        JsonNode idClaims = claimsOf(idToken);
        assertTrue(idClaims.get("updated_at").asLong() > 0 && idClaims.get("updated_at").asLong() <= idClaims.get("iat").asLong(), idClaims.toString());

        // a user who refuses consent is sent back to the client with access_denied and the state
        TestServer.Reply consent = send("GET", "/acs/authorize?response_type=code&client_id=" + clientId + "&redirect_uri="
                + enc(REDIRECT) + "&state=s3&scope=openid+user", null, "Cookie", "HZN=" + session);
        TestServer.Reply denied = send("POST", "/acs/grant", "isGranted=false&authorizeRequestStr="
                + enc(field(consent.body(), "authorizeRequestStr")), "Content-Type", FORM, "Cookie", "HZN=" + session);
        assertEquals(denied.status(), 302, denied.body());
        assertTrue(denied.headers().get("location").startsWith(REDIRECT + "?error=access_denied")
                && denied.headers().get("location").endsWith("state=s3"), denied.headers().get("location"));
    }

    /** The signed-in user gets a one-time token for a resource; a service redeems it once for a user token. */
    @Test
    public void oneTimeTokenIsGeneratedAndRedeemedOnce() throws Exception {
        TestServer.Reply generated = send("POST", "/token/tokens", "{\"resource\":\"/hello\",\"ttl\":60}", "Authorization", "Bearer " + session,
                "Content-Type", "application/vnd.vmware.vidm.token.onetime.request+json", "Accept", "application/vnd.vmware.vidm.token.generated.token+json");
        assertEquals(generated.status(), 200, generated.body());
        String ota = json(generated).get("token").asText();
        String redeem = "{\"token\":\"" + ota + "\",\"resourcePath\":\"/hello\",\"userAgent\":\"test\",\"ipAddress\":\"127.0.0.1\"}";
        String[] service = {"Authorization", "Bearer " + TestServer.adminToken(), "Content-Type", "application/vnd.vmware.vidm.token.onetime.redemption+json",
                "Accept", "application/vnd.vmware.vidm.token.generated.token+json"};
        TestServer.Reply redeemed = send("POST", "/token/tokens", redeem, service);
        assertEquals(redeemed.status(), 200, redeemed.body());
        assertEquals(claimsOf(json(redeemed).get("token").asText()).get("sub").asText(), userId);
        assertEquals(send("POST", "/token/tokens", redeem, service).status(), 400);

        // With an OTA: a browser without a session opens authorize with a one-time token made for it; the token
        // is claimed (at the sign-in service, which has the token service redeem it) and the user gets the consent page
        TestServer.Reply forAuthorize = send("POST", "/token/tokens", "{\"resource\":\"/acs/authorize\",\"ttl\":60}",
                "Authorization", "Bearer " + session, "Content-Type", "application/vnd.vmware.vidm.token.onetime.request+json",
                "Accept", "application/vnd.vmware.vidm.token.generated.token+json");
        String authorize = "/acs/authorize?response_type=code&client_id=" + clientId + "&redirect_uri=" + enc(REDIRECT)
                + "&state=s5&scope=openid+user&ota=";
        TestServer.Reply consent = send("GET", authorize + enc(json(forAuthorize).get("token").asText()), null);
        assertEquals(consent.status(), 200, consent.body());
        assertFalse(field(consent.body(), "authorizeRequestStr").isEmpty(), consent.body());
        // the same token again is refused, and the browser goes to the login page
        TestServer.Reply again = send("GET", authorize + enc(json(forAuthorize).get("token").asText()), null);
        assertEquals(again.status(), 302, again.body());
    }
}
