/*
 * Drives the federation login and logout endpoints end to end over HTTP, with a client that never
 * follows redirects, while the test itself acts as browser, API client, authenticating service and
 * identity provider. setUp registers a local password auth type and an all-address org network
 * with stub services, associates a default login rule set, and provisions one user name in two
 * directories. The tests then read hidden form fields, cookies and Location headers from one
 * response and replay them in the next request. Rule set associations made by loginRuleSet collect
 * in a shared list that dropRuleSets deletes after the class, and the OIDC test relies on the
 * first entry being the default resource's association. Static helpers at the end build a
 * self-signed certificate and an OpenSAML-signed SAML response.
 */
package com.vmware.vidm.federation;

import static org.testng.Assert.assertEquals;
import static org.testng.Assert.assertTrue;

import com.fasterxml.jackson.databind.JsonNode;
import com.fasterxml.jackson.databind.ObjectMapper;
import com.fasterxml.jackson.databind.node.ObjectNode;
import com.vmware.vidm.accesscontrol.TestServer;

import com.vmware.vidm.federation.utils.saml.SamlUtilities;

import java.io.ByteArrayInputStream;
import java.math.BigInteger;
import java.net.URI;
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
import java.util.ArrayList;
import java.util.Base64;
import java.util.Date;
import java.util.List;
import java.util.UUID;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.bouncycastle.asn1.x500.X500Name;
import org.bouncycastle.cert.jcajce.JcaX509v3CertificateBuilder;
import org.bouncycastle.operator.jcajce.JcaContentSignerBuilder;
import org.opensaml.core.xml.config.XMLObjectProviderRegistrySupport;
import org.opensaml.saml.saml2.core.Response;
import org.opensaml.security.x509.BasicX509Credential;
import org.opensaml.xmlsec.signature.Signature;
import org.opensaml.xmlsec.signature.support.SignatureConstants;
import org.opensaml.xmlsec.signature.support.Signer;
import org.testng.annotations.AfterClass;
import org.testng.annotations.BeforeClass;
import org.testng.annotations.Test;

/**
 * Federation login and logout jobs called over HTTP as a browser or an API client calls
 * them. The SAAS stand-in holds the tenant's auth types (AMMS) and org networks; the authenticating service that
 * answers a local password request (authcontrol) is played by the test: it signs its response with the tenant's JWT
 * key through the crypto service, as that service does; the SAML identity provider is the test too (OpenSAML).
 */
public class FederationLoginJobsTest {

    /**
     * Shared Jackson mapper; it builds request bodies and parses every JSON response and every
     * decoded JWT payload in the class.
     */
    private static final ObjectMapper JSON = new ObjectMapper();
    /**
     * Redirects are never followed, so tests can assert the 302 status and read the Location
     * header themselves; call sends every server request through this client.
     */
    private static final HttpClient BROWSER = HttpClient.newBuilder().followRedirects(HttpClient.Redirect.NEVER).build();
    /**
     * Id under which setUp registers the local password auth type; the failure context test
     * expects this id back as the failed auth type.
     */
    private static final String LOCAL_PASSWORD = "00000000-0000-0000-0000-000000000014";
    /**
     * Resource with which setUp associates the local password rule set; the logins that pass no
     * resourceUuid are answered with the authcontrol form that rule set asks for.
     */
    private static final String DEFAULT_RESOURCE = "00000000-0000-0000-0000-000000000000";

    /**
     * Admin bearer token fetched once in setUp; admin() and the service-only endpoints (crypto
     * signature, failure context, OIDC internal calls) send it.
     */
    private String token;
    /**
     * Association paths of the form /acs/associations/rulesets/{id}/resource/{resource}, in
     * creation order; index 0 is setUp's default association, which the OIDC test removes and
     * later restores.
     */
    private final List<String> ruleSets = new ArrayList<>();
    /**
     * uuid the org network stub returned; each identity provider the tests create lists it so its
     * auth type covers every client address.
     */
    private String orgNetworkId;
    /**
     * Id of the first directory setUp creates, the one for domain; the null check keeps it from
     * being overwritten by the second, and identity providers are tied to it.
     */
    private String directoryId;
    /**
     * Hex form of System.nanoTime, e.g. 6699 becomes "1a2b", so user, domain and directory names
     * differ between runs against the same server.
     */
    private final String suffix = Long.toHexString(System.nanoTime());
    /** A user of a provisioned directory (domain below), in the server's usergroup service. */
    private final String userName = "fed-user-" + suffix;
    /**
     * Domain of the first provisioned directory; answerInternalRequest reports it by default and
     * the tests expect it back in session and exchange claims.
     */
    private final String domain = "fed-" + suffix + ".example.com";

