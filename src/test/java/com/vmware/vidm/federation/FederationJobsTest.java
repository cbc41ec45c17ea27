/*
 * Drives the federation REST endpoints end to end through TestServer. Each test builds JSON or
 * SAML XML bodies, sends them through call, or through TestServer.send when it needs another
 * tenant, and asserts on status codes, response fields and error message keys. Admin endpoints get
 * TestServer.adminToken, while public ones go without a token. samlIdp, oidcIdp and idpMetadata
 * supply complete identity-provider bodies with random name suffixes and freshly generated signing
 * certificates. The broker tests first create their own tenant through the access-control API and
 * obtain a client-credentials token for it.
 */
package com.vmware.vidm.federation;

import static org.testng.Assert.assertEquals;
import static org.testng.Assert.assertFalse;
import static org.testng.Assert.assertTrue;

import com.fasterxml.jackson.databind.JsonNode;
import com.fasterxml.jackson.databind.ObjectMapper;
import com.fasterxml.jackson.databind.node.ObjectNode;
import com.vmware.vidm.accesscontrol.TestServer;
import com.vmware.vidm.accesscontrol.TestServer.Reply;

import java.math.BigInteger;
import java.security.KeyPair;
import java.security.KeyPairGenerator;
import java.util.Base64;
import java.util.Date;
import java.util.UUID;

import org.bouncycastle.asn1.x500.X500Name;
import org.bouncycastle.cert.jcajce.JcaX509v3CertificateBuilder;
import org.bouncycastle.operator.jcajce.JcaContentSignerBuilder;
import org.testng.annotations.Test;

/**
 * Federation jobs (FED-*) called over HTTP the way their clients call them: the tenant in the x-tenant-id header,
 * the admin jobs with an access token of the seeded admin client.
 */
public class FederationJobsTest {

    /**
     * One shared mapper both builds request bodies and parses replies.
     */
    private static final ObjectMapper JSON = new ObjectMapper();
    /**
     * Vendor media types sent as Content-Type and Accept; the server picks the representation by
     * them, and the same path answers with different field sets.
     */
    private static final String SAML_IDP = "application/vnd.vmware.vidm.federation.samlidentityprovider+json";
    private static final String IDP = "application/vnd.vmware.vidm.federation.identityprovider+json";
    private static final String IDP_LIST = "application/vnd.vmware.vidm.federation.identityprovider.list+json";
    private static final String CUSTOM_ERROR = "application/vnd.vmware.vidm.federation..customerror+json";
    private static final String METADATA = "application/vnd.vmware.vidm.federation.broker.metadata+json";

    /**
     * Every request goes to the ROOT tenant. A null token, content type or accept leaves that
     * header out entirely, which is how the public, unauthenticated and bad-token calls below are
     * made.
     */
    private static Reply call(String method, String path, String token, String contentType, String accept, String body)
            throws Exception {
        TestServer.baseUrl();
        // Headers are kept as a flat list of name and value pairs in a mutable list, so the
        // optional pairs can be appended after the tenant header.
        java.util.List<String> headers = new java.util.ArrayList<>(java.util.List.of("x-tenant-id", "ROOT"));
        if (token != null) {
            headers.addAll(java.util.List.of("Authorization", "Bearer " + token));
        }
        if (contentType != null) {
            headers.addAll(java.util.List.of("Content-Type", contentType));
        }
        if (accept != null) {
            headers.addAll(java.util.List.of("Accept", accept));
        }
        // The array alternates header names and values, the same form the tests below pass to
        // TestServer.send directly.
        return TestServer.send(method, path, headers.toArray(new String[0]), body);
    }

