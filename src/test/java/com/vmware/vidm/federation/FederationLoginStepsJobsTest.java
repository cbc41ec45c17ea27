package com.vmware.vidm.federation;

import static com.vmware.vidm.federation.FederationLoginJobsTest.attribute;
import static com.vmware.vidm.federation.FederationLoginJobsTest.certificate;
import static com.vmware.vidm.federation.FederationLoginJobsTest.field;
import static com.vmware.vidm.federation.FederationLoginJobsTest.samlResponse;
import static org.testng.Assert.assertEquals;
import static org.testng.Assert.assertTrue;

import com.fasterxml.jackson.databind.JsonNode;
import com.fasterxml.jackson.databind.ObjectMapper;
import com.fasterxml.jackson.databind.node.ObjectNode;
import com.vmware.vidm.accesscontrol.TestServer;
import com.vmware.vidm.federation.login.LoginFlowService;

import java.io.ByteArrayInputStream;
import java.lang.reflect.Method;
import java.net.URI;
import java.net.URLDecoder;
import java.net.URLEncoder;
import java.net.http.HttpClient;
import java.net.http.HttpRequest;
import java.net.http.HttpResponse;
import java.nio.charset.StandardCharsets;
import java.security.KeyPair;
import java.security.KeyPairGenerator;
import java.security.cert.CertificateFactory;
import java.security.cert.X509Certificate;
import java.time.Clock;
import java.time.Instant;
import java.time.LocalDateTime;
import java.util.Base64;
import java.util.UUID;
import java.util.zip.Inflater;

import org.testng.annotations.BeforeClass;
import org.testng.annotations.Test;

/**
 * The steps of a browser login between its start and the authenticator's request: the choice between auth
 * types, the device type detection, the login disclaimer and the prompt to fall back to another auth type; each login
 * is to a resource of its own whose rule set makes the step appear, and the step ends at the signed request for the
 * authenticating service (authcontrol), whose auth type (ati) shows what the step decided. Then the API login with an
 * external access token and the SAML single logout. All in a tenant of its own.
 */
public class FederationLoginStepsJobsTest {

    private static final ObjectMapper JSON = new ObjectMapper();
    private static final HttpClient BROWSER = HttpClient.newBuilder().followRedirects(HttpClient.Redirect.NEVER).build();
    private static final String LOCAL_PASSWORD = "00000000-0000-0000-0000-000000000014";
    private static final String RISK_SCORE = "00000000-0000-0000-0000-000000000025";
    private static final String FORM = "application/x-www-form-urlencoded";

    /** A tenant of its own, so that no other test's login has its settings cached yet; its admin's token. */
    private String tenant;
    private String token;

    @BeforeClass
    public void setUp() throws Exception {
        tenant = "STEPS" + Long.toHexString(System.nanoTime()).toUpperCase();
        String info = "application/vnd.vmware.vidm.accesscontrol.broker.tenant.information+json";
        HttpResponse<String> init = call("POST", "/acs/broker/tenants", "{\"tenant_name\":\"" + tenant + "\",\"domains\":[\""
                + tenant.toLowerCase() + ".example.org\"]}", "x-tenant-id", "ROOT", "Authorization", "Bearer " + TestServer.adminToken(),
                "Content-Type", info, "Accept", info);
        assertEquals(init.statusCode(), 201, init.body());
        JsonNode client = JSON.readTree(init.body());
        token = JSON.readTree(call("POST", "/acs/token", "grant_type=client_credentials&client_id=" + client.get("client_id").asText()
                + "&client_secret=" + client.get("client_secret").asText(), "Content-Type", FORM).body()).get("access_token").asText();
        // The tenant's iPad detection on, before a login reads (and caches) the setting
        HttpResponse<String> flag = call("PUT", "/federation/settings/tenant/" + tenant + "/ipaddetection", "true",
                "x-tenant-id", "ROOT", "Authorization", "Bearer " + TestServer.adminToken(), "Content-Type", "text/plain");
        assertEquals(flag.statusCode(), 200, flag.body());
        for (String authType : new String[] {LOCAL_PASSWORD, RISK_SCORE}) {
            HttpResponse<String> added = BROWSER.send(HttpRequest.newBuilder(URI.create(TestServer.saasUrl() + "/amms/authtypes"))
                    .header("x-tenant-id", tenant).header("Content-Type", "application/json")
                    .POST(HttpRequest.BodyPublishers.ofString(JSON.createObjectNode().put("id", authType).put("name", "type-" + authType)
                            .put("description", "Sign in with " + authType).put("service", "authcontrol").toString())).build(), HttpResponse.BodyHandlers.ofString());
            assertEquals(added.statusCode(), 200, added.body());
        }
    }