    /**
     * The tenant's local password auth type and an org network that holds every address (SAAS stand-in); a rule
     * set that has the default resource's logins authenticate with local password; users in a provisioned
     * directory of the given domain and in "System Domain" (the tenant's local domain), as a directory sync makes them.
     */
    @BeforeClass
    public void setUp() throws Exception {
        // Must come first: every admin() call in the rest of setUp sends this token.
        token = TestServer.adminToken();
        // The auth type names "authcontrol" as its service, which matches the login pages posting
        // to /authcontrol/auth/request.
        stub(TestServer.saasUrl() + "/amms/authtypes", JSON.createObjectNode().put("id", LOCAL_PASSWORD)
                .put("name", "Password (Local Directory)").put("service", "authcontrol")
                .put("samlAuthnContext", "urn:oasis:names:tc:SAML:2.0:ac:classes:PasswordProtectedTransport"));
        // The address range goes in as a JSON string inside a string field; the returned uuid is
        // kept for the identity providers.
        orgNetworkId = stub(TestServer.saasUrl() + "/orgnetworks", JSON.createObjectNode().put("name", "ALL RANGES")
                .put("ipAddressRanges", "{\"ranges\":[{\"startAddress\":\"0.0.0.0\",\"endAddress\":\"255.255.255.255\"}]}"))
                .get("uuid").asText();
        // INTERNAL is the owner used with the local password type; the identity provider tests
        // associate their own auth types with owner THIRDPARTY.
        loginRuleSet(DEFAULT_RESOURCE, LOCAL_PASSWORD, "INTERNAL");

        // Initialises the root tenant in the usergroup service; 409 is accepted too, so a tenant
        // already present from an earlier run doesn't fail setup.
        HttpResponse<String> init = admin("POST", "/usergroup/tenantlifecycle?tenant=root", null, null);
        assertTrue(init.statusCode() == 200 || init.statusCode() == 409, init.body());
        // The same userName is created in both directories, which is what makes the user
        // identifier test see more than one match; "System Domain" is also the domain the API
        // login test expects in its token.
        for (String userDomain : new String[] {domain, "System Domain"}) {
            // The directory name swaps the space for a hyphen, e.g. "dir-System-Domain-1a2b".
            HttpResponse<String> directory = admin("POST", "/usergroup/broker/directories", "application/vnd.vmware.vidm.usergroup.broker.directory+json",
                    JSON.createObjectNode().put("name", "dir-" + userDomain.replace(' ', '-') + "-" + suffix).put("type", "PROVISIONED")
                            .put("source", "GENERIC").set("domains", JSON.createArrayNode().add(userDomain)).toString());
            assertEquals(directory.statusCode(), 201, directory.body());
            // Both iterations parse the body again below; only the first directory's id is stored
            // in the field.
            directoryId = directoryId == null ? JSON.readTree(directory.body()).get("id").asText() : directoryId;
            // The same media type serves as Content-Type and Accept of the credential request.
            String syncClient = "application/vnd.vmware.vidm.usergroup.broker.directory.syncclientconfiguration+json";
            // Asks for sync client credentials of the directory just created; the client_id and
            // client_secret in the answer are redeemed on the next step.
            JsonNode credentials = JSON.readTree(call("POST", "/usergroup/broker/directories/" + JSON.readTree(directory.body())
                    .get("id").asText() + "/sync-client?action=generate_credentials", "{\"generate_token\":false}",
                    "Authorization", "Bearer " + token, "Content-Type", syncClient, "Accept", syncClient).body());
            // A client credentials grant at /acs/token gives the access token that creates users
            // as a directory sync does; path() is used so a missing credential field yields an
            // empty value instead of a null pointer.
            String sync = JSON.readTree(call("POST", "/acs/token", form("grant_type", "client_credentials", "client_id",
                    credentials.path("client_id").asText(), "client_secret", credentials.path("client_secret").asText()),
                    "Content-Type", "application/x-www-form-urlencoded").body()).get("access_token").asText();
            // SCIM user carrying both the core schema and the ws1b extension; the extension's
            // domain field places the user in this iteration's domain.
            ObjectNode user = JSON.createObjectNode().put("userName", userName).put("active", true);
            user.putArray("schemas").add("urn:ietf:params:scim:schemas:core:2.0:User").add("urn:ietf:params:scim:schemas:extension:ws1b:2.0:User");
            user.putArray("emails").addObject().put("value", userName + "@example.com").put("primary", true);
            user.putObject("name").put("givenName", "Ann").put("familyName", "Lee");
            user.putObject("urn:ietf:params:scim:schemas:extension:ws1b:2.0:User").put("domain", userDomain);
            HttpResponse<String> created = call("POST", "/usergroup/scim/v2/Users", user.toString(), "Authorization", "Bearer " + sync,
                    "Content-Type", "application/scim+json");
            // Both 200 and 201 count as created.
            assertTrue(created.statusCode() == 200 || created.statusCode() == 201, created.body());
        }
    }

    /** A rule set by which the logins to the resource authenticate with the given auth type, associated to it. */
    private void loginRuleSet(String resource, String authType, String owner) throws Exception {
        // One rule matches any vrn:fed:* resource for fed:login and advises AUTH for 3600 with a
        // single chain holding the given auth type; the random UUID in the name keeps repeated
        // calls from colliding.
        HttpResponse<String> ruleSet = admin("POST", "/acs/rulesets", "application/vnd.vmware.vidm.accesscontrol.ruleset+json",
                "{\"name\":\"fed-login-" + UUID.randomUUID() + "\",\"rules\":[{\"resources\":[\"vrn:fed:*\"],\"actions\":"
                        + "[\"fed:login\"],\"advice\":{\"fed:action\":\"AUTH\",\"fed:ttl\":3600,\"fed:authChaining\":[{\"chain\":"
                        + "[{\"authTypeId\":\"" + authType + "\",\"owner\":\"" + owner + "\"}]}]}}]}");
        // Both 200 and 201 count as created.
        assertTrue(ruleSet.statusCode() == 200 || ruleSet.statusCode() == 201, ruleSet.body());
        String id = JSON.readTree(ruleSet.body()).get("id").asText();
        // The path is recorded before the association is posted, so dropRuleSets also tries to
        // remove it if the next assertion fails.
        ruleSets.add("/acs/associations/rulesets/" + id + "/resource/" + resource);
        // A POST to the association path associates the rule set with the resource; the OIDC test
        // reposts this same path to restore an association.
        assertEquals(admin("POST", ruleSets.get(ruleSets.size() - 1), null, null).statusCode(), 200);
    }

    /**
     * alwaysRun makes cleanup happen even when setUp or a test failed.
     */
    @AfterClass(alwaysRun = true)
    public void dropRuleSets() throws Exception {
        // Statuses are not checked, so an association already deleted (as the OIDC test does)
        // doesn't stop the loop.
        for (String association : ruleSets) {
            admin("DELETE", association, null, null);
            // Turns the association path into the rule set path, e.g.
            // "/acs/associations/rulesets/X/resource/Y" becomes "/acs/rulesets/X", and deletes the
            // rule set after its association.
            admin("DELETE", association.replace("/associations", "").replaceAll("/resource/.*", ""), null, null);
        }
    }

    /**
     * A null contentType sends only the admin bearer header; a null body is passed to call, which
     * then sends no body.
     */
    private HttpResponse<String> admin(String method, String path, String contentType, String body) throws Exception {
        return contentType == null ? call(method, path, body, "Authorization", "Bearer " + token)
                : call(method, path, body, "Authorization", "Bearer " + token, "Content-Type", contentType);
    }

    /** POSTs JSON to a stand-in (SAAS or cds) for the root tenant. */
    private static JsonNode stub(String url, JsonNode body) throws Exception {
        // Uses its own default client rather than BROWSER; every stub call is for tenant ROOT and
        // must answer 200, and the parsed body is returned, e.g. for the org network's uuid.
        HttpResponse<String> response = HttpClient.newHttpClient().send(HttpRequest.newBuilder(URI.create(url))
                .header("x-tenant-id", "ROOT").header("Content-Type", "application/json")
                .POST(HttpRequest.BodyPublishers.ofString(body.toString())).build(), HttpResponse.BodyHandlers.ofString());
        assertEquals(response.statusCode(), 200, response.body());
        return JSON.readTree(response.body());
    }

    /** A request as a browser sends it (redirects not followed), for the root tenant; headers: name, value... */
    private static HttpResponse<String> call(String method, String path, String body, String... headers) throws Exception {
        // Every request is for tenant ROOT against the server's base URL; a null body sends none,
        // whatever the method.
        HttpRequest.Builder request = HttpRequest.newBuilder(URI.create(TestServer.baseUrl() + path)).header("x-tenant-id", "ROOT")
                .method(method, body == null ? HttpRequest.BodyPublishers.noBody() : HttpRequest.BodyPublishers.ofString(body));
        // headers is read in name, value pairs, e.g. call(..., "Cookie", c) adds one Cookie
        // header; an odd count throws on headers[i + 1].
        for (int i = 0; i < headers.length; i += 2) {
            request.header(headers[i], headers[i + 1]);
        }
        return BROWSER.send(request.build(), HttpResponse.BodyHandlers.ofString());
    }