    /** SAML metadata of an identity provider whose signing certificate is a fresh self-signed one. */
    private static String idpMetadata(String entityId) throws Exception {
        // A new 2048-bit RSA key pair on every call, so no two providers share a signing
        // certificate.
        KeyPairGenerator generator = KeyPairGenerator.getInstance("RSA");
        generator.initialize(2048);
        KeyPair keys = generator.generateKeyPair();
        X500Name name = new X500Name("CN=" + entityId.replaceAll("[^a-zA-Z0-9.-]", "-"));
        long now = System.currentTimeMillis();
        // The serial is the current millisecond. Validity starts a minute in the past and lasts a
        // day, so the certificate is already valid even if the server's clock lags slightly.
        byte[] certificate = new JcaX509v3CertificateBuilder(name, BigInteger.valueOf(now), new Date(now - 60_000),
                new Date(now + 86_400_000L), name, keys.getPublic())
                .build(new JcaContentSignerBuilder("SHA256withRSA").build(keys.getPrivate())).getEncoded();
        // One signing key, the unspecified NameID format, and two SSO services listed Redirect
        // first, then POST. idpMetadataValidation counts those two bindings and expects Redirect
        // back as preferred.
        return "<md:EntityDescriptor xmlns:md=\"urn:oasis:names:tc:SAML:2.0:metadata\" entityID=\"" + entityId + "\">"
                + "<md:IDPSSODescriptor protocolSupportEnumeration=\"urn:oasis:names:tc:SAML:2.0:protocol\">"
                + "<md:KeyDescriptor use=\"signing\"><ds:KeyInfo xmlns:ds=\"http://www.w3.org/2000/09/xmldsig#\"><ds:X509Data>"
                + "<ds:X509Certificate>" + Base64.getEncoder().encodeToString(certificate) + "</ds:X509Certificate>"
                + "</ds:X509Data></ds:KeyInfo></md:KeyDescriptor>"
                + "<md:NameIDFormat>urn:oasis:names:tc:SAML:1.1:nameid-format:unspecified</md:NameIDFormat>"
                + "<md:SingleSignOnService Binding=\"urn:oasis:names:tc:SAML:2.0:bindings:HTTP-Redirect\" Location=\"https://"
                + "idp.example.test/sso\"/><md:SingleSignOnService Binding=\"urn:oasis:names:tc:SAML:2.0:bindings:HTTP-POST\""
                + " Location=\"https://idp.example.test/sso\"/></md:IDPSSODescriptor></md:EntityDescriptor>";
    }

    /**
     * Builds a complete SAML provider body for the camelCase identity-provider API. The metadata
     * entity ID is derived from the name, and POST is requested as the preferred binding.
     */
    private static ObjectNode samlIdp(String name) throws Exception {
        ObjectNode idp = JSON.createObjectNode().put("idpName", name).put("idpType", "SAML")
                .put("samlMetadata", idpMetadata("https://idp.example.test/" + name))
                .put("requestPreferredBinding", "urn:oasis:names:tc:SAML:2.0:bindings:HTTP-POST");
        // Maps the NameID format the metadata advertises to the userName attribute.
        idp.putObject("samlNameIdUserAttributeMapping")
                .put("urn:oasis:names:tc:SAML:1.1:nameid-format:unspecified", "userName");
        // Exactly one auth type with a random UUID. identityProviderWithoutAuthTypesIsRefused
        // removes this array to provoke the refusal.
        idp.putArray("authTypeList").addObject().put("authTypeUuid", UUID.randomUUID().toString())
                .put("authTypeName", name + "-password").put("authTypeDescription", "password at " + name)
                .put("samlAuthNContext", "urn:oasis:names:tc:SAML:2.0:ac:classes:PasswordProtectedTransport");
        return idp;
    }

    /** SAML identity providers are created, listed, read, renamed and deleted. */
    @Test
    public void identityProviderCrud() throws Exception {
        String token = TestServer.adminToken();
        // Eight characters of a random UUID keep provider names distinct from one test run to the
        // next.
        String suffix = UUID.randomUUID().toString().substring(0, 8);
        String[] ids = new String[2];
        for (int i = 0; i < 2; i++) {
            // The create uses the SAML media type for both body and reply. The reply carries the
            // generated idpId, which all later calls address.
            Reply created = call("POST", "/federation/identityproviders", token, SAML_IDP, SAML_IDP,
                    samlIdp("fed-idp-" + i + "-" + suffix).toString());
            assertEquals(created.status(), 200, created.body());
            JsonNode body = JSON.readTree(created.body());
            assertEquals(body.get("idpName").asText(), "fed-idp-" + i + "-" + suffix);
            // Providers created through this API are reported as manually provisioned.
            assertEquals(body.get("provisionedType").asText(), "MANUAL");
            ids[i] = body.get("idpId").asText();
        }
        Reply list = call("GET", "/federation/identityproviders", token, null, IDP_LIST, null);
        assertEquals(list.status(), 200, list.body());
        // The ids are found by substring search in the serialized items array, so other providers
        // on the server do not disturb the check.
        String listed = JSON.readTree(list.body()).get("items").toString();
        assertTrue(listed.contains(ids[0]) && listed.contains(ids[1]), listed);

        // Reading with the generic provider media type still reports the SAML type.
        Reply read = call("GET", "/federation/identityproviders/" + ids[0], token, null, IDP, null);
        assertEquals(read.status(), 200, read.body());
        assertEquals(JSON.readTree(read.body()).get("idpType").asText(), "SAML");

        // The PUT body is a full new samlIdp, with new metadata and a new auth-type UUID, plus an
        // idpId equal to the one in the path.
        ObjectNode renamed = samlIdp("fed-idp-renamed-" + suffix).put("idpId", ids[0]);
        Reply updated = call("PUT", "/federation/identityproviders/" + ids[0], token, SAML_IDP, SAML_IDP, renamed.toString());
        assertEquals(updated.status(), 200, updated.body());
        Reply reread = call("GET", "/federation/identityproviders/" + ids[0], token, null, SAML_IDP, null);
        assertEquals(JSON.readTree(reread.body()).get("idpName").asText(), "fed-idp-renamed-" + suffix);

        for (String id : ids) {
            assertEquals(call("DELETE", "/federation/identityproviders/" + id, token, null, null, null).status(), 200);
        }
        // After both deletes, a read answers 404 with the idp.not.found key in the body.
        Reply gone = call("GET", "/federation/identityproviders/" + ids[1], token, null, SAML_IDP, null);
        assertEquals(gone.status(), 404, gone.body());
        assertTrue(gone.body().contains("idp.not.found"), gone.body());
    }