    /** A resource whose rule set has the given rule (conditions may be null) with the given auth chains. */
    private String resource(String conditions, String chains) throws Exception {
        return resource(UUID.randomUUID().toString(), "vrn:fed:*", conditions, chains);
    }

    /** The given resource, whose rule set has the given rule for the rule resource (conditions may be null) with the given auth chains. */
    private String resource(String resource, String ruleResource, String conditions, String chains) throws Exception {
        HttpResponse<String> ruleSet = call("POST", "/acs/rulesets", "{\"name\":\"fed-steps-" + UUID.randomUUID()
                        + "\",\"rules\":[{\"resources\":[\"" + ruleResource + "\"],\"actions\":[\"fed:login\"]" + (conditions == null ? ""
                        : ",\"conditions\":" + conditions) + ",\"advice\":{\"fed:action\":\"AUTH\",\"fed:ttl\":3600,"
                        + "\"fed:authChaining\":" + chains + "}}]}",
                "Authorization", "Bearer " + token, "Content-Type", "application/vnd.vmware.vidm.accesscontrol.ruleset+json");
        assertTrue(ruleSet.statusCode() == 200 || ruleSet.statusCode() == 201, ruleSet.body());
        assertEquals(call("POST", "/acs/associations/rulesets/" + JSON.readTree(ruleSet.body()).get("id").asText() + "/resource/"
                + resource, null, "Authorization", "Bearer " + token).statusCode(), 200);
        return resource;
    }

    private static String chain(String... authTypes) {
        StringBuilder chain = new StringBuilder("{\"chain\":[");
        for (String authType : authTypes) {
            chain.append(chain.length() > 10 ? "," : "").append("{\"authTypeId\":\"").append(authType).append("\",\"owner\":\"INTERNAL\"}");
        }
        return chain.append("]}").toString();
    }

    /** A browser request for the tenant (redirects not followed); headers: name, value... (x-tenant-id overrides) */
    private HttpResponse<String> call(String method, String path, String body, String... headers) throws Exception {
        HttpRequest.Builder request = HttpRequest.newBuilder(URI.create(TestServer.baseUrl() + path))
                .method(method, body == null ? HttpRequest.BodyPublishers.noBody() : HttpRequest.BodyPublishers.ofString(body));
        for (int i = 0; i < headers.length; i += 2) {
            request.header(headers[i], headers[i + 1]);
        }
        if (!java.util.Arrays.asList(headers).contains("x-tenant-id")) {
            request.header("x-tenant-id", tenant);
        }
        return BROWSER.send(request.build(), HttpResponse.BodyHandlers.ofString());
    }

    private static String cookie(HttpResponse<String> response) {
        return response.headers().allValues("set-cookie").stream().filter(value -> value.startsWith("AUTH_STATE_ID="))
                .map(value -> value.split(";")[0]).findFirst().orElse("");
    }

    /** Posts a step's form (contextId from the page, plus name, value...) back to the given path. */
    private HttpResponse<String> submit(String path, HttpResponse<String> page, String cookie, String... pairs) throws Exception {
        StringBuilder form = new StringBuilder("contextId=" + field(page.body(), "contextId"));
        for (int i = 0; i < pairs.length; i += 2) {
            form.append('&').append(pairs[i]).append('=').append(URLEncoder.encode(pairs[i + 1], StandardCharsets.UTF_8));
        }
        return call("POST", path, form.toString(), "Content-Type", FORM, "Cookie", cookie);
    }

    /** The payload of the signed request for the authenticating service that the page posts. */
    private static JsonNode authRequest(HttpResponse<String> page) throws Exception {
        assertEquals(page.statusCode(), 200, page.body());
        assertTrue(page.body().contains("action=\"/authcontrol/auth/request\""), page.body());
        return JSON.readTree(Base64.getUrlDecoder().decode(field(page.body(), "jwt").split("\\.")[1]));
    }