    private static String location(HttpResponse<String> response) {
        // An absent Location header gives "", so comparisons fail as assertions rather than with a
        // null pointer.
        return response.headers().firstValue("location").orElse("");
    }

    /** The name=value of the cookie the response sets under the given name, or null. */
    private static String cookie(HttpResponse<String> response, String name) {
        // Matching on name plus "=" keeps "HZN" from matching a longer cookie name; the part
        // before the first ';' is kept, e.g. "HZN=abc; Path=/" gives "HZN=abc", ready for a Cookie
        // header, and a cleared cookie gives "HZN=".
        return response.headers().allValues("set-cookie").stream().filter(value -> value.startsWith(name + "="))
                .map(value -> value.split(";")[0]).findFirst().orElse(null);
    }

    static String field(String page, String name) {
        // Reads a hidden input's value; it needs the name attribute followed directly by a
        // double-quoted value attribute, and only the first match counts.
        Matcher matcher = Pattern.compile("name=\"" + name + "\" value=\"([^\"]*)\"").matcher(page);
        // A missing field fails the test with the whole page in the message.
        assertTrue(matcher.find(), name + " in " + page);
        return matcher.group(1);
    }

    private static String form(String... pairs) {
        StringBuilder form = new StringBuilder();
        for (int i = 0; i < pairs.length; i += 2) {
            // Only values are encoded, keys go in as given, e.g. form("a", "x y", "b", "1") gives
            // "a=x+y&b=1" since URLEncoder encodes a space as '+'.
            form.append(i == 0 ? "" : "&").append(pairs[i]).append('=').append(URLEncoder.encode(pairs[i + 1], StandardCharsets.UTF_8));
        }
        return form.toString();
    }

    /**
     * Plays the authenticating service: answers the signed request of an auto-submit form with a response token
     * (status sts) signed with the tenant's JWT key, and posts it back with the relay state as the browser does.
     */
    private HttpResponse<String> answerInternalRequest(String page, String cookie, String status) throws Exception {
        // Answers as the user in the first provisioned directory.
        return answerInternalRequest(page, cookie, status, userName, domain);
    }

    private HttpResponse<String> answerInternalRequest(String page, String cookie, String status, String user, String userDomain)
            throws Exception {
        // The page's jwt field splits into header, payload and signature segments; only the
        // payload is decoded to echo its values.
        String[] request = field(page, "jwt").split("\\.");
        JsonNode payload = JSON.readTree(Base64.getUrlDecoder().decode(request[1]));
        // ctx, ati and req are copied from the request so the answer matches it; atm is the
        // current UTC time as a LocalDateTime string, which has no zone suffix.
        ObjectNode response = JSON.createObjectNode().put("tnt", "ROOT").put("ctx", payload.get("ctx").asText())
                .put("ati", payload.get("ati").asText()).put("atm", LocalDateTime.now(Clock.systemUTC()).toString())
                .put("dmn", userDomain).put("sts", status).put("req", payload.get("req").asText());
        // The user is named by the userName attribute, with the given name as value.
        response.putObject("uin").put("name", "userName").put("val", user);
        // Unpadded base64url, as each JWT segment uses.
        Base64.Encoder url = Base64.getUrlEncoder().withoutPadding();
        // The request's header segment is reused unchanged as the response's header.
        String signed = request[0] + "." + url.encodeToString(response.toString().getBytes(StandardCharsets.UTF_8));
        // The crypto service gets "header.payload" in standard base64 and returns the signature in
        // b64Data, which becomes the third segment of the posted token.
        HttpResponse<String> signature = call("POST", "/crypto/jwt/signature", JSON.createObjectNode().put("b64Data",
                Base64.getEncoder().encodeToString(signed.getBytes(StandardCharsets.UTF_8))).toString(),
                "Authorization", "Bearer " + token, "Content-Type", "application/vnd.vmware.vidm.crypto.signature.request+json");
        assertEquals(signature.statusCode(), 200, signature.body());
        // The relay state comes from the same page, and the cookie is the one the response that
        // served the page set, as a browser would return it.
        return call("POST", "/federation/auth/response/internal",
                form("jwt", signed + "." + JSON.readTree(signature.body()).get("b64Data").asText(),
                        "relay-state", field(page, "relay-state")),
                "Content-Type", "application/x-www-form-urlencoded", "Cookie", cookie);
    }