    /** OIDC identity providers are created with their endpoints, listed, read, changed and deleted. */
    @Test
    public void oidcIdentityProviderCrud() throws Exception {
        String token = TestServer.adminToken();
        String oidc = "application/vnd.vmware.vidm.federation.oidcidentityprovider+json";
        String suffix = UUID.randomUUID().toString().substring(0, 8);
        String[] ids = new String[2];
        for (int i = 0; i < 2; i++) {
            // Same create loop as the SAML test, but with the OIDC media type and the endpoint
            // fields from oidcIdp.
            Reply created = call("POST", "/federation/identityproviders", token, oidc, oidc, oidcIdp("fed-oidc-" + i + "-" + suffix).toString());
            assertEquals(created.status(), 200, created.body());
            JsonNode body = JSON.readTree(created.body());
            // The token URL is echoed back exactly as oidcIdp built it from the name.
            assertEquals(body.get("tokenUrl").asText(), "https://op.example.test/fed-oidc-" + i + "-" + suffix + "/token");
            ids[i] = body.get("idpId").asText();
        }
        String listed = call("GET", "/federation/identityproviders", token, null, IDP_LIST, null).body();
        assertTrue(listed.contains(ids[0]) && listed.contains(ids[1]), listed);
        Reply read = call("GET", "/federation/identityproviders/" + ids[0], token, null, oidc, null);
        assertEquals(read.status(), 200, read.body());
        // The client id follows the client- prefix that oidcIdp gives it.
        assertEquals(JSON.readTree(read.body()).get("clientId").asText(), "client-fed-oidc-0-" + suffix);

        // The replacement body moves every endpoint to the new name, so the issuer URL read back
        // shows the PUT took effect.
        ObjectNode changed = oidcIdp("fed-oidc-changed-" + suffix).put("idpId", ids[0]);
        Reply updated = call("PUT", "/federation/identityproviders/" + ids[0], token, oidc, oidc, changed.toString());
        assertEquals(updated.status(), 200, updated.body());
        Reply reread = call("GET", "/federation/identityproviders/" + ids[0], token, null, oidc, null);
        assertEquals(JSON.readTree(reread.body()).get("issuerUrl").asText(), "https://op.example.test/fed-oidc-changed-" + suffix);
        for (String id : ids) {
            assertEquals(call("DELETE", "/federation/identityproviders/" + id, token, null, null, null).status(), 200);
        }
        // A read after delete answers 404.
        assertEquals(call("GET", "/federation/identityproviders/" + ids[0], token, null, oidc, null).status(), 404);
    }

    /**
     * Every endpoint hangs off a base URL derived from the name, so each provider's URLs differ
     * and can be checked by name. The auth type still carries a SAML authentication context class.
     */
    private static ObjectNode oidcIdp(String name) {
        String op = "https://op.example.test/" + name;
        ObjectNode idp = JSON.createObjectNode().put("idpName", name).put("idpType", "OIDC").put("authorizationUrl", op + "/authorize")
                .put("tokenUrl", op + "/token").put("issuerUrl", op).put("jwksUrl", op + "/jwks").put("clientId", "client-" + name)
                .put("clientSecret", "secret-" + name).put("openIdUserIdentifierAttribute", "sub")
                .put("internalUserIdentifierAttribute", "userName");
        idp.putArray("authTypeList").addObject().put("authTypeUuid", UUID.randomUUID().toString())
                .put("authTypeName", name + "-oidc").put("authTypeDescription", "sign-in at " + name)
                .put("samlAuthNContext", "urn:oasis:names:tc:SAML:2.0:ac:classes:PasswordProtectedTransport");
        return idp;
    }

    /** An identity provider without auth types is refused with the model's own message. */
    @Test
    public void identityProviderWithoutAuthTypesIsRefused() throws Exception {
        ObjectNode idp = samlIdp("fed-idp-noauth-" + UUID.randomUUID().toString().substring(0, 8));
        // Only the auth-type list is removed; the rest of the body stays valid, so the 400 can
        // only come from that missing list.
        idp.remove("authTypeList");
        Reply reply = call("POST", "/federation/identityproviders", TestServer.adminToken(), SAML_IDP, SAML_IDP, idp.toString());
        assertEquals(reply.status(), 400, reply.body());
        // The error body carries the model's message key rather than a generic error.
        assertTrue(reply.body().contains("idp.authtypes.required"), reply.body());
    }