    /** An auth chain that offers two auth types shows the choice; the chosen one is requested. */
    @Test
    public void authTypeChoice() throws Exception {
        String resource = resource(null, "[{\"chain\":[{\"orChain\":[{\"authTypeId\":\"" + RISK_SCORE + "\",\"owner\":\"INTERNAL\"},"
                + "{\"authTypeId\":\"" + LOCAL_PASSWORD + "\",\"owner\":\"INTERNAL\"}]}]}]");
        HttpResponse<String> start = call("GET", "/federation/auth/login?resourceUuid=" + resource, null);
        String location = start.headers().firstValue("location").orElse("");
        assertTrue(location.startsWith("/federation/auth/login/input/authtype?contextId="), start.statusCode() + " " + location);
        HttpResponse<String> choice = call("GET", location, null, "Cookie", cookie(start));
        assertEquals(choice.statusCode(), 200, choice.body());
        assertTrue(choice.body().contains("value=\"" + LOCAL_PASSWORD + "\"") && choice.body().contains("value=\"" + RISK_SCORE + "\""),
                choice.body());
        HttpResponse<String> chosen = submit("/federation/auth/login/input/authtype", choice, cookie(start), "authChoice", LOCAL_PASSWORD);
        assertEquals(authRequest(chosen).get("ati").asText(), LOCAL_PASSWORD);
    }

    /**
     * With the tenant's iPad detection on (set up above), a Mac browser may be an iPad: a rule for iPads asks the
     * browser for its device type; told it is an iPad, the login goes on by that rule.
     */
    @Test
    public void deviceTypeDetection() throws Exception {
        String resource = resource("{\"Equals\":{\"fed:deviceType\":[\"IPAD_DEVICE\"]}}", "[" + chain(RISK_SCORE) + "]");
        HttpResponse<String> start = call("GET", "/federation/auth/login?resourceUuid=" + resource, null,
                "User-Agent", "Mozilla/5.0 (Macintosh; Intel Mac OS X 10_15_7) AppleWebKit/605.1.15 Safari/605.1.15");
        assertEquals(start.statusCode(), 200, start.body());
        assertTrue(start.body().contains("action=\"/federation/auth/login/input/devicetype\""), start.body());
        HttpResponse<String> detected = submit("/federation/auth/login/input/devicetype", start, cookie(start), "deviceType", "IPAD");
        assertEquals(authRequest(detected).get("ati").asText(), RISK_SCORE);
    }

    /** A rule whose resource ends in a wildcard applies to the login whatever the letter case of the resource. */
    @Test
    public void ruleResourceWildcardIgnoresCase() throws Exception {
        String id = "abcdef00" + UUID.randomUUID().toString().substring(8);
        String resource = resource(id, "vrn:fed:ABCDEF00*", null, "[" + chain(LOCAL_PASSWORD) + "]");
        assertEquals(authRequest(call("GET", "/federation/auth/login?resourceUuid=" + resource, null)).get("ati").asText(), LOCAL_PASSWORD);
    }

    /** With the disclaimer forced, the login shows the default disclaimer first; accepted, it goes on. */
    @Test
    public void loginDisclaimer() throws Exception {
        String text = "Authorized use only " + UUID.randomUUID();
        assertEquals(call("PUT", "/federation/settings/default/logindisclaimer", text, "x-tenant-id", "ROOT",
                "Authorization", "Bearer " + TestServer.adminToken(),
                "Content-Type", "text/plain").statusCode(), 200);
        String resource = resource(null, "[" + chain(LOCAL_PASSWORD) + "]");
        Method force = LoginFlowService.class.getDeclaredMethod("setForceLoginDisclaimer", boolean.class);
        force.setAccessible(true);
        force.invoke(TestServer.context().getBean(LoginFlowService.class), true);
        try {
            HttpResponse<String> start = call("GET", "/federation/auth/login?resourceUuid=" + resource, null);
            assertEquals(start.statusCode(), 200, start.body());
            assertTrue(start.body().contains(text), start.body());
            HttpResponse<String> accepted = submit("/federation/auth/login/disclaimer", start, cookie(start));
            assertEquals(authRequest(accepted).get("ati").asText(), LOCAL_PASSWORD);
        } finally {
            force.invoke(TestServer.context().getBean(LoginFlowService.class), false);
        }
    }