    /**
     * A browser login by the rule set's local password: the signed request goes to
     * the authenticating service, whose signed answer gives the session token (HZN cookie) and the destination; the
     * landing page sends the signed-in browser on; logout clears the cookie, the API logout revokes the token.
     */
    @Test
    public void browserLoginWithLocalPassword() throws Exception {
        // dest=%2Fhello decodes to "/hello"; with no resourceUuid the default rule set applies, so
        // the page is the auto-submit form for the authenticating service.
        HttpResponse<String> start = call("GET", "/federation/auth/login?dest=%2Fhello", null);
        assertEquals(start.statusCode(), 200, start.body());
        assertTrue(start.body().contains("action=\"/authcontrol/auth/request\""), start.body());
        // The ordinary login doesn't mark the request as a local admin login, unlike
        // /federation/login/0.
        assertEquals(field(start.body(), "is-local-admin"), "false");
        // The JSON POST form of the login start must produce the same auto-submit page.
        HttpResponse<String> posted = call("POST", "/federation/auth/login", "{\"dest\":\"/hello\"}",
                "Content-Type", "application/vnd.vmware.vidm.federation.login+json");
        assertEquals(posted.statusCode(), 200, posted.body());
        assertTrue(posted.body().contains("action=\"/authcontrol/auth/request\""), posted.body());
        // The relay-state field carries the login context id, which the clear endpoint takes as
        // loginContextId.
        String context = field(posted.body(), "relay-state"); // cleared, the login goes on in the page's context
        HttpResponse<String> cleared = call("GET", "/federation/auth/login/input/clear?loginContextId=" + context, null,
                "Cookie", cookie(posted, "AUTH_STATE_ID"));
        assertEquals(cleared.statusCode(), 200, cleared.body());
        assertTrue(cleared.body().contains("action=\"/authcontrol/auth/request\""), cleared.body());
        // Clearing the input renders the form again for the same context.
        assertEquals(field(cleared.body(), "relay-state"), context);

        // Completes the login begun by the GET, with that response's page and cookie; the POSTed
        // login is left unanswered.
        HttpResponse<String> done = answerInternalRequest(start.body(), cookie(start, "AUTH_STATE_ID"), "SUCCESS");
        assertEquals(done.statusCode(), 302, done.body());
        assertEquals(location(done), "/hello");
        String session = cookie(done, "HZN");
        // The session cookie holds a JWT; "ey" is how a base64url-encoded JSON header starting
        // with a brace and quote begins.
        assertTrue(session.startsWith("HZN=ey"), session);
        // substring(4) drops "HZN="; the second segment is the claims payload, whose domain must
        // be the directory's.
        JsonNode claims = JSON.readTree(Base64.getUrlDecoder().decode(session.substring(4).split("\\.")[1]));
        assertEquals(claims.get("domain").asText(), domain);
        // A GET to the response endpoint with no token redirects to "/".
        assertEquals(location(call("GET", "/federation/auth/response/internal", null)), "/");

        HttpResponse<String> landing = call("GET", "/federation/landing", null, "Cookie", session);
        assertEquals(landing.statusCode(), 302);
        // With the session cookie, landing sends the browser somewhere other than the login;
        // without it, the next line expects the login page.
        assertTrue(!location(landing).isEmpty() && !location(landing).contains("/federation/auth/login"), location(landing));
        assertEquals(location(call("GET", "/federation/landing", null)), "/federation/auth/login");
        String csrf = cookie(done, "XSRF-TOKEN"); // a POST with the session cookie needs the CSRF token as well
        // substring(11) drops "XSRF-TOKEN=", which is 11 characters, leaving the token value for
        // the header.
        assertEquals(location(call("POST", "/federation/landing", null, "Cookie", session, "X-XSRF-TOKEN", csrf.substring(11))),
                location(landing));

        // a browser without the cookie opens the login with a one-time token the signed-in user made for it
        HttpResponse<String> ota = call("POST", "/token/tokens", "{\"resource\":\"/federation/auth/login\",\"ttl\":60}",
                "Authorization", "Bearer " + session.substring(4), "Content-Type", "application/vnd.vmware.vidm.token.onetime.request+json",
                "Accept", "application/vnd.vmware.vidm.token.generated.token+json");
        // The one-time token, made with the session JWT as bearer, opens the login straight to
        // dest with a 302, with no authenticator form.
        HttpResponse<String> byOta = call("GET", "/federation/auth/login?dest=%2Fhello&ota="
                + URLEncoder.encode(JSON.readTree(ota.body()).get("token").asText(), StandardCharsets.UTF_8), null);
        assertEquals(byOta.statusCode(), 302, byOta.body());
        assertEquals(location(byOta), "/hello");

        // Logout answers 200 and resets HZN to an empty value; the API logout then answers 204 for
        // the same token as bearer.
        HttpResponse<String> logout = call("GET", "/federation/auth/logout", null, "Cookie", session);
        assertEquals(logout.statusCode(), 200, logout.body());
        assertEquals(cookie(logout, "HZN"), "HZN=");
        assertEquals(call("DELETE", "/federation/api/logout", null, "Authorization", "Bearer " + session.substring(4)).statusCode(), 204);
    }

    /**
     * With the tenant's allowed redirects set to "*" (any address), a login to an address of another host
     * ends there.
     */
    @Test
    public void loginToAnyHostAllowedByAsterisk() throws Exception {
        // Sets the config item in the configuration stub; nothing resets it, so tests run after
        // this one see the same allowed redirects.
        stub(TestServer.cdsUrl() + "/cds/items/vidm/config/tenant/ROOT",
                JSON.createObjectNode().put("name", "orgAllowedRedirects").put("value", "*"));
        // dest is an absolute URL, URL-encoded into the query.
        HttpResponse<String> start = call("GET", "/federation/auth/login?dest="
                + URLEncoder.encode("https://app.example.test/home", StandardCharsets.UTF_8), null);
        assertEquals(start.statusCode(), 200, start.body());
        HttpResponse<String> done = answerInternalRequest(start.body(), cookie(start, "AUTH_STATE_ID"), "SUCCESS");
        assertEquals(done.statusCode(), 302, done.body());
        assertEquals(location(done), "https://app.example.test/home");
    }

    /**
     * The user name given on the login form goes into the login; a name that two directories hold brings
     * the form back with the context kept; with the domain chosen the authenticator's next signed request carries
     * the user hint and the domain; a login context that isn't one is refused.
     */
    @Test
    public void userIdentifierAndDomainInput() throws Exception {
        // No dest and no resourceUuid, so the default rule set's login form comes back.
        HttpResponse<String> start = call("GET", "/federation/auth/login", null);
        assertEquals(start.statusCode(), 200, start.body());
        String context = field(start.body(), "relay-state");
        // The name is held in two directories (see setUp), so the server returns the input form
        // with an ambiguity message.
        HttpResponse<String> again = call("POST", "/federation/auth/login/input/useridentifier",
                form("contextId", context, "username", userName),
                "Content-Type", "application/x-www-form-urlencoded", "Cookie", cookie(start, "AUTH_STATE_ID"));
        assertEquals(again.statusCode(), 200, again.body());
        assertTrue(again.body().contains("More than one user matches"), again.body());
        assertTrue(again.body().contains("action=\"/federation/auth/login/input/useridentifier\""), again.body());
        // The context id is carried over in the re-rendered form.
        assertEquals(field(again.body(), "contextId"), context);

        // Naming the domain resolves the ambiguity and yields the authenticator's signed request.
        HttpResponse<String> next = call("POST", "/federation/auth/login/input/useridentifier/domain",
                form("contextId", context, "username", userName, "selectedDomain", domain),
                "Content-Type", "application/x-www-form-urlencoded", "Cookie", cookie(start, "AUTH_STATE_ID"));
        assertEquals(next.statusCode(), 200, next.body());
        // The request payload must carry the same context, the chosen domain and a hint holding
        // the user name.
        JsonNode request = JSON.readTree(Base64.getUrlDecoder().decode(field(next.body(), "jwt").split("\\.")[1]));
        assertEquals(request.get("ctx").asText(), context);
        assertEquals(request.get("dmn").asText(), domain);
        assertTrue(request.get("hint").toString().contains(userName), request.toString());
        // A fresh login checks the domain-only input on its own context.
        HttpResponse<String> fresh = call("GET", "/federation/auth/login", null);
        HttpResponse<String> chosen = call("POST", "/federation/auth/login/input/domain", form("contextId", field(fresh.body(), "relay-state"),
                "selectedDomain", domain), "Content-Type", "application/x-www-form-urlencoded", "Cookie", cookie(fresh, "AUTH_STATE_ID"));
        assertEquals(chosen.statusCode(), 200, chosen.body());
        assertEquals(JSON.readTree(Base64.getUrlDecoder().decode(field(chosen.body(), "jwt").split("\\.")[1])).get("dmn").asText(), domain);
        // An unknown context id, with no state cookie, is refused with 400.
        assertEquals(call("POST", "/federation/auth/login/input/useridentifier", form("contextId", "not a context", "username", userName),
                "Content-Type", "application/x-www-form-urlencoded").statusCode(), 400);
    }