    /** The admin API answers 401 without a token the server issued. */
    @Test
    public void identityProvidersNeedAToken() throws Exception {
        // A string the server never issued is refused with 401 rather than 403 or 500.
        assertEquals(call("GET", "/federation/identityproviders", "not-a-token", null, IDP_LIST, null).status(), 401);
    }

    /** Custom error pages are created with the caller's id, read, changed and deleted. */
    @Test
    public void customErrorCrud() throws Exception {
        String token = TestServer.adminToken();
        // The caller chooses the id, so creating the same body again must conflict with 409.
        String id = UUID.randomUUID().toString();
        ObjectNode error = JSON.createObjectNode().put("id", id).put("message", "Ask the help desk")
                .put("linkText", "Help").put("linkUrl", "https://help.example.test");
        Reply created = call("POST", "/federation/customerrors", token, CUSTOM_ERROR, CUSTOM_ERROR, error.toString());
        assertEquals(created.status(), 200, created.body());
        assertEquals(call("POST", "/federation/customerrors", token, CUSTOM_ERROR, CUSTOM_ERROR, error.toString()).status(),
                409, "the same id twice");

        // put changes the node in place and returns it, so the PUT sends the same id with the new
        // message.
        Reply updated = call("PUT", "/federation/customerrors/" + id, token, CUSTOM_ERROR, CUSTOM_ERROR,
                error.put("message", "Call extension 123").toString());
        assertEquals(updated.status(), 200, updated.body());
        Reply read = call("GET", "/federation/customerrors/" + id, token, null, CUSTOM_ERROR, null);
        assertEquals(read.status(), 200, read.body());
        assertEquals(JSON.readTree(read.body()).get("message").asText(), "Call extension 123");

        assertEquals(call("DELETE", "/federation/customerrors/" + id, token, null, null, null).status(), 200);
        // After the delete, reads answer 404 with the custom.error.not.found key.
        Reply gone = call("GET", "/federation/customerrors/" + id, token, null, CUSTOM_ERROR, null);
        assertEquals(gone.status(), 404, gone.body());
        assertTrue(gone.body().contains("custom.error.not.found"), gone.body());
    }

    /** A custom error without its id is refused. */
    @Test
    public void customErrorWithoutIdIsRefused() throws Exception {
        Reply reply = call("POST", "/federation/customerrors", TestServer.adminToken(), CUSTOM_ERROR, CUSTOM_ERROR,
                "{\"message\":\"no id\"}");
        assertEquals(reply.status(), 400, reply.body());
        assertTrue(reply.body().contains("custom.error.invalid.id"), reply.body());
    }

    /** The SP metadata carries the tenant's SAML signing certificate and the assertion consumer URL. */
    @Test
    public void spMetadata() throws Exception {
        // The SP metadata endpoints are called without a token.
        Reply xml = call("GET", "/federation/metadata/saml/sp.xml", null, null, null, null);
        assertEquals(xml.status(), 200, xml.body());
        assertTrue(xml.body().contains("SPSSODescriptor") && xml.body().contains("X509Certificate"), xml.body());
        // The details reply is JSON. at takes a JSON Pointer into the nested certificates object,
        // and the certificate is expected in PEM form.
        Reply details = call("GET", "/federation/broker/saml-sp-metadata/details", null, null, null, null);
        assertEquals(details.status(), 200, details.body());
        JsonNode media = JSON.readTree(details.body());
        assertTrue(media.get("acsUrl").asText().endsWith("/federation/auth/response/saml"), details.body());
        assertTrue(media.at("/certificates/signing/certificate").asText().contains("BEGIN CERTIFICATE"), details.body());
        // Download and display variants of the same metadata are checked only for status and for
        // the XML element they contain.
        Reply download = call("GET", "/federation/broker/saml-sp-metadata/download-xml", null, null, null, null);
        assertEquals(download.status(), 200);
        assertTrue(download.body().contains("EntityDescriptor"));
        Reply shown = call("GET", "/federation/broker/saml-sp-metadata/xml", null, null, null, null);
        assertEquals(shown.status(), 200, shown.body());
        assertTrue(shown.body().contains("SPSSODescriptor"), shown.body());
    }