    /**
     * When the login risk score auth type fails and the rule set has another chain, the user is asked whether
     * to go on with it; on yes, the next chain's auth type is requested.
     */
    @Test
    public void fallbackAuthPrompt() throws Exception {
        String resource = resource(null, "[" + chain(RISK_SCORE) + "," + chain(LOCAL_PASSWORD) + "]");
        HttpResponse<String> start = call("GET", "/federation/auth/login?resourceUuid=" + resource, null);
        JsonNode request = authRequest(start);
        assertEquals(request.get("ati").asText(), RISK_SCORE);

        // the authenticating service's answer: failed, signed with the tenant's JWT key as that service signs it
        String[] parts = field(start.body(), "jwt").split("\\.");
        ObjectNode answer = JSON.createObjectNode().put("tnt", tenant).put("ctx", request.get("ctx").asText())
                .put("ati", RISK_SCORE).put("atm", LocalDateTime.now(Clock.systemUTC()).toString()).put("sts", "FAILURE")
                .put("req", request.get("req").asText());
        String unsigned = parts[0] + "." + Base64.getUrlEncoder().withoutPadding().encodeToString(answer.toString().getBytes(StandardCharsets.UTF_8));
        HttpResponse<String> signature = call("POST", "/crypto/jwt/signature", JSON.createObjectNode().put("b64Data",
                Base64.getEncoder().encodeToString(unsigned.getBytes(StandardCharsets.UTF_8))).toString(),
                "Authorization", "Bearer " + TestServer.adminToken(), "Content-Type", "application/vnd.vmware.vidm.crypto.signature.request+json");
        assertEquals(signature.statusCode(), 200, signature.body());
        HttpResponse<String> prompt = call("POST", "/federation/auth/response/internal", "jwt=" + URLEncoder.encode(unsigned + "."
                + JSON.readTree(signature.body()).get("b64Data").asText(), StandardCharsets.UTF_8) + "&relay-state=" + field(start.body(), "relay-state"),
                "Content-Type", FORM, "Cookie", cookie(start));
        assertEquals(prompt.statusCode(), 200, prompt.body());
        assertTrue(prompt.body().contains("action=\"/federation/auth/login/fallback-auth-prompt\""), prompt.body());

        HttpResponse<String> next = submit("/federation/auth/login/fallback-auth-prompt", prompt, cookie(start));
        assertEquals(authRequest(next).get("ati").asText(), LOCAL_PASSWORD);
    }

    /** A user (its name, and the id of its directory) in a provisioned directory of the domain, as a directory sync makes it. */
    private String[] provisionedUser(String domain) throws Exception {
        String userName = "fed-user-" + Long.toHexString(System.nanoTime());
        HttpResponse<String> directory = call("POST", "/usergroup/broker/directories", JSON.createObjectNode().put("name", "dir-" + userName)
                .put("type", "PROVISIONED").put("source", "GENERIC").set("domains", JSON.createArrayNode().add(domain)).toString(),
                "Authorization", "Bearer " + token, "Content-Type", "application/vnd.vmware.vidm.usergroup.broker.directory+json");
        assertEquals(directory.statusCode(), 201, directory.body());
        String syncClient = "application/vnd.vmware.vidm.usergroup.broker.directory.syncclientconfiguration+json";
        JsonNode credentials = JSON.readTree(call("POST", "/usergroup/broker/directories/" + JSON.readTree(directory.body()).get("id").asText()
                + "/sync-client?action=generate_credentials", "{\"generate_token\":false}", "Authorization", "Bearer " + token,
                "Content-Type", syncClient, "Accept", syncClient).body());
        String sync = JSON.readTree(call("POST", "/acs/token", "grant_type=client_credentials&client_id=" + credentials.path("client_id").asText()
                + "&client_secret=" + credentials.path("client_secret").asText(), "Content-Type", FORM).body()).get("access_token").asText();
        ObjectNode user = JSON.createObjectNode().put("userName", userName).put("active", true);
        user.putArray("schemas").add("urn:ietf:params:scim:schemas:core:2.0:User").add("urn:ietf:params:scim:schemas:extension:ws1b:2.0:User");
        user.putArray("emails").addObject().put("value", userName + "@example.com").put("primary", true);
        user.putObject("name").put("givenName", "Ann").put("familyName", "Lee");
        user.putObject("urn:ietf:params:scim:schemas:extension:ws1b:2.0:User").put("domain", domain);
        HttpResponse<String> created = call("POST", "/usergroup/scim/v2/Users", user.toString(), "Authorization", "Bearer " + sync,
                "Content-Type", "application/scim+json");
        assertTrue(created.statusCode() == 200 || created.statusCode() == 201, created.body());
        return new String[] {userName, JSON.readTree(directory.body()).get("id").asText()};
    }