    /**
     * A failed authentication denies the login; asked for a failure response, the browser goes back
     * to its destination with a failure context id, which the context endpoint (service token only) explains.
     */
    @Test
    public void failedAuthenticationLeavesAFailureContext() throws Exception {
        // returnFailureResponse=true asks for a redirect to dest with a failure id instead of
        // ending at an error page.
        HttpResponse<String> start = call("GET", "/federation/auth/login?returnFailureResponse=true&dest=%2Ffailed", null);
        assertEquals(start.statusCode(), 200, start.body());
        // The signed answer reports FAILURE for the same request.
        HttpResponse<String> denied = answerInternalRequest(start.body(), cookie(start, "AUTH_STATE_ID"), "FAILURE");
        assertEquals(denied.statusCode(), 302, denied.body());
        String location = location(denied);
        assertTrue(location.startsWith("/failed?failureContextId="), location);
        // The id is everything after the first '=', e.g. "/failed?failureContextId=abc" gives path
        // "/federation/internal/failurecontext/abc".
        String path = "/federation/internal/failurecontext/" + location.substring(location.indexOf('=') + 1);

        HttpResponse<String> context = call("GET", path, null, "Authorization", "Bearer " + token);
        assertEquals(context.statusCode(), 200, context.body());
        JsonNode media = JSON.readTree(context.body());
        assertEquals(media.get("denyReasonCode").asText(), "AUTH_FAILED");
        // The first failed auth context names the local password type and AUTHENTICATION_FAILURE.
        assertEquals(media.at("/failedAuthContexts/0/authTypeId").asText(), LOCAL_PASSWORD);
        assertEquals(media.at("/failedAuthContexts/0/failureCode").asText(), "AUTHENTICATION_FAILURE");
        // Without the service token the context is 401; an unknown id with the token is 404.
        assertEquals(call("GET", path, null).statusCode(), 401);
        assertEquals(call("GET", "/federation/internal/failurecontext/" + UUID.randomUUID(), null,
                "Authorization", "Bearer " + token).statusCode(), 404);
    }

    /**
     * The local admin login asks the local password authenticator with is-local-admin; a JIT user given an
     * admin rule set gets an admin session whose token carries the rules of that set (fetched from acs, with their
     * refetch link); a user who is no administrator is turned away even when the password was right.
     */
    @Test
    public void localAdminLoginIsForAdministratorsOnly() throws Exception {
        // A rule set allowing every action on every resource, granted only to the admin user
        // below.
        HttpResponse<String> ruleSet = admin("POST", "/acs/rulesets", "application/vnd.vmware.vidm.accesscontrol.ruleset+json",
                "{\"name\":\"fed-admin-" + suffix + "\",\"rules\":[{\"resources\":[\"*\"],\"actions\":[\"*\"]}]}");
        assertTrue(ruleSet.statusCode() == 200 || ruleSet.statusCode() == 201, ruleSet.body());
        String jitDomain = "jit-" + suffix + ".example.com";
        // A JIT directory for the two users; this endpoint answers 200 where the broker directory
        // endpoint answers 201.
        HttpResponse<String> directory = admin("POST", "/usergroup/directories", "application/vnd.vmware.vidm.usergroup.directory+json",
                "{\"name\":\"dir-jit-" + suffix + "\",\"type\":\"JIT\",\"domains\":[{\"name\":\"" + jitDomain + "\"}]}");
        assertEquals(directory.statusCode(), 200, directory.body());
        stub(TestServer.cdsUrl() + "/cds/items/vidm/config/tenant/ROOT", // else an administrator is sent to the terms first
                JSON.createObjectNode().put("name", "orgAcceptedTermsConditions").put("value", "true"));
        // Both users are created in the JIT domain; only the name starting with "admin" gets
        // adminRulesetIds holding the rule set's id.
        for (String user : new String[] {"admin-" + suffix, "other-" + suffix}) {
            HttpResponse<String> jit = admin("POST", "/usergroup/jit/users", "application/vnd.vmware.vidm.usergroup.jit.user.media+json",
                    "{\"userName\":\"" + user + "\",\"domain\":\"" + jitDomain + "\",\"attributes\":{\"firstName\":\"Ann\",\"lastName\":\"Lee\","
                    + "\"email\":\"" + user + "@example.com\"}" + (user.startsWith("admin") ? ",\"adminRulesetIds\":[\"" + JSON.readTree(ruleSet.body())
                    .get("id").asText() + "\"]}" : "}"));
            assertEquals(jit.statusCode(), 200, jit.body());

            // This login path asks the authenticator for a local admin login, shown by
            // is-local-admin being true.
            HttpResponse<String> start = call("GET", "/federation/login/0", null);
            assertEquals(start.statusCode(), 200, start.body());
            assertTrue(start.body().contains("action=\"/authcontrol/auth/request\""), start.body());
            assertEquals(field(start.body(), "is-local-admin"), "true");
            // The authenticator reports success for this user and the JIT domain.
            HttpResponse<String> done = answerInternalRequest(start.body(), cookie(start, "AUTH_STATE_ID"), "SUCCESS", user, jitDomain);
            // The non-admin user gets a 200 "Access denied" page and no session cookie, though
            // authentication succeeded.
            if (user.startsWith("other")) {
                assertEquals(done.statusCode(), 200, done.body());
                assertTrue(done.body().contains("Access denied"), done.body());
                assertEquals(cookie(done, "HZN"), null);
                continue;
            }
            assertEquals(done.statusCode(), 302, done.body());
            // The admin session goes to the admin UI.
            assertEquals(location(done), "/ws1adminui");
            String session = cookie(done, "HZN").substring(4);
            // The token's claims carry an admin scope, the single rule with actions ["*"], and a
            // link for fetching the rules again.
            JsonNode claims = JSON.readTree(Base64.getUrlDecoder().decode(session.split("\\.")[1]));
            assertTrue(claims.get("scp").asText().contains("admin"), claims.toString());
            assertEquals(claims.at("/rules/rules").size(), 1, claims.toString());
            assertEquals(claims.at("/rules/rules/0/actions").toString(), "[\"*\"]", claims.toString());
            assertEquals(claims.at("/rules/link").asText(), TestServer.baseUrl() + "/acs/rules/me", claims.toString());
            // The token is sent under the HZN scheme, and the refetched rule must match the one in
            // the token.
            HttpResponse<String> refetched = call("GET", "/acs/rules/me", null, "Authorization", "HZN " + session); // as a rule fetcher does
            assertEquals(refetched.statusCode(), 200, refetched.body());
            assertEquals(JSON.readTree(refetched.body()).at("/authTokenRule/rules/0/actions").toString(), "[\"*\"]", refetched.body());
        }
    }