    /** IdP metadata is checked: its bindings come back; text that isn't XML is refused. */
    @Test
    public void idpMetadataValidation() throws Exception {
        // The metadata XML travels as a string field of the JSON body, not as the raw body.
        String body = JSON.createObjectNode().put("metadata", idpMetadata("https://idp.example.test/validate")).toString();
        Reply valid = call("POST", "/federation/broker/saml-sp-metadata/validate", null, METADATA, null, body);
        assertEquals(valid.status(), 200, valid.body());
        JsonNode media = JSON.readTree(valid.body());
        // Two bindings match the Redirect and POST services in idpMetadata, and Redirect is the
        // one listed first there.
        assertEquals(media.get("availableBindings").size(), 2, valid.body());
        assertEquals(media.get("preferredBinding").asText(), "urn:oasis:names:tc:SAML:2.0:bindings:HTTP-Redirect");
        // An unterminated tag fails parsing and is refused with 400 and the
        // saml.metadata.validate.error key.
        Reply invalid = call("POST", "/federation/broker/saml-sp-metadata/validate", null, METADATA, null,
                "{\"metadata\":\"<not-xml\"}");
        assertEquals(invalid.status(), 400, invalid.body());
        assertTrue(invalid.body().contains("saml.metadata.validate.error"), invalid.body());
    }

    /** The public status list, root and health. */
    @Test
    public void statusRootAndHealth() throws Exception {
        // Public endpoints reached without a token; the status list has to contain the idp_details
        // key.
        Reply status = call("GET", "/federation/broker/identity-providers-status", null, null, null, null);
        assertEquals(status.status(), 200, status.body());
        assertTrue(JSON.readTree(status.body()).has("idp_details"), status.body());
        // The health endpoints answer with the literal body true.
        assertEquals(call("GET", "/federation/health", null, null, null, null).body(), "true");
        assertEquals(call("GET", "/federation/health/ready", null, null, null, null).body(), "true");
        assertEquals(call("GET", "/federation", null, null, null, null).status(), 200);
    }

    /** Browser logout renders the signed-out page, or (POST) sends to the destination given; the API logout answers 204. */
    @Test
    public void logout() throws Exception {
        Reply page = call("GET", "/federation/auth/logout", null, null, null, null);
        assertEquals(page.status(), 200, page.body());
        assertTrue(page.body().contains("signed out"), page.body());
        // %2Fbye decodes to /bye, which the POST logout sends back as the redirect location.
        Reply posted = call("POST", "/federation/auth/logout?dest=%2Fbye", null, null, null, null);
        assertEquals(posted.status(), 302, posted.body());
        assertEquals(posted.headers().get("location"), "/bye");
        // The API logout answers 204 with no content, even with no session.
        assertEquals(call("DELETE", "/federation/api/logout", null, null, null, null).status(), 204);
    }

    /** The API login refuses a request without user name before it looks for the user. */
    @Test
    public void apiLoginNeedsUserName() throws Exception {
        // The empty user name with a password present isolates the user-name check.
        Reply reply = call("POST", "/federation/api/login", null, "application/json", null,
                "{\"username\":\"\",\"password\":\"secret\"}");
        assertEquals(reply.status(), 400, reply.body());
        assertTrue(reply.body().contains("login.api.username.required"), reply.body());
        // The refusal must come from the user-name check, not from a failure further along
        // reported as unknown.error.
        assertFalse(reply.body().contains("unknown.error"));
    }

    /** Default and tenant settings are read and written back (with the value they hold). */
    @Test
    public void settings() throws Exception {
        String token = TestServer.adminToken();
        // the default iPad detection has no value ("null") until one is set: it is set (to off, as unset reads) first
        Reply ipad = call("PUT", "/federation/settings/default/ipaddetection", token, "text/plain", "text/plain", "false");
        // Status and body are joined into one string so a failure shows both at once.
        assertEquals(ipad.status() + " " + ipad.body(), "200 false");
        // Each default flag is read and then written back unchanged, so the test leaves the
        // server's settings as it found them. The PUT echoes the value it stored.
        for (String setting : new String[] {"ipaddetection", "isauditdisabled", "rest-token-publishing"}) {
            Reply reply = call("GET", "/federation/settings/default/" + setting, token, null, "text/plain", null);
            assertEquals(reply.status(), 200, setting + ": " + reply.body());
            assertTrue(reply.body().equals("true") || reply.body().equals("false"), setting + ": " + reply.body());
            Reply put = call("PUT", "/federation/settings/default/" + setting, token, "text/plain", "text/plain", reply.body());
            assertEquals(put.status() + " " + put.body(), "200 " + reply.body(), setting);
        }
        // Only the status of the disclaimer is checked; its value is not expected to be true or
        // false.
        assertEquals(call("GET", "/federation/settings/default/logindisclaimer", token, null, "text/plain", null).status(), 200);
        // The ROOT tenant's own copy of the flag makes the same round trip, and a final read
        // confirms the stored value.
        String tenantFlag = call("GET", "/federation/settings/tenant/ROOT/ipaddetection", token, null, "text/plain", null).body();
        assertTrue(tenantFlag.equals("true") || tenantFlag.equals("false"), tenantFlag);
        Reply written = call("PUT", "/federation/settings/tenant/ROOT/ipaddetection", token, "text/plain", "text/plain", tenantFlag);
        assertEquals(written.status(), 200, written.body());
        assertEquals(written.body(), tenantFlag);
        assertEquals(call("GET", "/federation/settings/tenant/ROOT/ipaddetection", token, null, "text/plain", null).body(),
                tenantFlag);
    }