    /**
     * A device app's login with the access token its management server issued: the authenticating service
     * (stand-in stubs.authcontrol.AuthControlStub) finds the token's user, who gets a session token; the token used
     * from another device is refused.
     */
    @Test
    public void apiLoginWithAnExternalAccessToken() throws Exception {
        String domain = tenant.toLowerCase() + ".example.org";
        String userName = provisionedUser(domain)[0];

        ObjectNode issued = JSON.createObjectNode().put("externalAccessToken", "eat-" + UUID.randomUUID()).put("mdmUdid", "udid-1")
                .put("bundleId", "com.example.mail");
        HttpResponse<String> registered = BROWSER.send(HttpRequest.newBuilder(URI.create(TestServer.authControlUrl() + "/authcontrol/externalaccesstokens"))
                .header("x-tenant-id", tenant).POST(HttpRequest.BodyPublishers.ofString(issued.deepCopy().put("userName", userName)
                        .put("domain", domain).toString())).build(), HttpResponse.BodyHandlers.ofString());
        assertEquals(registered.statusCode(), 200, registered.body());

        String media = "application/vnd.vmware.horizon.manager.external.access.token.auth.";
        HttpResponse<String> login = call("POST", "/federation/api/login/externalaccesstoken", issued.toString(),
                "Content-Type", media + "request+json", "Accept", media + "response+json");
        assertEquals(login.statusCode(), 200, login.body());
        String session = JSON.readTree(login.body()).get("suiteToken").asText();
        JsonNode claims = JSON.readTree(Base64.getUrlDecoder().decode(session.split("\\.")[1]));
        assertEquals(claims.get("domain").asText(), domain, claims.toString());

        HttpResponse<String> otherDevice = call("POST", "/federation/api/login/externalaccesstoken", issued.put("mdmUdid", "udid-2").toString(),
                "Content-Type", media + "request+json", "Accept", media + "response+json");
        assertEquals(otherDevice.statusCode(), 401, otherDevice.body());
    }