    /**
     * With the tenant's system login on (a config item in the configuration service), a local user's name and
     * password (checked by the SAAS server) give a session token; a wrong password is 401.
     */
    @Test
    public void apiLoginOfALocalUser() throws Exception {
        // Turns on the system login endpoint for the tenant in the configuration stub.
        stub(TestServer.cdsUrl() + "/cds/items/vidm/config/tenant/ROOT",
                JSON.createObjectNode().put("name", "orgEnableSystemLoginEndpoint").put("value", "true"));
        // The SAAS SCIM stub gets the user with a password under "System Domain", which checks the
        // credentials.
        stub(TestServer.saasUrl() + "/scim/Users", JSON.createObjectNode().put("userName", userName).put("password", "Pass-" + suffix)
                .set("urn:scim:schemas:extension:workspace:1.0", JSON.createObjectNode().put("domain", "System Domain")));

        // issueToken true makes the answer carry sessionToken, whose payload must name "System
        // Domain".
        HttpResponse<String> login = call("POST", "/federation/api/login", JSON.createObjectNode().put("username", userName)
                .put("password", "Pass-" + suffix).put("issueToken", true).toString(), "Content-Type", "application/json");
        assertEquals(login.statusCode(), 200, login.body());
        String session = JSON.readTree(login.body()).get("sessionToken").asText();
        assertEquals(JSON.readTree(Base64.getUrlDecoder().decode(session.split("\\.")[1])).get("domain").asText(), "System Domain");

        // A wrong password answers 401 with the invalidCredentials error key.
        HttpResponse<String> wrong = call("POST", "/federation/api/login", JSON.createObjectNode().put("username", userName)
                .put("password", "wrong").put("issueToken", true).toString(), "Content-Type", "application/json");
        assertEquals(wrong.statusCode(), 401, wrong.body());
        assertTrue(wrong.body().contains("error.invalidCredentials"), wrong.body());
    }

    /**
     * A login to a resource whose rule set asks for a SAML identity provider's auth type sends the browser
     * to that provider with a SAML request; the provider's signed response (made here, signed with the key whose
     * certificate its metadata holds) completes the login; a response whose signature another key made is refused.
     */
    @Test
    public void samlLoginWithAnIdentityProvider() throws Exception {
        // Fresh ids so the rule set made below governs only this test's resource.
        String authType = UUID.randomUUID().toString();
        String resource = UUID.randomUUID().toString();
        String entityId = "https://idp.example.test/saml-" + suffix;
        // The key pair signs the genuine SAML responses; its self-signed certificate goes into the
        // provider's metadata as the signing key.
        KeyPairGenerator generator = KeyPairGenerator.getInstance("RSA");
        generator.initialize(2048);
        KeyPair keys = generator.generateKeyPair();
        X509Certificate certificate = certificate(keys);
        // The metadata holds the entity id, the signing certificate and one HTTP-POST sign-on
        // location, to which the login page posts.
        ObjectNode idp = JSON.createObjectNode().put("idpName", "saml-" + suffix).put("idpType", "SAML")
                .put("samlMetadata", "<md:EntityDescriptor xmlns:md=\"urn:oasis:names:tc:SAML:2.0:metadata\" entityID=\"" + entityId
                        + "\"><md:IDPSSODescriptor protocolSupportEnumeration=\"urn:oasis:names:tc:SAML:2.0:protocol\"><md:KeyDescriptor "
                        + "use=\"signing\"><ds:KeyInfo xmlns:ds=\"http://www.w3.org/2000/09/xmldsig#\"><ds:X509Data><ds:X509Certificate>"
                        + Base64.getEncoder().encodeToString(certificate.getEncoded()) + "</ds:X509Certificate></ds:X509Data></ds:KeyInfo>"
                        + "</md:KeyDescriptor><md:SingleSignOnService Binding=\"urn:oasis:names:tc:SAML:2.0:bindings:HTTP-POST\" "
                        + "Location=\"https://idp.example.test/sso\"/></md:IDPSSODescriptor></md:EntityDescriptor>")
                .put("requestPreferredBinding", "urn:oasis:names:tc:SAML:2.0:bindings:HTTP-POST");
        // The unspecified NameID format maps to the userName attribute, so the response's NameID
        // must hold the user's name.
        idp.putObject("samlNameIdUserAttributeMapping").put("urn:oasis:names:tc:SAML:1.1:nameid-format:unspecified", "userName");
        idp.putArray("authTypeList").addObject().put("authTypeUuid", authType).put("authTypeName", "saml-password-" + suffix)
                .put("samlAuthNContext", "urn:oasis:names:tc:SAML:2.0:ac:classes:PasswordProtectedTransport");
        // The provider covers every address and the first provisioned directory, where the user
        // lives.
        idp.putArray("orgNetworkList").add(orgNetworkId);
        idp.putArray("directoryList").add(directoryId);
        HttpResponse<String> created = admin("POST", "/federation/identityproviders",
                "application/vnd.vmware.vidm.federation.samlidentityprovider+json", idp.toString());
        assertEquals(created.statusCode(), 200, created.body());
        // Associates a rule set asking for this provider's auth type with the random resource.
        loginRuleSet(resource, authType, "THIRDPARTY");

        // resourceUuid selects this resource's rule set, so the page posts to the provider instead
        // of authcontrol.
        HttpResponse<String> start = call("GET", "/federation/auth/login?resourceUuid=" + resource + "&dest=%2Fsaml", null);
        assertEquals(start.statusCode(), 200, start.body());
        assertTrue(start.body().contains("action=\"https://idp.example.test/sso\""), start.body());
        // The MIME decoder tolerates line breaks in the base64; the decoded XML supplies ID,
        // consumer URL and issuer for samlResponse.
        String request = new String(Base64.getMimeDecoder().decode(field(start.body(), "SAMLRequest")), StandardCharsets.UTF_8);
        String relayState = field(start.body(), "RelayState");

        // A second key pair signs the forged response, with its own certificate; the login must
        // not yield a session cookie.
        KeyPair otherKeys = generator.generateKeyPair();
        HttpResponse<String> forged = call("POST", "/federation/auth/response/saml", form("SAMLResponse",
                samlResponse(request, entityId, userName, otherKeys, certificate(otherKeys)), "RelayState", relayState),
                "Content-Type", "application/x-www-form-urlencoded", "Cookie", cookie(start, "AUTH_STATE_ID"));
        assertEquals(cookie(forged, "HZN"), null, forged.body());

        // The genuine response answers a newly started login's request and relay state.
        HttpResponse<String> restart = call("GET", "/federation/auth/login?resourceUuid=" + resource + "&dest=%2Fsaml", null);
        request = new String(Base64.getMimeDecoder().decode(field(restart.body(), "SAMLRequest")), StandardCharsets.UTF_8);
        HttpResponse<String> done = call("POST", "/federation/auth/response/saml", form("SAMLResponse",
                samlResponse(request, entityId, userName, keys, certificate), "RelayState", field(restart.body(), "RelayState")),
                "Content-Type", "application/x-www-form-urlencoded", "Cookie", cookie(restart, "AUTH_STATE_ID"));
        assertEquals(done.statusCode(), 302, done.body());
        assertEquals(location(done), "/saml");
        // A GET to the SAML response endpoint without a response redirects to "/".
        assertEquals(location(call("GET", "/federation/auth/response/saml", null)), "/");
        assertTrue(cookie(done, "HZN").startsWith("HZN=ey"), done.headers().toString());
    }