    /** The auth rule set of a user token is resolved; a token that isn't one is refused. */
    @Test
    public void ruleSetResolvers() throws Exception {
        String token = TestServer.adminToken();
        String request = "application/vnd.vmware.vidm.federation.resolution.request+json";
        String response = "application/vnd.vmware.vidm.federation.resolution.response+json";
        // The admin token itself is resolved as the user token.
        Reply resolved = call("POST", "/federation/internal/rulesetresolver", token, request, response,
                JSON.createObjectNode().put("userToken", token).toString());
        assertEquals(resolved.status(), 200, resolved.body());
        assertTrue(JSON.readTree(resolved.body()).has("resolutionActionTO"), resolved.body());
        // A token that does not parse is refused with 400 and the
        // auth.ruleset.resolution.bad.token key.
        Reply bad = call("POST", "/federation/internal/rulesetresolver", token, request, response, "{\"userToken\":\"garbage\"}");
        assertEquals(bad.status(), 400, bad.body());
        assertTrue(bad.body().contains("auth.ruleset.resolution.bad.token"), bad.body());

        ObjectNode apps = JSON.createObjectNode().put("userToken", token);
        // Two random resource UUIDs that no application is expected to have; the reply still has
        // to be 200 with a resolutions array.
        apps.putArray("resourceUuids").add(UUID.randomUUID().toString()).add(UUID.randomUUID().toString());
        Reply appRuleSets = call("POST", "/federation/internal/apprulesetresolver", token,
                "application/vnd.vmware.vidm.federation.apps.ruleset.resolution.request+json",
                "application/vnd.vmware.vidm.federation.apps.ruleset.resolution.response+json", apps.toString());
        assertEquals(appRuleSets.status(), 200, appRuleSets.body());
        assertTrue(JSON.readTree(appRuleSets.body()).get("resolutions").isArray(), appRuleSets.body());
    }

    /**
     * The broker API lists, reads, renames and deletes an identity provider (made here through the v1 API:
     * the broker create also reads the tenant's org networks from the SAAS server).
     */
    @Test
    public void brokerIdentityProviderReadPatchDelete() throws Exception {
        String token = TestServer.adminToken();
        String broker = "application/vnd.vmware.vidm.federation.broker.identityprovider+json";
        String name = "fed-broker-" + UUID.randomUUID().toString().substring(0, 8);
        // The provider is created through the camelCase API and then handled through the broker
        // API, which uses snake_case fields such as idp_name.
        Reply created = call("POST", "/federation/identityproviders", token, SAML_IDP, SAML_IDP, samlIdp(name).toString());
        assertEquals(created.status(), 200, created.body());
        String id = JSON.readTree(created.body()).get("idpId").asText();

        Reply list = call("GET", "/federation/broker/identity-providers", token, null,
                "application/vnd.vmware.vidm.federation.broker.identityprovider.list+json", null);
        assertEquals(list.status(), 200, list.body());
        assertTrue(list.body().contains(id), list.body());
        Reply read = call("GET", "/federation/broker/identity-providers/" + id, token, null, broker, null);
        assertEquals(read.status(), 200, read.body());
        assertEquals(JSON.readTree(read.body()).get("idp_name").asText(), name);
        // The PATCH carries only the new name, and its reply already shows it.
        Reply patched = call("PATCH", "/federation/broker/identity-providers/" + id, token, broker, broker,
                JSON.createObjectNode().put("idp_name", name + "-renamed").toString());
        assertEquals(patched.status(), 200, patched.body());
        assertEquals(JSON.readTree(patched.body()).get("idp_name").asText(), name + "-renamed");

        // The broker delete answers 204, where the camelCase API answers 200.
        assertEquals(call("DELETE", "/federation/broker/identity-providers/" + id, token, null, null, null).status(), 204);
        Reply gone = call("GET", "/federation/broker/identity-providers/" + id, token, null, broker, null);
        assertEquals(gone.status(), 404, gone.body());
    }