    /**
     * After a login at a SAML identity provider that publishes a single logout service, the logout sends the
     * browser there with a signed logout request; the provider's logout response to it brings the browser to the
     * destination the logout was given; a response to no request of ours leads nowhere.
     */
    @Test
    public void samlSingleLogout() throws Exception {
        String domain = "saml." + tenant.toLowerCase() + ".example.org";
        String[] user = provisionedUser(domain);
        String network = JSON.readTree(BROWSER.send(HttpRequest.newBuilder(URI.create(TestServer.saasUrl() + "/orgnetworks"))
                .header("x-tenant-id", tenant).header("Content-Type", "application/json").POST(HttpRequest.BodyPublishers.ofString(
                        "{\"name\":\"ALL RANGES\",\"ipAddressRanges\":\"{\\\"ranges\\\":[{\\\"startAddress\\\":\\\"0.0.0.0\\\","
                        + "\\\"endAddress\\\":\\\"255.255.255.255\\\"}]}\"}")).build(), HttpResponse.BodyHandlers.ofString()).body())
                .get("uuid").asText();
        String entityId = "https://idp.example.test/saml-" + tenant;
        KeyPairGenerator generator = KeyPairGenerator.getInstance("RSA");
        generator.initialize(2048);
        KeyPair keys = generator.generateKeyPair();
        X509Certificate certificate = certificate(keys);
        String authType = UUID.randomUUID().toString();
        ObjectNode idp = JSON.createObjectNode().put("idpName", "saml-slo-" + tenant).put("idpType", "SAML")
                .put("samlMetadata", "<md:EntityDescriptor xmlns:md=\"urn:oasis:names:tc:SAML:2.0:metadata\" entityID=\"" + entityId
                        + "\"><md:IDPSSODescriptor protocolSupportEnumeration=\"urn:oasis:names:tc:SAML:2.0:protocol\"><md:KeyDescriptor "
                        + "use=\"signing\"><ds:KeyInfo xmlns:ds=\"http://www.w3.org/2000/09/xmldsig#\"><ds:X509Data><ds:X509Certificate>"
                        + Base64.getEncoder().encodeToString(certificate.getEncoded()) + "</ds:X509Certificate></ds:X509Data></ds:KeyInfo>"
                        + "</md:KeyDescriptor><md:SingleLogoutService Binding=\"urn:oasis:names:tc:SAML:2.0:bindings:HTTP-Redirect\" "
                        + "Location=\"https://idp.example.test/slo\"/><md:SingleSignOnService Binding=\"urn:oasis:names:tc:SAML:2.0:bindings:"
                        + "HTTP-POST\" Location=\"https://idp.example.test/sso\"/></md:IDPSSODescriptor></md:EntityDescriptor>")
                .put("requestPreferredBinding", "urn:oasis:names:tc:SAML:2.0:bindings:HTTP-POST");
        idp.putObject("samlSloConfiguration");
        idp.putObject("samlNameIdUserAttributeMapping").put("urn:oasis:names:tc:SAML:1.1:nameid-format:unspecified", "userName");
        idp.putArray("authTypeList").addObject().put("authTypeUuid", authType).put("authTypeName", "saml-password-" + tenant)
                .put("samlAuthNContext", "urn:oasis:names:tc:SAML:2.0:ac:classes:PasswordProtectedTransport");
        idp.putArray("orgNetworkList").add(network);
        idp.putArray("directoryList").add(user[1]);
        HttpResponse<String> created = call("POST", "/federation/identityproviders", idp.toString(), "Authorization", "Bearer " + token,
                "Content-Type", "application/vnd.vmware.vidm.federation.samlidentityprovider+json");
        assertEquals(created.statusCode(), 200, created.body());
        String resource = resource(null, "[{\"chain\":[{\"authTypeId\":\"" + authType + "\",\"owner\":\"THIRDPARTY\"}]}]");

        HttpResponse<String> start = call("GET", "/federation/auth/login?resourceUuid=" + resource + "&dest=%2Fsaml", null);
        assertEquals(start.statusCode(), 200, start.body());
        String request = new String(Base64.getMimeDecoder().decode(field(start.body(), "SAMLRequest")), StandardCharsets.UTF_8);
        HttpResponse<String> done = call("POST", "/federation/auth/response/saml", "SAMLResponse=" + URLEncoder.encode(
                samlResponse(request, entityId, user[0], keys, certificate), StandardCharsets.UTF_8) + "&RelayState="
                + URLEncoder.encode(field(start.body(), "RelayState"), StandardCharsets.UTF_8), "Content-Type", FORM, "Cookie", cookie(start));
        assertEquals(done.statusCode(), 302, done.body());
        String session = done.headers().allValues("set-cookie").stream().filter(value -> value.startsWith("HZN="))
                .map(value -> value.split(";")[0]).findFirst().orElse("");

        HttpResponse<String> logout = call("GET", "/federation/auth/logout?dest=%2Fbye", null, "Cookie", session);
        URI slo = URI.create(logout.headers().firstValue("location").orElse(""));
        assertEquals(slo.getHost() + slo.getPath(), "idp.example.test/slo", logout.statusCode() + " " + logout.body());
        assertTrue(slo.getRawQuery().contains("Signature="), slo.toString());
        // the redirect binding's signature (the signing engine's two passes around the crypto service) verifies with the
        // tenant's SP signing certificate over SAMLRequest, RelayState (if any) and SigAlg as the query carries them
        String signedQuery = slo.getRawQuery().replaceAll("(^|&)Signature=[^&]*", "").replaceFirst("^&", "");
        assertTrue(signedQuery.startsWith("SAMLRequest=") && signedQuery.contains("&SigAlg=" + URLEncoder.encode(
                "http://www.w3.org/2001/04/xmldsig-more#rsa-sha256", StandardCharsets.UTF_8)), signedQuery);
        java.security.Signature verifier = java.security.Signature.getInstance("SHA256withRSA");
        verifier.initVerify(CertificateFactory.getInstance("X.509").generateCertificate(new ByteArrayInputStream(JSON.readTree(call("GET",
                "/federation/broker/saml-sp-metadata/details", null).body()).at("/certificates/signing/certificate").asText()
                .getBytes(StandardCharsets.UTF_8))));
        verifier.update(signedQuery.getBytes(StandardCharsets.UTF_8));
        assertTrue(verifier.verify(Base64.getDecoder().decode(URLDecoder.decode(slo.getRawQuery().replaceAll(".*Signature=([^&]*).*", "$1"),
                StandardCharsets.UTF_8))), slo.toString());
        String encoded = URLDecoder.decode(slo.getRawQuery().replaceAll(".*SAMLRequest=([^&]*).*", "$1"), StandardCharsets.UTF_8);
        Inflater inflater = new Inflater(true);
        inflater.setInput(Base64.getDecoder().decode(encoded));
        byte[] xml = new byte[16384];
        String logoutRequest = new String(xml, 0, inflater.inflate(xml), StandardCharsets.UTF_8);

        for (String inResponseTo : new String[] {"_other", attribute(logoutRequest, "ID")}) {
            String answer = "<samlp:LogoutResponse xmlns:samlp=\"urn:oasis:names:tc:SAML:2.0:protocol\" xmlns:saml=\"urn:oasis:names:tc:SAML:2.0:"
                    + "assertion\" ID=\"_" + UUID.randomUUID() + "\" Version=\"2.0\" IssueInstant=\"" + Instant.now() + "\" InResponseTo=\""
                    + inResponseTo + "\"><saml:Issuer>" + entityId + "</saml:Issuer><samlp:Status><samlp:StatusCode Value=\"urn:oasis:names:tc:"
                    + "SAML:2.0:status:Success\"/></samlp:Status></samlp:LogoutResponse>";
            String encodedAnswer = "SAMLResponse=" + URLEncoder.encode(Base64.getEncoder().encodeToString(answer.getBytes(StandardCharsets.UTF_8)),
                    StandardCharsets.UTF_8);
            HttpResponse<String> back = inResponseTo.equals("_other") // the GET route with the query, the POST route with the form
                    ? call("GET", "/federation/auth/slo/response/saml?" + encodedAnswer, null)
                    : call("POST", "/federation/auth/slo/response/saml", encodedAnswer, "Content-Type", FORM);
            assertEquals(back.statusCode() + " " + back.headers().firstValue("location").orElse(""),
                    inResponseTo.equals("_other") ? "200 " : "302 /bye", back.body());
        }
    }

    /** A SAML message other than a logout response, posted to the logout response route, leads nowhere. */
    @Test
    public void samlLogoutRouteLeadsNowhereOnAnotherMessage() throws Exception {
        String request = "<samlp:LogoutRequest xmlns:samlp=\"urn:oasis:names:tc:SAML:2.0:protocol\" xmlns:saml=\"urn:oasis:names:tc:"
                + "SAML:2.0:assertion\" ID=\"_" + UUID.randomUUID() + "\" Version=\"2.0\" IssueInstant=\"" + Instant.now() + "\"><saml:Issuer>"
                + "https://idp.example.test/other</saml:Issuer><saml:NameID>someone</saml:NameID></samlp:LogoutRequest>";
        HttpResponse<String> back = call("POST", "/federation/auth/slo/response/saml", "SAMLResponse=" + URLEncoder.encode(
                Base64.getEncoder().encodeToString(request.getBytes(StandardCharsets.UTF_8)), StandardCharsets.UTF_8), "Content-Type", FORM);
        assertEquals(back.statusCode() + " " + back.headers().firstValue("location").orElse(""), "200 ", back.body());
    }
}