    /**
     * A login to a resource whose rule set asks for an OpenID Connect provider's auth type sends the browser
     * to the provider's authorize endpoint (the stand-in stubs.oidc.OidcStub); the code it returns is redeemed for
     * signed tokens, whose user is found in the provider's directory, and the login completes. With the
     * same provider, a user's password is checked with the password grant, and the provider's tokens are exchanged.
     */
    @Test
    public void oidcLoginWithAnIdentityProvider() throws Exception {
        // The OIDC stub starts on port 0, so a free port is bound; the issuer URL is built from
        // that port.
        String issuer = "http://127.0.0.1:" + stubs.oidc.OidcStub.start(0).getAddress().getPort();
        // Registers the user with a password at the stub.
        stub(issuer + "/users", JSON.createObjectNode().put("username", userName).put("password", "Oidc-" + suffix)
                .put("email", userName + "@example.com"));
        String authType = UUID.randomUUID().toString();
        String resource = UUID.randomUUID().toString();
        // The provider maps the token's preferred_username to the internal userName attribute to
        // find the user.
        ObjectNode idp = JSON.createObjectNode().put("idpName", "oidc-" + suffix).put("idpType", "OIDC")
                .put("issuerUrl", issuer).put("authorizationUrl", issuer + "/authorize").put("tokenUrl", issuer + "/token")
                .put("jwksUrl", issuer + "/jwks").put("clientId", "vidm-" + suffix).put("clientSecret", "secret-" + suffix)
                .put("openIdUserIdentifierAttribute", "preferred_username").put("internalUserIdentifierAttribute", "userName");
        idp.putArray("authTypeList").addObject().put("authTypeUuid", authType).put("authTypeName", "oidc-password-" + suffix)
                .put("samlAuthNContext", "urn:oasis:names:tc:SAML:2.0:ac:classes:PasswordProtectedTransport");
        idp.putArray("orgNetworkList").add(orgNetworkId);
        idp.putArray("directoryList").add(directoryId);
        HttpResponse<String> created = admin("POST", "/federation/identityproviders",
                "application/vnd.vmware.vidm.federation.oidcidentityprovider+json", idp.toString());
        assertEquals(created.statusCode(), 200, created.body());
        loginRuleSet(resource, authType, "THIRDPARTY");

        // Unlike SAML, the OIDC login redirects straight to the provider's authorize endpoint.
        HttpResponse<String> start = call("GET", "/federation/auth/login?resourceUuid=" + resource + "&dest=%2Foidc", null);
        assertEquals(start.statusCode(), 302, start.body());
        assertTrue(location(start).startsWith(issuer + "/authorize?"), location(start));
        // The user's name and password go into the authorize URL's query; the stub answers with a
        // redirect to the server's callback.
        HttpResponse<String> signedIn = BROWSER.send(HttpRequest.newBuilder(URI.create(location(start) + "&" + form("username", userName,
                "password", "Oidc-" + suffix))).build(), HttpResponse.BodyHandlers.ofString());
        assertEquals(signedIn.statusCode(), 302, signedIn.body());
        URI callback = URI.create(location(signedIn));
        assertEquals(callback.getPath(), "/federation/auth/response/oauth2");
        // The callback's path and raw query are replayed against the server with the state cookie
        // from the login start.
        HttpResponse<String> done = call("GET", callback.getRawPath() + "?" + callback.getRawQuery(), null,
                "Cookie", cookie(start, "AUTH_STATE_ID"));
        assertEquals(done.statusCode(), 302, done.body());
        assertEquals(location(done), "/oidc");
        assertTrue(cookie(done, "HZN").startsWith("HZN=ey"), done.headers().toString());

        // A service checks a user's password at the tenant's (only) OpenID Connect provider
        String grant = "application/vnd.vmware.vidm.federation.oidcpasswordgrant.";
        // The internal password grant answers 200 both times; the status field tells right from
        // wrong passwords.
        for (String password : new String[] {"Oidc-" + suffix, "wrong"}) {
            HttpResponse<String> claims = call("POST", "/federation/internal/oidc/auth", JSON.createObjectNode()
                    .put("username", userName).put("password", password).toString(), "Authorization", "Bearer " + token,
                    "Content-Type", grant + "request+json", "Accept", grant + "response+json");
            assertEquals(claims.statusCode(), 200, claims.body());
            assertEquals(JSON.readTree(claims.body()).get("status").asText(), password.equals("wrong") ? "FAILURE" : "SUCCESS",
                    claims.body());
        }

        // A service exchanges the tokens the provider issued for the user (password grant at the stand-in) for
        // the user's claims, the default login policy naming the provider meanwhile; an ID token altered after signing fails
        JsonNode tokens = JSON.readTree(BROWSER.send(HttpRequest.newBuilder(URI.create(issuer + "/token"))
                .header("Content-Type", "application/x-www-form-urlencoded").POST(HttpRequest.BodyPublishers.ofString(form(
                        "grant_type", "password", "client_id", "vidm-" + suffix, "username", userName, "password", "Oidc-" + suffix,
                        "scope", "openid"))).build(), HttpResponse.BodyHandlers.ofString()).body());
        // The altered token keeps the original header and signature but replaces the user name in
        // the payload, so the signature no longer matches it.
        String[] idToken = tokens.get("id_token").asText().split("\\.");
        String altered = idToken[0] + "." + Base64.getUrlEncoder().withoutPadding().encodeToString(new String(Base64.getUrlDecoder()
                .decode(idToken[1]), StandardCharsets.UTF_8).replace(userName, "other").getBytes(StandardCharsets.UTF_8)) + "." + idToken[2];
        // Removes the default association so the rule set naming the OIDC auth type governs the
        // default resource during the exchange; loginRuleSet appends its association at the end of
        // the list.
        assertEquals(admin("DELETE", ruleSets.get(0), null, null).statusCode(), 200);
        loginRuleSet(DEFAULT_RESOURCE, authType, "THIRDPARTY");
        try {
            String exchange = "application/vnd.vmware.vidm.federation.oidctokenexchange.";
            for (String given : new String[] {tokens.get("id_token").asText(), altered}) {
                ObjectNode request = JSON.createObjectNode().put("accessToken", tokens.get("access_token").asText())
                        .put("idToken", given).put("userAgent", "token-exchange-test").put("ipAddress", "127.0.0.1");
                // contextParameters is sent with vcsauth true.
                request.putObject("contextParameters").put("vcsauth", true);
                HttpResponse<String> claims = call("POST", "/federation/internal/oidc/tokenexchange", request.toString(),
                        "Authorization", "Bearer " + token, "Content-Type", exchange + "request+json", "Accept", exchange + "response+json");
                assertEquals(claims.statusCode(), 200, claims.body());
                JsonNode media = JSON.readTree(claims.body());
                // Both exchanges answer 200; the altered token gives FAILURE, the genuine one
                // SUCCESS with the user's domain.
                assertEquals(media.get("status").asText(), given.equals(altered) ? "FAILURE" : "SUCCESS", claims.body());
                if (!given.equals(altered)) {
                    assertEquals(media.at("/claims/domain").asText(), domain, claims.body());
                }
            }
        } finally {
            // Restores the default association so later tests again log in with local password;
            // the rule set keeps its id, so dropRuleSets can still delete it.
            admin("DELETE", ruleSets.get(ruleSets.size() - 1), null, null);
            assertEquals(admin("POST", ruleSets.get(0), null, null).statusCode(), 200);
        }

        // The provider is deleted by the idpId its creation returned.
        assertEquals(admin("DELETE", "/federation/identityproviders/" + JSON.readTree(created.body()).get("idpId").asText(),
                null, null).statusCode(), 200);
    }