    /** A broker patch with a SAML profile but without jit_enabled keeps JIT of a provider that has no SAML profile. */
    @Test
    public void brokerPatchWithASamlProfileKeepsJit() throws Exception {
        String token = TestServer.adminToken();
        String broker = "application/vnd.vmware.vidm.federation.broker.identityprovider+json";
        String oidc = "application/vnd.vmware.vidm.federation.oidcidentityprovider+json";
        String name = "fed-jit-" + UUID.randomUUID().toString().substring(0, 8);
        // JIT is enabled together with an attribute mapping for user name and groups on an OIDC
        // provider, which has no SAML profile.
        ObjectNode idp = oidcIdp(name).put("jitEnabled", true);
        idp.putObject("oidcUserAttributeMapping").put("userName", "sub").put("groups", "groups");
        Reply created = call("POST", "/federation/identityproviders", token, oidc, oidc, idp.toString());
        assertEquals(created.status(), 200, created.body());
        String id = JSON.readTree(created.body()).get("idpId").asText();
        ObjectNode patch = JSON.createObjectNode();
        // An empty saml_profile object and no jit_enabled field make up the whole patch.
        patch.putObject("saml_profile");
        Reply patched = call("PATCH", "/federation/broker/identity-providers/" + id, token, broker, broker, patch.toString());
        assertEquals(patched.status(), 200, patched.body());
        Reply read = call("GET", "/federation/broker/identity-providers/" + id, token, null, broker, null);
        // path yields a missing node when the field is absent, and that reads as false, so the
        // check fails whether JIT was switched off or dropped from the reply.
        assertTrue(JSON.readTree(read.body()).path("jit_enabled").asBoolean(), read.body());
        assertEquals(call("DELETE", "/federation/broker/identity-providers/" + id, token, null, null, null).status(), 204);
    }

    /**
     * In a tenant made by the broker (which holds the default access policy the create adds its rule to), the
     * broker API creates a SAML (metadata inline, Base64) and an OIDC (discovery at the provider) identity provider.
     */
    @Test
    public void brokerIdentityProvidersAreCreated() throws Exception {
        String broker = "application/vnd.vmware.vidm.federation.broker.identityprovider+json";
        String suffix = UUID.randomUUID().toString().substring(0, 8);
        // Tenant names are upper case with a fresh suffix, and the domain is the lower-case form,
        // so each run makes a new tenant.
        String tenant = "FEDB" + suffix.toUpperCase();
        String info = "application/vnd.vmware.vidm.accesscontrol.broker.tenant.information+json";
        // Created from ROOT with the admin token. The 201 reply carries the client id and secret
        // of the new tenant's client.
        Reply init = TestServer.send("POST", "/acs/broker/tenants", new String[] {"x-tenant-id", "ROOT", "Authorization",
                "Bearer " + TestServer.adminToken(), "Content-Type", info, "Accept", info},
                "{\"tenant_name\":\"" + tenant + "\",\"domains\":[\"" + tenant.toLowerCase() + ".example.com\"]}");
        assertEquals(init.status(), 201, init.body());
        JsonNode client = JSON.readTree(init.body());
        // A client-credentials token request in the new tenant, form-encoded, with the id and
        // secret appended as they came back.
        Reply issued = TestServer.send("POST", "/acs/token", new String[] {"x-tenant-id", tenant, "Content-Type",
                "application/x-www-form-urlencoded"}, "grant_type=client_credentials&client_id=" + client.get("client_id").asText()
                + "&client_secret=" + client.get("client_secret").asText());
        String auth = "Bearer " + JSON.readTree(issued.body()).get("access_token").asText();
        // Port 0 lets the OS choose a free port. The issuer is built from the port the OIDC stub
        // actually bound, and the OIDC profile fetches its discovery document there.
        String issuer = "http://127.0.0.1:" + stubs.oidc.OidcStub.start(0).getAddress().getPort();
        ObjectNode saml = JSON.createObjectNode().put("idp_name", "fed-broker-saml-" + suffix).put("idp_type", "SAML");
        saml.putArray("directory_list");
        // Through the broker API, SAML metadata is sent Base64-encoded from its UTF-8 bytes rather
        // than as raw XML.
        saml.putObject("saml_profile").put("saml_metadata", Base64.getEncoder().encodeToString(
                idpMetadata("https://idp.example.test/broker-" + suffix).getBytes(java.nio.charset.StandardCharsets.UTF_8)))
                .put("request_preferred_binding", "urn:oasis:names:tc:SAML:2.0:bindings:HTTP-POST")
                .putObject("saml_name_id_user_attribute_mapping").put("urn:oasis:names:tc:SAML:1.1:nameid-format:unspecified", "userName");
        ObjectNode oidc = JSON.createObjectNode().put("idp_name", "fed-broker-oidc-" + suffix).put("idp_type", "OIDC");
        oidc.putArray("directory_list");
        oidc.putObject("oidc_profile").put("configuration_url", issuer + "/.well-known/openid-configuration")
                .put("client_id", "broker-" + suffix).put("client_secret", "secret-" + suffix)
                .put("open_id_user_identifier_attribute", "sub").put("internal_user_identifier_attribute", "userName");
        // Both providers take the same create, read and delete path. The broker create answers 201
        // and names the new provider's key id rather than idpId.
        for (ObjectNode idp : new ObjectNode[] {saml, oidc}) {
            Reply created = TestServer.send("POST", "/federation/broker/identity-providers", new String[] {"x-tenant-id", tenant,
                    "Authorization", auth, "Content-Type", broker, "Accept", broker}, idp.toString());
            assertEquals(created.status(), 201, created.body());
            String id = JSON.readTree(created.body()).get("id").asText();
            Reply read = TestServer.send("GET", "/federation/broker/identity-providers/" + id, new String[] {"x-tenant-id", tenant,
                    "Authorization", auth, "Accept", broker}, null);
            assertEquals(read.status(), 200, read.body());
            assertEquals(JSON.readTree(read.body()).get("idp_type").asText(), idp.get("idp_type").asText());
            assertEquals(TestServer.send("DELETE", "/federation/broker/identity-providers/" + id, new String[] {"x-tenant-id", tenant,
                    "Authorization", auth}, null).status(), 204);
        }
    }

    /**
     * A broker patch of the auth methods that is refused (blank client secret) leaves the identity provider's
     * rule in the tenant's default access policy.
     */
    @Test
    public void brokerRefusedPatchKeepsPolicyRule() throws Exception {
        String broker = "application/vnd.vmware.vidm.federation.broker.identityprovider+json";
        String suffix = UUID.randomUUID().toString().substring(0, 8);
        // A separate tenant, prefixed FEDP, so this test's default access policy holds only the
        // rule it adds.
        String tenant = "FEDP" + suffix.toUpperCase();
        String info = "application/vnd.vmware.vidm.accesscontrol.broker.tenant.information+json";
        Reply init = TestServer.send("POST", "/acs/broker/tenants", new String[] {"x-tenant-id", "ROOT", "Authorization",
                "Bearer " + TestServer.adminToken(), "Content-Type", info, "Accept", info},
                "{\"tenant_name\":\"" + tenant + "\",\"domains\":[\"" + tenant.toLowerCase() + ".example.com\"]}");
        assertEquals(init.status(), 201, init.body());
        JsonNode client = JSON.readTree(init.body());
        Reply issued = TestServer.send("POST", "/acs/token", new String[] {"x-tenant-id", tenant, "Content-Type",
                "application/x-www-form-urlencoded"}, "grant_type=client_credentials&client_id=" + client.get("client_id").asText()
                + "&client_secret=" + client.get("client_secret").asText());
        String auth = "Bearer " + JSON.readTree(issued.body()).get("access_token").asText();
        String issuer = "http://127.0.0.1:" + stubs.oidc.OidcStub.start(0).getAddress().getPort();
        ObjectNode oidc = JSON.createObjectNode().put("idp_name", "fed-patch-oidc-" + suffix).put("idp_type", "OIDC");
        oidc.putArray("directory_list");
        oidc.putObject("oidc_profile").put("configuration_url", issuer + "/.well-known/openid-configuration")
                .put("client_id", "patch-" + suffix).put("client_secret", "secret-" + suffix)
                .put("open_id_user_identifier_attribute", "sub").put("internal_user_identifier_attribute", "userName");
        Reply created = TestServer.send("POST", "/federation/broker/identity-providers", new String[] {"x-tenant-id", tenant,
                "Authorization", auth, "Content-Type", broker, "Accept", broker}, oidc.toString());
        assertEquals(created.status(), 201, created.body());
        JsonNode idp = JSON.readTree(created.body());
        // The id of the first auth type, which the create also puts into the tenant's default
        // APP_ACCESS rule set.
        String authType = idp.get("auth_type_list").get(0).get("id").asText();
        String[] readPolicies = {"x-tenant-id", tenant, "Authorization", auth,
                "Accept", "application/vnd.vmware.vidm.accesscontrol.ruleset.list+json"};
        // Checked before the patch, so the later check shows the rule survived rather than never
        // having been there.
        assertTrue(TestServer.send("GET", "/acs/rulesets?tag=APP_ACCESS", readPolicies, null).body().contains(authType));

        ObjectNode patch = JSON.createObjectNode();
        // The patch renames that auth method while setting a blank client secret, so the request
        // fails validation with 400.
        patch.putArray("auth_type_list").addObject().put("id", authType).put("auth_method_name", "renamed-" + suffix)
                .put("saml_authn_context", "urn:oasis:names:tc:SAML:2.0:ac:classes:unspecified");
        patch.putObject("oidc_profile").put("client_secret", " ");
        Reply refused = TestServer.send("PATCH", "/federation/broker/identity-providers/" + idp.get("id").asText(),
                new String[] {"x-tenant-id", tenant, "Authorization", auth, "Content-Type", broker, "Accept", broker},
                patch.toString());
        assertEquals(refused.status(), 400, refused.body());
        // After the refused patch, the APP_ACCESS rule sets still name the auth type.
        Reply policies = TestServer.send("GET", "/acs/rulesets?tag=APP_ACCESS", readPolicies, null);
        assertTrue(policies.body().contains(authType), policies.body());
    }
}