    static X509Certificate certificate(KeyPair keys) throws Exception {
        // The same name as subject and issuer makes the certificate self-signed.
        X500Name name = new X500Name("CN=idp.example.test");
        // The serial number is the current time in milliseconds; validity runs from one minute
        // before to 86,400,000 ms (24 hours) after.
        long now = System.currentTimeMillis();
        byte[] encoded = new JcaX509v3CertificateBuilder(name, BigInteger.valueOf(now), new Date(now - 60_000),
                new Date(now + 86_400_000L), name, keys.getPublic())
                .build(new JcaContentSignerBuilder("SHA256withRSA").build(keys.getPrivate())).getEncoded();
        // Parsing the encoding through CertificateFactory gives a JCA X509Certificate for the
        // metadata and the signing credential.
        return (X509Certificate) CertificateFactory.getInstance("X.509").generateCertificate(new ByteArrayInputStream(encoded));
    }

    /** The identity provider's answer to a SAML request: the user authenticated, the response signed with the key. */
    static String samlResponse(String request, String entityId, String userName, KeyPair keys, X509Certificate certificate)
            throws Exception {
        // The request ID becomes InResponseTo, the consumer URL becomes Destination and Recipient,
        // and the request's Issuer text becomes the Audience.
        String requestId = attribute(request, "ID");
        String consumer = attribute(request, "AssertionConsumerServiceURL");
        Matcher issuer = Pattern.compile("<(?:\\w+:)?Issuer[^>]*>([^<]+)<").matcher(request);
        assertTrue(issuer.find(), request);
        // One instant for all timestamps: NotBefore is 60 seconds earlier and NotOnOrAfter 300
        // seconds later.
        Instant now = Instant.now();
        String xml = "<samlp:Response xmlns:samlp=\"urn:oasis:names:tc:SAML:2.0:protocol\" xmlns:saml=\"urn:oasis:names:tc:SAML:2.0:assertion\""
                + " ID=\"_" + UUID.randomUUID() + "\" Version=\"2.0\" IssueInstant=\"" + now + "\" Destination=\"" + consumer
                + "\" InResponseTo=\"" + requestId + "\"><saml:Issuer>" + entityId + "</saml:Issuer><samlp:Status><samlp:StatusCode "
                + "Value=\"urn:oasis:names:tc:SAML:2.0:status:Success\"/></samlp:Status><saml:Assertion ID=\"_" + UUID.randomUUID()
                + "\" Version=\"2.0\" IssueInstant=\"" + now + "\"><saml:Issuer>" + entityId + "</saml:Issuer><saml:Subject><saml:NameID "
                + "Format=\"urn:oasis:names:tc:SAML:1.1:nameid-format:unspecified\">" + userName + "</saml:NameID><saml:SubjectConfirmation "
                + "Method=\"urn:oasis:names:tc:SAML:2.0:cm:bearer\"><saml:SubjectConfirmationData InResponseTo=\"" + requestId
                + "\" NotOnOrAfter=\"" + now.plusSeconds(300) + "\" Recipient=\"" + consumer + "\"/></saml:SubjectConfirmation></saml:Subject>"
                + "<saml:Conditions NotBefore=\"" + now.minusSeconds(60) + "\" NotOnOrAfter=\"" + now.plusSeconds(300) + "\">"
                + "<saml:AudienceRestriction><saml:Audience>" + issuer.group(1) + "</saml:Audience></saml:AudienceRestriction></saml:Conditions>"
                + "<saml:AuthnStatement AuthnInstant=\"" + now + "\" SessionIndex=\"_" + UUID.randomUUID() + "\"><saml:AuthnContext>"
                + "<saml:AuthnContextClassRef>urn:oasis:names:tc:SAML:2.0:ac:classes:PasswordProtectedTransport</saml:AuthnContextClassRef>"
                + "</saml:AuthnContext></saml:AuthnStatement></saml:Assertion></samlp:Response>";
        // Parsed into an OpenSAML Response so a signature can be attached to the response element.
        Response response = (Response) SamlUtilities.unmarshallMessage(xml);
        Signature signature = (Signature) XMLObjectProviderRegistrySupport.getBuilderFactory()
                .getBuilder(Signature.DEFAULT_ELEMENT_NAME).buildObject(Signature.DEFAULT_ELEMENT_NAME);
        // The credential pairs the certificate with the private key that makes the signature.
        signature.setSigningCredential(new BasicX509Credential(certificate, keys.getPrivate()));
        signature.setSignatureAlgorithm(SignatureConstants.ALGO_ID_SIGNATURE_RSA_SHA256);
        signature.setCanonicalizationAlgorithm(SignatureConstants.ALGO_ID_C14N_EXCL_OMIT_COMMENTS);
        response.setSignature(signature);
        // Marshalling builds the DOM that Signer.signObject signs, so it must come before signing.
        XMLObjectProviderRegistrySupport.getMarshallerFactory().getMarshaller(response).marshall(response);
        Signer.signObject(signature);
        // Serialised again after signing, then standard base64, which form() URL-encodes for the
        // POST.
        return Base64.getEncoder().encodeToString(SamlUtilities.marshallObject(response).getBytes(StandardCharsets.UTF_8));
    }

    static String attribute(String xml, String name) {
        // The leading whitespace keeps "ID" from matching the tail of a longer attribute name such
        // as "xID"; the first match wins and a missing attribute fails the test.
        Matcher matcher = Pattern.compile("\\s" + name + "=\"([^\"]+)\"").matcher(xml);
        assertTrue(matcher.find(), name + " in " + xml);
        return matcher.group(1);
    }
}
