/*
 * Drives the user-group service end to end over HTTP through TestServer, and in one test through
 * its Spring beans and database. It checks SCIM user and group CRUD, filters, paging and
 * conflicts, the Me endpoint, JIT logins, directory tasks, tenant domains, attribute definitions,
 * bulk and differential sync, and outbound provisioning configs. setUp runs once before the tests
 * and leaves shared state: an admin token for the root tenant, a provisioned directory owning a
 * unique domain, and a bearer token obtained with that directory's sync-client credentials. SCIM
 * writes mostly go out with the sync token, while admin calls and several reads use the admin
 * token.
 */
package com.vmware.vidm.usergroup;

import static org.testng.Assert.assertEquals;
import static org.testng.Assert.assertTrue;

import com.fasterxml.jackson.databind.JsonNode;
import com.fasterxml.jackson.databind.ObjectMapper;
import com.fasterxml.jackson.databind.node.ArrayNode;
import com.fasterxml.jackson.databind.node.ObjectNode;
import com.vmware.vidm.accesscontrol.TestServer;
import com.vmware.vidm.accesscontrol.TestServer.Reply;
import com.vmware.vidm.usergroup.datastore.GroupDataService;
import com.vmware.vidm.usergroup.datastore.UserDataService;
import com.vmware.vidm.usergroup.service.GroupService;
import com.vmware.vidm.usergroup.service.UserService;

import java.net.URI;
import java.net.URLEncoder;
import java.net.http.HttpClient;
import java.net.http.HttpRequest;
import java.net.http.HttpResponse;
import java.nio.charset.StandardCharsets;
import java.util.HashSet;
import java.util.Set;
import java.util.UUID;

import javax.sql.DataSource;

import org.springframework.jdbc.core.JdbcTemplate;
import org.testng.annotations.BeforeClass;
import org.testng.annotations.Test;

/**
 * SCIM and the other usergroup jobs (issue 14) as their users call them: an admin token of the root tenant, and
 * the token of a broker directory's sync client for SCIM writes. Also the rules of the user and group stores
 * (issue 6) that these jobs rest on.
 */
public class ScimJobsTest {

    /**
     * Shared mapper that parses every reply body and builds the JSON trees edited before PUT
     * requests.
     */
    private static final ObjectMapper JSON = new ObjectMapper();
    /**
     * SCIM media type; send puts it in both Content-Type and Accept for SCIM writes.
     */
    private static final String SCIM = "application/scim+json";
    /**
     * Extension schema URN of users: user() fills its domain, and the custom attribute names the
     * server assigns start with it followed by a colon.
     */
    private static final String USER_EXT = "urn:ietf:params:scim:schemas:extension:ws1b:2.0:User";
    /**
     * Extension schema URN of groups, carrying the group's domain and, once patched, its
     * description.
     */
    private static final String GROUP_EXT = "urn:ietf:params:scim:schemas:extension:ws1b:2.0:Group";
    /**
     * Media type of the broker directory API, used to create the provisioned directories.
     */
    private static final String BROKER_DIRECTORY = "application/vnd.vmware.vidm.usergroup.broker.directory+json";
    /**
     * Form encoding of the client-credentials token requests sent to /acs/token.
     */
    private static final String FORM = "application/x-www-form-urlencoded";

    /**
     * Hex of System.nanoTime taken when the instance is built; appended to names, external ids,
     * family names and domains so that records left by earlier runs in the same database cause no
     * 409 or extra filter hits.
     */
    private final String suffix = Long.toHexString(System.nanoTime());
    /**
     * Domain owned by the directory created in setUp; users and groups built by user() and group()
     * are placed in it, which is how they turn up in that directory's listings in
     * differentialSyncReads.
     */
    private final String domain = "scim" + suffix + ".example.com";
    /**
     * Admin bearer token of the root tenant, set in setUp and used for directory, task, attribute,
     * sync and provisioning calls.
     */
    private String admin;
    /**
     * Bearer token of the setUp directory's sync client; the SCIM writes of these tests go out
     * with it.
     */
    private String sync;
    /**
     * Public id of the setUp directory; the database test maps it to the integer internal id the
     * tables reference.
     */
    private String directoryId;
    /**
     * Sync-client credentials kept for outboundProvisioningConfigs, which hands them to the server
     * as the client-credentials login of its own SCIM API.
     */
    private String syncClientId;
    private String syncClientSecret;

    /**
     * Runs its calls in dependency order: the admin token authorizes tenant init and directory
     * creation, the directory id is needed to generate sync-client credentials, and those
     * credentials are exchanged for the sync token. A failing assertion here makes TestNG skip
     * every test of the class.
     */
    @BeforeClass
    public void setUp() throws Exception {
        admin = TestServer.adminToken();
        // The root tenant's attribute definitions, which SCIM maps by (409: another test did it first)
        Reply init = send(admin, "POST", "/usergroup/tenantlifecycle?tenant=ROOT", null, null);
        // Any status other than these two fails setup.
        assertTrue(init.status() == 200 || init.status() == 409, init.status() + " " + init.body());
        // A directory whose sync client provisions users and groups over SCIM
        Reply directory = send(admin, "POST", "/usergroup/broker/directories", BROKER_DIRECTORY, "{\"name\":\"dir-scim-" + suffix
                + "\",\"type\":\"PROVISIONED\",\"source\":\"GENERIC\",\"domains\":[\"" + domain + "\"]}");
        // Broker directory creation answers 201 with the new directory, whose id is read next.
        assertEquals(directory.status(), 201, directory.body());
        directoryId = json(directory).get("id").asText();
        String syncClient = "application/vnd.vmware.vidm.usergroup.broker.directory.syncclientconfiguration+json";
        // With generate_token false the reply is read only for client_id and client_secret; the
        // access token is then obtained by a separate client-credentials grant.
        JsonNode credentials = json(send(admin, "POST", "/usergroup/broker/directories/" + directoryId
                + "/sync-client?action=generate_credentials", syncClient, "{\"generate_token\":false}"));
        syncClientId = credentials.path("client_id").asText();
        syncClientSecret = credentials.path("client_secret").asText();
        // Client-credentials grant against the token endpoint of tenant ROOT; this call carries no
        // Authorization header, so it goes straight through TestServer.send instead of the send
        // helpers.
        sync = json(TestServer.send("POST", "/acs/token", new String[] {"Content-Type", FORM, "x-tenant-id", "ROOT"},
                "grant_type=client_credentials&client_id=" + syncClientId + "&client_secret=" + syncClientSecret))
                .get("access_token").asText();
    }

    /**
     * Shorthand for the ROOT tenant, used by every call that does not address a tenant of its own.
     */
    private static Reply send(String token, String method, String path, String contentType, String body) throws Exception {
        return send("ROOT", token, method, path, contentType, body);
    }

    /**
     * Builds the header pairs TestServer.send takes as a flat name,value array. Without a content
     * type only Authorization and x-tenant-id are sent, as for GET and DELETE; with one, the same
     * media type goes in Content-Type and Accept, so GETs that pass a media type (attribute
     * definitions, provisioning configs) use it as their Accept.
     */
    private static Reply send(String tenant, String token, String method, String path, String contentType, String body)
            throws Exception {
        String[] headers = contentType == null
                ? new String[] {"Authorization", "Bearer " + token, "x-tenant-id", tenant}
                : new String[] {"Authorization", "Bearer " + token, "x-tenant-id", tenant, "Content-Type", contentType, "Accept", contentType};
        return TestServer.send(method, path, headers, body);
    }

    /**
     * Parses a reply body into a tree; callers use it on replies expected to carry JSON, and a
     * parse failure throws and fails the test.
     */
    private static JsonNode json(Reply reply) throws Exception {
        return JSON.readTree(reply.body());
    }

    /**
     * Percent-encodes SCIM filters for the query string: with UTF-8, name.familyName eq "Fam1"
     * becomes name.familyName+eq+%22Fam1%22.
     */
    private static String enc(String value) {
        return URLEncoder.encode(value, StandardCharsets.UTF_8);
    }

    private String user(String userName, String externalId, String familyName) {
        return "{\"schemas\":[\"urn:ietf:params:scim:schemas:core:2.0:User\",\"" + USER_EXT + "\"],\"userName\":\"" + userName
                + "\",\"externalId\":\"" + externalId + "\",\"name\":{\"givenName\":\"" + userName + "\",\"familyName\":\"" + familyName
                + "\"},\"emails\":[{\"value\":\"" + userName + "@example.com\",\"type\":\"work\",\"primary\":true},{\"value\":\""
                + userName + "@home.example.com\",\"type\":\"home\"}],\"phoneNumbers\":[{\"value\":\"+1 555 0100\",\"type\":\"work\"}],\""
                + USER_EXT + "\":{\"domain\":\"" + domain + "\"}}";
    }

    /**
     * Creates a user with the sync token and external id ext-<userName>, which scimUsers reuses to
     * provoke a duplicate external id; creation answers 200 here, not 201, and the server-assigned
     * id is returned.
     */
    private String createUser(String userName, String familyName) throws Exception {
        Reply created = send(sync, "POST", "/usergroup/scim/v2/Users", SCIM, user(userName, "ext-" + userName, familyName));
        assertEquals(created.status(), 200, created.body());
        return json(created).get("id").asText();
    }

    /**
     * Builds a SCIM group; each member id becomes {"value":id} with a comma only before the second
     * and later ones, so no members give members:[] and two give [{"value":a},{"value":b}].
     */
    private String group(String name, String externalId, String... members) {
        StringBuilder list = new StringBuilder();
        for (String member : members) {
            list.append(list.length() == 0 ? "" : ",").append("{\"value\":\"").append(member).append("\"}");
        }
        return "{\"schemas\":[\"urn:ietf:params:scim:schemas:core:2.0:Group\",\"" + GROUP_EXT + "\"],\"displayName\":\"" + name
                + "\",\"externalId\":\"" + externalId + "\",\"members\":[" + list + "],\"" + GROUP_EXT + "\":{\"domain\":\"" + domain + "\"}}";
    }

    /**
     * Collects members[*].value of a group reply as a set, so order is ignored; a reply without
     * members yields an empty set because path returns a missing node that iterates nothing.
     */
    private static Set<String> memberIds(JsonNode group) {
        Set<String> ids = new HashSet<>();
        group.path("members").forEach(member -> ids.add(member.get("value").asText()));
        return ids;
    }

    /** Users are created, read, found (GET filter and .search), replaced, patched and deleted; values of
     * multi-valued attributes keep their type and primary (attribute rows); a filter's results come in pages; a taken user
     * name or external id is refused, also on a change. */
    @Test
    public void scimUsers() throws Exception {
        // Family name unique to this instance, so the filters below match exactly ann and bob.
        String family = "Fam" + suffix;
        String ann = createUser("ann-" + suffix, family);
        String bob = createUser("bob-" + suffix, family);
        JsonNode got = json(send(sync, "GET", "/usergroup/scim/v2/Users/" + ann, null, null));
        // The assertions expect emails in the order sent, so index 0 must still be the primary
        // work address.
        assertEquals(got.path("emails").size(), 2, got.toString());
        assertEquals(got.path("emails").get(0).path("type").asText(), "work");
        assertTrue(got.path("emails").get(0).path("primary").asBoolean());
        assertEquals(got.path("phoneNumbers").get(0).path("value").asText(), "+1 555 0100");
        // The same user name with a new external id is refused, and the next line refuses a new
        // user name reusing ann's external id ext-ann-<suffix>.
        assertEquals(send(sync, "POST", "/usergroup/scim/v2/Users", SCIM, user("ann-" + suffix, "other-" + suffix, family)).status(), 409);
        assertEquals(send(sync, "POST", "/usergroup/scim/v2/Users", SCIM, user("cy-" + suffix, "ext-ann-" + suffix, family)).status(), 409);

        // Only ann and bob carry this family name, so the filter's total is 2.
        Reply filtered = send(sync, "GET", "/usergroup/scim/v2/Users?filter=" + enc("name.familyName eq \"" + family + "\""), null, null);
        assertEquals(filtered.status(), 200, filtered.body());
        assertEquals(json(filtered).get("totalResults").asInt(), 2, filtered.body());
        // pages of one: each holds one of the two, the total stays 2
        Set<String> paged = new HashSet<>();
        // startIndex is 1-based in SCIM, so with count=1 the starts 1 and 2 each hit one result;
        // collecting the ids in a set proves the pages differ, while totalResults stays the full
        // match count of 2.
        for (int start = 1; start <= 2; start++) {
            JsonNode page = json(send(sync, "GET", "/usergroup/scim/v2/Users?count=1&startIndex=" + start + "&filter="
                    + enc("name.familyName eq \"" + family + "\""), null, null));
            assertEquals(page.get("totalResults").asInt(), 2, page.toString());
            assertEquals(page.get("Resources").size(), 1, page.toString());
            paged.add(page.get("Resources").get(0).get("id").asText());
        }
        assertEquals(paged, Set.of(ann, bob));
        // The Java escapes yield \" inside the JSON string, so the server sees the filter userName
        // sw "bob-<suffix>"; attributes limits the returned fields, yet the id is still read from
        // the first resource.
        Reply searched = send(sync, "POST", "/usergroup/scim/v2/Users/.search", SCIM, "{\"schemas\":[\"urn:ietf:params:scim:api:messages:2.0:SearchRequest\"],"
                + "\"filter\":\"userName sw \\\"bob-" + suffix + "\\\"\",\"attributes\":[\"userName\"]}");
        assertEquals(searched.status(), 200, searched.body());
        assertEquals(json(searched).get("Resources").get(0).get("id").asText(), bob, searched.body());

        // PUT replaces the user: one email left, so the other attribute row goes
        ObjectNode replacement = (ObjectNode) JSON.readTree(user("ann-" + suffix, "ext-ann-" + suffix, family));
        replacement.put("id", ann);
        ((ObjectNode) replacement.get("name")).put("givenName", "Anna");
        ((ArrayNode) replacement.get("emails")).remove(1);
        Reply replaced = send(sync, "PUT", "/usergroup/scim/v2/Users/" + ann, SCIM, replacement.toString());
        assertEquals(replaced.status(), 200, replaced.body());
        // PATCH with the schemas member a SCIM client sends; a custom attribute is stored in its own row
        Reply patched = send(sync, "PATCH", "/usergroup/scim/v2/Users/" + ann, SCIM, "{\"schemas\":[\"urn:ietf:params:scim:api:messages:2.0:PatchOp\"],"
                + "\"Operations\":[{\"op\":\"replace\",\"path\":\"name.familyName\",\"value\":\"Patched\"}]}");
        assertEquals(patched.status(), 200, patched.body());
        // Reading after both writes shows that the PUT's givenName survived the PATCH and that the
        // PATCH changed only familyName.
        got = json(send(sync, "GET", "/usergroup/scim/v2/Users/" + ann, null, null));
        assertEquals(got.path("name").path("givenName").asText(), "Anna");
        assertEquals(got.path("name").path("familyName").asText(), "Patched");
        assertEquals(got.path("emails").size(), 1, got.toString());
        // another user's name is refused on a change too
        assertEquals(send(sync, "PATCH", "/usergroup/scim/v2/Users/" + ann, SCIM, "{\"schemas\":[\"urn:ietf:params:scim:api:messages:2.0:PatchOp\"],"
                + "\"Operations\":[{\"op\":\"replace\",\"path\":\"userName\",\"value\":\"bob-" + suffix + "\"}]}").status(), 409);

        // Deletion answers 204, and a read of the deleted id then gives 404.
        assertEquals(send(sync, "DELETE", "/usergroup/scim/v2/Users/" + bob, null, null).status(), 204);
        assertEquals(send(sync, "GET", "/usergroup/scim/v2/Users/" + bob, null, null).status(), 404);
    }

    /** A replace whose path picks the value by an and-filter changes that value. */
    @Test
    public void userPatchByACombinedValueFilter() throws Exception {
        // The new user has a single phone, +1 555 0100 of type work, so the and-filter matches
        // both conditions on it.
        String id = createUser("and-" + suffix, "And");
        // The path reads phoneNumbers[type eq "work" and value eq "+1 555 0100"].value, so the
        // replace targets only the value sub-attribute of the matched entry.
        Reply patched = send(sync, "PATCH", "/usergroup/scim/v2/Users/" + id, SCIM, "{\"schemas\":[\"urn:ietf:params:scim:api:messages:2.0:PatchOp\"],"
                + "\"Operations\":[{\"op\":\"replace\",\"path\":\"phoneNumbers[type eq \\\"work\\\" and value eq \\\"+1 555 0100\\\"].value\","
                + "\"value\":\"+1 555 0199\"}]}");
        assertEquals(patched.status(), 200, patched.body());
        JsonNode got = json(send(sync, "GET", "/usergroup/scim/v2/Users/" + id, null, null));
        // Index 0 is that only phone, now carrying the new value.
        assertEquals(got.path("phoneNumbers").get(0).path("value").asText(), "+1 555 0199", got.toString());
    }

    /** A filter with a negated or-expression finds the users outside it. */
    @Test
    public void usersFoundByANegatedOrFilter() throws Exception {
        String family = "Not" + suffix;
        createUser("not1-" + suffix, family);
        String two = createUser("not2-" + suffix, family);
        // Both users match the family name; the negated or removes not1 while the none user
        // matches nobody, so 2 matches minus 1 leaves totalResults 1, and that one is not2.
        Reply found = send(sync, "GET", "/usergroup/scim/v2/Users?filter=" + enc("name.familyName eq \"" + family
                + "\" and not (userName eq \"not1-" + suffix + "\" or userName eq \"none-" + suffix + "\")"), null, null);
        assertEquals(found.status(), 200, found.body());
        assertEquals(json(found).get("totalResults").asInt(), 1, found.body());
        assertEquals(json(found).get("Resources").get(0).get("id").asText(), two, found.body());
    }

    /** A group with two members is created, read with its members, found, patched (a member removed, a
     * description added as its attribute row), replaced (the description goes) and deleted; a taken group name or
     * external id in the domain is refused, also on a change. */
    @Test
    public void scimGroupsWithMembers() throws Exception {
        String one = createUser("gm1-" + suffix, "G");
        String two = createUser("gm2-" + suffix, "G");
        String name = "team-" + suffix;
        // Group created by the sync token with both users as members; like users, creation answers
        // 200.
        Reply created = send(sync, "POST", "/usergroup/scim/v2/Groups", SCIM, group(name, "ext-team-" + suffix, one, two));
        assertEquals(created.status(), 200, created.body());
        String id = json(created).get("id").asText();
        // attributes=members asks for the member list, and memberIds compares it as a set.
        assertEquals(memberIds(json(send(sync, "GET", "/usergroup/scim/v2/Groups/" + id + "?attributes=members", null, null))), Set.of(one, two));
        // A second group with the same display name but a new external id is refused, and the next
        // line refuses a new name reusing ext-team-<suffix>; all these groups share one domain.
        assertEquals(send(sync, "POST", "/usergroup/scim/v2/Groups", SCIM, group(name, "ext-other-" + suffix)).status(), 409);
        assertEquals(send(sync, "POST", "/usergroup/scim/v2/Groups", SCIM, group("other-" + suffix, "ext-team-" + suffix)).status(), 409);

        Reply filtered = send(sync, "GET", "/usergroup/scim/v2/Groups?filter=" + enc("displayName eq \"" + name + "\""), null, null);
        assertEquals(json(filtered).get("totalResults").asInt(), 1, filtered.body());
        // Only this group's name starts with team-<suffix> at this point, so Resources[0] is this
        // group.
        Reply searched = send(sync, "POST", "/usergroup/scim/v2/Groups/.search", SCIM, "{\"schemas\":[\"urn:ietf:params:scim:api:messages:2.0:SearchRequest\"],"
                + "\"filter\":\"displayName sw \\\"team-" + suffix + "\\\"\"}");
        assertEquals(json(searched).get("Resources").get(0).get("id").asText(), id, searched.body());

        // Two operations in one PATCH: remove picks the member by a value filter on two's id, and
        // add writes description under the group extension, whose URN prefixes the path.
        Reply patched = send(sync, "PATCH", "/usergroup/scim/v2/Groups/" + id, SCIM, "{\"schemas\":[\"urn:ietf:params:scim:api:messages:2.0:PatchOp\"],"
                + "\"Operations\":[{\"op\":\"remove\",\"path\":\"members[value eq \\\"" + two + "\\\"]\"},{\"op\":\"add\",\"path\":\""
                + GROUP_EXT + ":description\",\"value\":\"the team\"}]}");
        assertEquals(patched.status(), 200, patched.body());
        assertEquals(memberIds(json(send(sync, "GET", "/usergroup/scim/v2/Groups/" + id + "?attributes=members", null, null))), Set.of(one));
        JsonNode read = json(send(sync, "GET", "/usergroup/scim/v2/Groups/" + id, null, null));
        assertEquals(read.path(GROUP_EXT).path("description").asText(), "the team", read.toString());
        // A second, memberless group in the same domain; renaming it to the first group's display
        // name is refused with 409 just as creation was.
        String second = json(send(sync, "POST", "/usergroup/scim/v2/Groups", SCIM, group("team-b-" + suffix, "ext-team-b-" + suffix))).get("id").asText();
        assertEquals(send(sync, "PATCH", "/usergroup/scim/v2/Groups/" + second, SCIM, "{\"schemas\":[\"urn:ietf:params:scim:api:messages:2.0:PatchOp\"],"
                + "\"Operations\":[{\"op\":\"replace\",\"path\":\"displayName\",\"value\":\"" + name + "\"}]}").status(), 409);
        // The PUT body keeps the first group's own external id, so no conflict arises, renames it
        // to <name>-put and lists only two as member; the description is absent, and the later
        // read shows the replace removed it.
        ObjectNode replacement = (ObjectNode) JSON.readTree(group(name + "-put", "ext-team-" + suffix, two));
        replacement.put("id", id);
        Reply replaced = send(sync, "PUT", "/usergroup/scim/v2/Groups/" + id, SCIM, replacement.toString());
        assertEquals(replaced.status(), 200, replaced.body());
        // Asking for members and displayName together returns both in one reply.
        JsonNode got = json(send(sync, "GET", "/usergroup/scim/v2/Groups/" + id + "?attributes=members,displayName", null, null));
        assertEquals(got.get("displayName").asText(), name + "-put");
        assertEquals(memberIds(got), Set.of(two));
        got = json(send(sync, "GET", "/usergroup/scim/v2/Groups/" + id, null, null));
        assertTrue(!got.path(GROUP_EXT).has("description"), got.toString());
        assertEquals(send(sync, "DELETE", "/usergroup/scim/v2/Groups/" + id, null, null).status(), 204);
        assertEquals(send(sync, "GET", "/usergroup/scim/v2/Groups/" + id, null, null).status(), 404);
    }

    /**
     * A user of the tenant's local domain (made by its directory's sync client) signs in through the login API
     * (system login on; the SAAS stand-in checks the password) and reads itself with its session token.
     */
    @Test
    public void scimMe() throws Exception {
        // the local domain's directory: one per tenant, another test may have made it (one made here is deleted)
        String local = null;
        // Scans the tenant's directories for one whose domains JSON text contains the quoted
        // System Domain; if several match the last one wins, and none leaves local null.
        for (JsonNode directory : json(send(admin, "GET", "/usergroup/broker/directories", null, null)).path("items")) {
            local = directory.path("domains").toString().contains("\"System Domain\"") ? directory.get("id").asText() : local;
        }
        // Remembers whether this test created the directory, so the finally block deletes only its
        // own and leaves one made elsewhere in place.
        boolean made = local == null;
        if (made) {
            Reply directory = send(admin, "POST", "/usergroup/broker/directories", BROKER_DIRECTORY, "{\"name\":\"local-" + suffix
                    + "\",\"type\":\"PROVISIONED\",\"source\":\"GENERIC\",\"domains\":[\"System Domain\"]}");
            assertEquals(directory.status(), 201, directory.body());
            local = json(directory).get("id").asText();
        }
        try {
            String syncClient = "application/vnd.vmware.vidm.usergroup.broker.directory.syncclientconfiguration+json";
            // Fresh sync-client credentials for the local directory, exchanged below for a token
            // of that directory's client, since the setUp token is for another directory.
            JsonNode credentials = json(send(admin, "POST", "/usergroup/broker/directories/" + local
                    + "/sync-client?action=generate_credentials", syncClient, "{\"generate_token\":false}"));
            String localSync = json(TestServer.send("POST", "/acs/token", new String[] {"Content-Type", FORM, "x-tenant-id", "ROOT"},
                    "grant_type=client_credentials&client_id=" + credentials.path("client_id").asText() + "&client_secret="
                    + credentials.path("client_secret").asText())).get("access_token").asText();
            String userName = "me-" + suffix;
            // Same SCIM user as elsewhere, but with this instance's domain swapped in the JSON
            // text for System Domain, so the user lands in the local directory.
            Reply created = send(localSync, "POST", "/usergroup/scim/v2/Users", SCIM, user(userName, "ext-" + userName, "Me")
                    .replace("\"domain\":\"" + domain + "\"", "\"domain\":\"System Domain\""));
            assertEquals(created.status(), 200, created.body());
            String userId = json(created).get("id").asText();
            String password = "Pw-" + suffix;
            HttpClient http = HttpClient.newHttpClient();
            // Each pair is a URL and a body posted straight to a helper server: the first turns on
            // the tenant's system login endpoint in the configuration service, the second gives
            // the server at saasUrl the user's id, name and password, which it checks at login.
            // Both must answer 200 before logging in.
            for (String[] post : new String[][] {{TestServer.cdsUrl() + "/cds/items/vidm/config/tenant/ROOT",
                    "{\"name\":\"orgEnableSystemLoginEndpoint\",\"value\":\"true\"}"}, {TestServer.saasUrl() + "/scim/Users", "{\"id\":\""
                    + userId + "\",\"userName\":\"" + userName + "\",\"password\":\"" + password + "\"}"}}) {
                HttpResponse<String> stored = http.send(HttpRequest.newBuilder(URI.create(post[0])).header("x-tenant-id", "ROOT")
                        .POST(HttpRequest.BodyPublishers.ofString(post[1])).build(), HttpResponse.BodyHandlers.ofString());
                assertEquals(stored.statusCode(), 200, stored.body());
            }
            // With issueToken true the login reply is read for sessionToken, which then serves as
            // the bearer token of the Me request.
            Reply login = TestServer.send("POST", "/federation/api/login", new String[] {"Content-Type", "application/json", "x-tenant-id", "ROOT"},
                    "{\"username\":\"" + userName + "\",\"password\":\"" + password + "\",\"issueToken\":true}");
            assertEquals(login.status(), 200, login.body());
            // Me resolves the token's own user, so its id and userName must match the user created
            // above.
            Reply me = send(json(login).get("sessionToken").asText(), "GET", "/usergroup/scim/v2/Me", null, null);
            assertEquals(me.status(), 200, me.body());
            assertEquals(json(me).get("id").asText(), userId);
            assertEquals(json(me).get("userName").asText(), userName);
        } finally {
            // Runs only for a directory made here and only if its DELETE answered any 2xx (status
            // / 100 == 2, e.g. 202 / 100 = 2); it then polls every 500 ms up to 60 times, about 30
            // seconds, until the GET gives 404, so the deletion has completed when the test ends.
            if (made && send(admin, "DELETE", "/usergroup/directories/" + local, null, null).status() / 100 == 2) {
                for (int i = 0; i < 60 && send(admin, "GET", "/usergroup/directories/" + local, null, null).status() != 404; i++) {
                    Thread.sleep(500);
                }
            }
        }
    }

    /** A JIT login creates the user in the JIT directory of its domain with its two groups; the next login
     * updates the same user and its groups. */
    @Test
    public void jitUserIsCreatedThenUpdated() throws Exception {
        // JIT domain unique per instance, so the fixed user name jim still names a new user each
        // run.
        String jitDomain = "jit" + suffix + ".example.com";
        // This directory API answers 200 on create, where the broker API answers 201.
        Reply directory = send(admin, "POST", "/usergroup/directories", "application/vnd.vmware.vidm.usergroup.directory+json",
                "{\"name\":\"dir-jit-" + suffix + "\",\"type\":\"JIT\",\"domains\":[{\"name\":\"" + jitDomain + "\"}]}");
        assertEquals(directory.status(), 200, directory.body());
        String media = "application/vnd.vmware.vidm.usergroup.jit.user.media+json";
        // Login template with two %s slots, the last name and the groups array contents; for
        // example Old with {"name":"jit-a-x"},{"name":"jit-b-x"} asks for both groups.
        String login = "{\"userName\":\"jim\",\"domain\":\"" + jitDomain + "\",\"attributes\":{\"firstName\":\"Jim\",\"lastName\":\"%s\","
                + "\"email\":\"jim@" + jitDomain + "\"},\"groups\":[%s]}";
        Reply first = send(admin, "POST", "/usergroup/jit/users", media,
                String.format(login, "Old", "{\"name\":\"jit-a-" + suffix + "\"},{\"name\":\"jit-b-" + suffix + "\"}"));
        assertEquals(first.status(), 200, first.body());
        String id = json(first).get("id").asText();
        // Memberships are written after the reply, so the user is reread until both group names
        // show up.
        JsonNode user = readUntil(id, groups -> groups.contains("jit-a-" + suffix) && groups.contains("jit-b-" + suffix));
        assertTrue(user.get("groups").toString().contains("jit-a-" + suffix) && user.get("groups").toString().contains("jit-b-" + suffix), user.toString());
        // The second login with the same name and domain carries last name New and only jit-b; its
        // reply must name the same user id, so the login updated rather than created.
        Reply second = send(admin, "POST", "/usergroup/jit/users", media, String.format(login, "New", "{\"name\":\"jit-b-" + suffix + "\"}"));
        assertEquals(json(second).get("id").asText(), id, second.body());
        // Waits until jit-a has been dropped, then checks the new family name, that the user stays
        // active and that jit-b remains.
        user = readUntil(id, groups -> !groups.contains("jit-a-" + suffix));
        assertEquals(user.path("name").path("familyName").asText(), "New");
        assertTrue(user.path("active").asBoolean(), user.toString());
        assertTrue(!user.get("groups").toString().contains("jit-a-" + suffix) && user.get("groups").toString().contains("jit-b-" + suffix), user.toString());
    }

    /** The memberships of a JIT login are written after its answer: the user is read until its groups are as expected. */
    private JsonNode readUntil(String id, java.util.function.Predicate<String> groups) throws Exception {
        JsonNode user = null;
        // Up to 20 reads, the first without delay and the rest 250 ms apart, about 4.75 s in all;
        // the predicate sees the groups attribute as JSON text, so contains matches group names.
        // The last read is returned even if the predicate never held, leaving the caller's
        // assertions to fail with that user's content.
        for (int attempt = 0; attempt < 20 && (user == null || !groups.test(user.get("groups").toString())); attempt++) {
            // Attempt 0 sleeps 0 ms, so a reply that is already complete costs no wait.
            Thread.sleep(attempt == 0 ? 0 : 250);
            user = json(send(admin, "GET", "/usergroup/scim/v2/Users/" + id, null, null));
        }
        return user;
    }

    /** A name the public API refuses is taken by the internal restricted directory API, with its two domains. */
    @Test
    public void restrictedDirectoryTakesRestrictedName() throws Exception {
        // A fresh tenant per instance, addressed through the tenant-taking send with the root
        // admin token.
        String tenant = "ugr" + suffix;
        // Same body for both APIs: the restricted name, a domain of that same name and a unique
        // second domain.
        String body = "{\"name\":\"ws1-support\",\"type\":\"PROVISIONED\",\"domains\":[{\"name\":\"ws1-support\"},{\"name\":\"r" + suffix + ".example.com\"}]}";
        // The public directory API refuses the name with 400, while the internal API with the
        // restricted media type creates it with 200 and keeps both domains.
        assertEquals(send(tenant, admin, "POST", "/usergroup/directories", "application/vnd.vmware.vidm.usergroup.directory+json", body).status(), 400);
        Reply created = send(tenant, admin, "POST", "/usergroup/internal/directories", "application/vnd.vmware.vidm.usergroup.directory.restricted+json", body);
        assertEquals(created.status(), 200, created.body());
        assertEquals(json(created).get("domains").size(), 2, created.body());
    }

    /** Deleting two directories gives two tasks, listed and read; the domains of two tenants are
     * fetched in the root tenant only. */
    @Test
    public void tasksAndTenantDomains() throws Exception {
        // Task ids of the two deletions; the listing may also hold tasks of other runs, so only
        // containment is checked.
        Set<String> tasks = new HashSet<>();
        for (String name : new String[] {"del-a-" + suffix, "del-b-" + suffix}) {
            Reply dir = send(admin, "POST", "/usergroup/broker/directories", BROKER_DIRECTORY, "{\"name\":\"" + name
                    + "\",\"type\":\"PROVISIONED\",\"source\":\"GENERIC\",\"domains\":[\"" + name + ".example.com\"]}");
            // Deleting a broker directory answers 202 with a task_id instead of deleting in the
            // reply.
            Reply deleted = send(admin, "DELETE", "/usergroup/broker/directories/" + json(dir).get("id").asText(), null, null);
            assertEquals(deleted.status(), 202, deleted.body());
            tasks.add(json(deleted).get("task_id").asText());
        }
        // Lists DELETE_DIRECTORY tasks in one page of up to 100 items; the list items name the id
        // taskId, where the DELETE reply used task_id.
        Reply list = send(admin, "GET", "/usergroup/broker/tasks?types=DELETE_DIRECTORY&page_size=100", null, null);
        assertEquals(list.status(), 200, list.body());
        Set<String> listed = new HashSet<>();
        json(list).get("items").forEach(item -> listed.add(item.get("taskId").asText()));
        assertTrue(listed.containsAll(tasks), list.body());
        // Reads one of the two tasks by id and checks its type; a random UUID gives 404.
        Reply task = send(admin, "GET", "/usergroup/broker/tasks/" + tasks.iterator().next(), null, null);
        assertEquals(json(task).get("type").asText(), "DELETE_DIRECTORY", task.body());
        assertEquals(send(admin, "GET", "/usergroup/broker/tasks/" + UUID.randomUUID(), null, null).status(), 404);

        String ids = "application/vnd.vmware.vidm.usergroup.tenantids+json";
        String otherTenant = "ugd" + suffix;
        // Gives the other tenant a directory with a unique domain through the internal API, so
        // fetchdomains has a domain to return for it.
        assertEquals(send(otherTenant, admin, "POST", "/usergroup/internal/directories", "application/vnd.vmware.vidm.usergroup.directory.restricted+json",
                "{\"name\":\"dom-" + suffix + "\",\"type\":\"PROVISIONED\",\"domains\":[{\"name\":\"d" + suffix + ".example.com\"}]}").status(), 200);
        // Sent through TestServer.send directly because only Content-Type is set, with no Accept;
        // from the root tenant the reply covers both requested tenants, including this class's
        // domain from setUp.
        Reply domains = TestServer.send("POST", "/usergroup/internal/fetchdomains", new String[] {"Authorization", "Bearer " + admin,
                "x-tenant-id", "ROOT", "Content-Type", ids}, "{\"tenantIds\":[\"ROOT\",\"" + otherTenant + "\"]}");
        assertEquals(domains.status(), 200, domains.body());
        assertTrue(domains.body().contains(domain) && domains.body().contains("d" + suffix + ".example.com"), domains.body());
        // The same call with x-tenant-id set to the other tenant is refused with 401, even though
        // it asks only for ROOT.
        assertEquals(TestServer.send("POST", "/usergroup/internal/fetchdomains", new String[] {"Authorization", "Bearer " + admin,
                "x-tenant-id", otherTenant, "Content-Type", ids}, "{\"tenantIds\":[\"ROOT\"]}").status(), 401);
    }

    /** Two custom user attributes are defined; a SCIM user keeps a value of one (its own attribute row). */
    @Test
    public void userAttributeDefinitions() throws Exception {
        // This list media type is sent as Content-Type and Accept on both the GET and the PUT.
        String media = "application/vnd.vmware.vidm.usergroup.userattributealias.list+json";
        Reply current = send(admin, "GET", "/usergroup/userattributedefinitions", media, null);
        assertEquals(current.status(), 200, current.body());
        ObjectNode list = (ObjectNode) json(current);
        ArrayNode items = (ArrayNode) list.get("items");
        // The current list must already hold the core userName definition.
        assertTrue(items.toString().contains("urn:ietf:params:scim:schemas:core:2.0:User:userName"), current.body());
        // Appends two optional, single-valued, non-standard definitions to the existing items and
        // PUTs the whole list, so the definitions already present are sent back unchanged.
        for (String name : new String[] {"cost" + suffix, "badge" + suffix}) {
            items.addObject().put("name", name).put("required", false).put("multiValued", false).put("standard", false);
        }
        Reply updated = send(admin, "PUT", "/usergroup/userattributedefinitions", media, JSON.createObjectNode().set("items", items).toString());
        assertEquals(updated.status(), 200, updated.body());
        String costAttribute = null;
        int custom = 0;
        // Counts returned items whose names end in this instance's suffix, which must be exactly
        // the two added, and keeps the SCIM attribute name the server assigned to cost<suffix>.
        for (JsonNode item : json(updated).get("items")) {
            if (item.get("name").asText().endsWith(suffix)) {
                custom++;
                if (item.get("name").asText().equals("cost" + suffix)) {
                    costAttribute = item.get("scimAttributeName").asText();
                }
            }
        }
        assertEquals(custom, 2, updated.body());
        // The assigned name is USER_EXT followed by :customAttribute and a server-chosen rest; the
        // PATCH path uses it as is.
        assertTrue(costAttribute.startsWith(USER_EXT + ":customAttribute"), costAttribute);

        String id = createUser("attr-" + suffix, "A");
        Reply patched = send(sync, "PATCH", "/usergroup/scim/v2/Users/" + id, SCIM, "{\"schemas\":[\"urn:ietf:params:scim:api:messages:2.0:PatchOp\"],"
                + "\"Operations\":[{\"op\":\"add\",\"path\":\"" + costAttribute + "\",\"value\":\"CC-7\"}]}");
        assertEquals(patched.status(), 200, patched.body());
        JsonNode user = json(send(sync, "GET", "/usergroup/scim/v2/Users/" + id, null, null));
        // The reply nests custom values in the extension object under the part after USER_EXT and
        // its colon: for USER_EXT:customAttributeX the key read is customAttributeX.
        assertEquals(user.path(USER_EXT).path(costAttribute.substring(USER_EXT.length() + 1)).asText(), "CC-7", user.toString());
    }

    /** With the bulkSyncEnabled flag set in the configuration service a connector pushes two operations to its
     * directory; two operations on one entity are refused; the deprecated tenant-wide push is unavailable (503). */
    @Test
    public void connectorBulkSync() throws Exception {
        // The configuration service URL is read from the running server's Spring environment, and
        // the feature flag is posted there directly rather than through the service.
        String cds = TestServer.context().getEnvironment().getProperty("vidm.gateway.mesh.cds.api.endpoint");
        HttpResponse<String> flag = HttpClient.newHttpClient().send(HttpRequest.newBuilder(URI.create(cds + "/cds/items/vidm/features/global"))
                .header("Content-Type", "application/json").POST(HttpRequest.BodyPublishers.ofString("{\"name\":\"bulkSyncEnabled\",\"enabled\":true}"))
                .build(), HttpResponse.BodyHandlers.ofString());
        assertEquals(flag.statusCode(), 200, flag.body());
        String request = "application/vnd.vmware.horizon.manager.bulk.sync.request+json";
        // Headers built by hand because Content-Type (bulk request) and Accept (bulk response)
        // differ, which send cannot express.
        String[] headers = {"Authorization", "Bearer " + admin, "x-tenant-id", "ROOT", "Content-Type", request,
                "Accept", "application/vnd.vmware.horizon.manager.bulk.sync.response+json"};
        // Operation template with three %s slots, HTTP method, externalId and userName;
        // String.format(operation, "POST", "bulk-1", "bulk-1") creates user bulk-1 with external
        // id bulk-1.
        String operation = "{\"type\":\"User\",\"method\":\"%s\",\"data\":{\"externalId\":\"%s\",\"attributes\":[{\"name\":\"userName\",\"values\":[\"%s\"]}]}}";
        Reply pushed = TestServer.send("POST", "/usergroup/sync/bulk/directories/" + directoryId, headers, "{\"operations\":["
                + String.format(operation, "POST", "bulk-1", "bulk-1") + "," + String.format(operation, "POST", "bulk-2", "bulk-2") + "]}");
        assertEquals(pushed.status(), 200, pushed.body());
        // A POST and a PUT on external id bulk-1 in one request are refused as a whole with 400.
        Reply duplicate = TestServer.send("POST", "/usergroup/sync/bulk/directories/" + directoryId, headers, "{\"operations\":["
                + String.format(operation, "POST", "bulk-1", "bulk-1") + "," + String.format(operation, "PUT", "bulk-1", "bulk-1") + "]}");
        assertEquals(duplicate.status(), 400, duplicate.body());
        // The tenant-wide path without a directory id answers 503, even for an empty operation
        // list.
        assertEquals(TestServer.send("POST", "/usergroup/sync/bulk", headers, "{\"operations\":[]}").status(), 503);
    }

    /** The differential sync reads list the directory's users (by pages) and groups, and a group's members with
     * their directness; an unknown directory and an empty page are refused. */
    @Test
    public void differentialSyncReads() throws Exception {
        String one = createUser("ds1-" + suffix, "Ds");
        String two = createUser("ds2-" + suffix, "Ds");
        // A random UUID external id, since the members request below addresses the group by it.
        String groupExternalId = UUID.randomUUID().toString();
        Reply group = send(sync, "POST", "/usergroup/scim/v2/Groups", SCIM, group("ds-" + suffix, groupExternalId, one, two));
        assertEquals(group.status(), 200, group.body());
        // findValuesAsText gathers every externalId field anywhere in the reply, so the listing's
        // shape does not matter; both new users must appear.
        Set<String> userExternalIds = new HashSet<>(json(send(admin, "GET", "/usergroup/directories/" + directoryId + "/users", null, null))
                .findValuesAsText("externalId"));
        assertTrue(userExternalIds.containsAll(Set.of("ext-ds1-" + suffix, "ext-ds2-" + suffix)), userExternalIds.toString());
        // size() of the reply node counts its entries; with size=1 one user comes back.
        assertEquals(json(send(admin, "GET", "/usergroup/directories/" + directoryId + "/users?start=1&size=1", null, null)).size(), 1);
        Reply groups = send(admin, "GET", "/usergroup/directories/" + directoryId + "/groups", null, null);
        assertTrue(json(groups).findValuesAsText("externalId").contains(groupExternalId), groups.body());
        assertEquals(send(admin, "GET", "/usergroup/directories/" + UUID.randomUUID() + "/users", null, null).status(), 404);
        // Prefix of the members page request, with the size appended at the end; the reply is an
        // object mapping each member's external id to its directness.
        String members = "/usergroup/sync/groups/" + groupExternalId + "/memberswithdirectness?start=0&size=";
        JsonNode page = json(send(admin, "GET", members + "10", null, null));
        assertEquals(page.get("ext-ds1-" + suffix).asText(), "DIRECT", page.toString());
        assertEquals(page.get("ext-ds2-" + suffix).asText(), "DIRECT", page.toString());
        // start is an offset into the two members, so start=1 leaves one of them; size 0 is
        // refused with 400.
        assertEquals(json(send(admin, "GET", members.replace("start=0", "start=1") + "10", null, null)).size(), 1);
        assertEquals(send(admin, "GET", members + "0", null, null).status(), 400);
    }

    /** A negative start of the directory's users page is refused with 400. */
    @Test
    public void differentialSyncUsersPageWithANegativeStartIsRefused() throws Exception {
        // A valid size=1 leaves the negative start as the only cause of the 400.
        Reply page = send(admin, "GET", "/usergroup/directories/" + directoryId + "/users?start=-1&size=1", null, null);
        assertEquals(page.status(), 400, page.body());
    }

    /** Issue 6: the paginated deletion of a directory's MIGRATING users and groups removes all of them, past the first
     * page of 1000; a membership inserted twice by external ids is stored once; IN queries over more than 1000 ids
     * find the users of every batch, also the 1001 members a SCIM change adds to a group. */
    @Test
    public void storeRulesOfUsersAndGroups() throws Exception {
        // Reads and writes the server's tables directly through the dataSource bean of its Spring
        // context; the setUp directory's public id maps to the integer internalId the tables
        // reference.
        JdbcTemplate jdbc = new JdbcTemplate(TestServer.context().getBean("dataSource", DataSource.class));
        Integer directory = jdbc.queryForObject("select \"internalId\" from \"UGS_Directory\" where \"id\" = ?", Integer.class, directoryId);
        // Inserts 1001 MIGRATING users in one statement: generate_series yields g = 1..1001,
        // giving user names and external ids mig-<suffix>1 to mig-<suffix>1001 and ids made from
        // the md5 of suffix plus g cast to a UUID, one distinct id per row. 1001 is one more than
        // a page of 1000, so the deletion must reach a second page.
        jdbc.update("insert into \"UGS_User\" (\"internalId\", \"version\", \"directoryId\", \"domain\", \"domainDefaulted\", \"externalId\", \"id\","
                + " \"provisioningStatus\", \"tenantId\", \"username\") select nextval('\"UGS_User_internalId_seq\"'), 0, ?, ?, false,"
                + " 'mig-' || ? || g, md5(? || g)::uuid::text, 'MIGRATING', 'ROOT', 'mig-' || ? || g from generate_series(1, 1001) g",
                directory, domain, suffix, suffix, suffix);
        // Same for 1001 groups; the md5 input starts with g, so the group ids differ from the user
        // ids above.
        jdbc.update("insert into \"UGS_Group\" (\"internalId\", \"version\", \"directoryId\", \"domain\", \"domainDefaulted\", \"externalId\", \"id\","
                + " \"name\", \"provisioningStatus\", \"tenantId\") select nextval('\"UGS_Group_internalId_seq\"'), 0, ?, ?, false,"
                + " 'migg-' || ? || g, md5('g' || ? || g)::uuid::text, 'migg-' || ? || g, 'MIGRATING', 'ROOT' from generate_series(1, 1001) g",
                directory, domain, suffix, suffix, suffix);
        // The services return futures; get blocks until each deletion finishes before counting,
        // and both counts must be 0, the 1001st row included.
        TestServer.context().getBean(UserService.class).deleteAllWithProvisioningStatusMigrating("ROOT", directory).get();
        TestServer.context().getBean(GroupService.class).deleteAllWithProvisioningStatusMigrating("ROOT", directory).get();
        assertEquals(jdbc.queryForObject("select count(*) from \"UGS_User\" where \"directoryId\" = ? and \"provisioningStatus\" = 'MIGRATING'",
                Integer.class, directory), Integer.valueOf(0));
        assertEquals(jdbc.queryForObject("select count(*) from \"UGS_Group\" where \"directoryId\" = ? and \"provisioningStatus\" = 'MIGRATING'",
                Integer.class, directory), Integer.valueOf(0));

        String one = createUser("in1-" + suffix, "In");
        String two = createUser("in2-" + suffix, "In");
        // The two real user ids plus random UUIDs until the set holds 1502, more than one batch of
        // 1000; as a set drops any repeated random value, the loop ends at exactly 1502.
        Set<UUID> ids = new HashSet<>(Set.of(UUID.fromString(one), UUID.fromString(two)));
        while (ids.size() < 1502) {
            ids.add(UUID.randomUUID());
        }
        // Only the two real users exist, so the lookup across all batches must find exactly 2.
        assertEquals(TestServer.context().getBean(UserDataService.class).findByIds("ROOT", ids).get().size(), 2);

        // An empty group to hold the memberships below.
        assertEquals(send(sync, "POST", "/usergroup/scim/v2/Groups", SCIM, group("conflict-" + suffix, "ext-conflict-" + suffix)).status(), 200);
        GroupDataService groups = TestServer.context().getBean(GroupDataService.class);
        // The same membership by group and user external ids is inserted twice; the second insert
        // must neither fail nor add a row, so the join count stays 1.
        groups.directInsertMembershipByExternalId("ROOT", "ext-conflict-" + suffix, "ext-in1-" + suffix).get();
        groups.directInsertMembershipByExternalId("ROOT", "ext-conflict-" + suffix, "ext-in1-" + suffix).get();
        assertEquals(jdbc.queryForObject("select count(*) from \"UGS_UserGroupMembership\" m join \"UGS_Group\" g on g.\"internalId\" = m.\"groupId\""
                + " where g.\"externalId\" = ?", Integer.class, "ext-conflict-" + suffix), Integer.valueOf(1));

        // members added through SCIM are looked up in batches: all of 1001 become members, an unknown one is refused
        jdbc.update("insert into \"UGS_User\" (\"internalId\", \"version\", \"directoryId\", \"domain\", \"domainDefaulted\", \"externalId\", \"id\","
                + " \"tenantId\", \"username\") select nextval('\"UGS_User_internalId_seq\"'), 0, ?, ?, false, 'big-' || ? || g, md5('b' || ? || g)::uuid::text,"
                + " 'ROOT', 'big-' || ? || g from generate_series(1, 1001) g", directory, domain, suffix, suffix, suffix);
        // Joins the ids of the big-<suffix> users into the member list, comma-separated as group()
        // does.
        StringBuilder members = new StringBuilder();
        for (String member : jdbc.queryForList("select \"id\" from \"UGS_User\" where \"username\" like ?", String.class, "big-" + suffix + "%")) {
            members.append(members.length() == 0 ? "" : ",").append("{\"value\":\"").append(member).append("\"}");
        }
        // The group's id is found by its display name, as the earlier create reply was not kept.
        String group = json(send(sync, "GET", "/usergroup/scim/v2/Groups?filter=" + enc("displayName eq \"conflict-" + suffix + "\""), null, null))
                .get("Resources").get(0).get("id").asText();
        // A single add operation whose value array takes the members; the same template carries
        // the 1001 ids and then one unknown id.
        String add = "{\"schemas\":[\"urn:ietf:params:scim:api:messages:2.0:PatchOp\"],\"Operations\":[{\"op\":\"add\",\"path\":\"members\",\"value\":[%s]}]}";
        Reply added = send(sync, "PATCH", "/usergroup/scim/v2/Groups/" + group, SCIM, String.format(add, members));
        // Any 2xx is accepted; afterwards the group has 1 + 1001 = 1002 memberships, the one from
        // the direct inserts plus every added user.
        assertEquals(added.status() / 100, 2, added.body());
        assertEquals(jdbc.queryForObject("select count(*) from \"UGS_UserGroupMembership\" m join \"UGS_Group\" g on g.\"internalId\" = m.\"groupId\""
                + " where g.\"externalId\" = ?", Integer.class, "ext-conflict-" + suffix), Integer.valueOf(1002));
        // A random UUID names no user, so that add is refused with 400.
        assertEquals(send(sync, "PATCH", "/usergroup/scim/v2/Groups/" + group, SCIM, String.format(add, "{\"value\":\"" + UUID.randomUUID() + "\"}"))
                .status(), 400);
    }

    /** Two outbound provisioning configs target this server's own SCIM API (token from its token endpoint);
     * they are listed, read, changed; states and the error reset answer; a deleted config is gone. */
    @Test
    public void outboundProvisioningConfigs() throws Exception {
        // Config media type; inserting .list before +json gives the list type used to read all
        // configs.
        String media = "application/vnd.vmware.vidm.usergroup.internal.provisioning.config+json";
        // Config template with one %s for the name: a SCIM 2.0 adapter targeting this same
        // server's SCIM API for tenant ROOT, authenticating with the setUp sync-client credentials
        // against its own token endpoint, and selecting both users and groups.
        String config = "{\"name\":\"%s\",\"adapterType\":\"SCIM20\",\"connectionDetails\":{\"baseUri\":\"" + TestServer.baseUrl()
                + "/usergroup/t/ROOT/scim/v2\",\"authenticationDetails\":{\"type\":\"oauth2_client_credentials\",\"tokenServerUrl\":\""
                + TestServer.baseUrl() + "/acs/t/ROOT/token\",\"clientId\":\"" + syncClientId + "\",\"clientSecret\":\"" + syncClientSecret
                + "\"}},\"adapterConfig\":{\"userMatchAttributes\":[\"userName\"],\"groupMatchAttributes\":[\"displayName\"],"
                + "\"maxConcurrency\":2,\"timeoutInSeconds\":30},\"resourceSelection\":{\"users\":{\"enabled\":true},\"groups\":{\"enabled\":true}}}";
        // an http target is allowed by the validation flag outboundProvisioningHttpUrlConstraintDisabled, which the
        // server reads from the configuration service (set by TestServer) at the flags' refresh (every 5 minutes): now
        com.vmware.vidm.common.validations.utils.ValidationFlagsProvider.getInstance().refresh().get(10, java.util.concurrent.TimeUnit.SECONDS);
        // With the flags refreshed, creating config a answers 200 and its id drives the rest;
        // config b only has to show up in the list.
        Reply first = send(admin, "POST", "/usergroup/provisioning/config", media, String.format(config, "prov-a-" + suffix));
        assertEquals(first.status(), 200, first.body());
        String id = json(first).get("id").asText();
        assertEquals(send(admin, "POST", "/usergroup/provisioning/config", media, String.format(config, "prov-b-" + suffix)).status(), 200);
        Reply list = send(admin, "GET", "/usergroup/provisioning/config", media.replace("+json", ".list+json"), null);
        assertTrue(list.body().contains("prov-a-" + suffix) && list.body().contains("prov-b-" + suffix), list.body());
        // PUT replaces config a under the name prov-c, which the read-back confirms.
        Reply changed = send(admin, "PUT", "/usergroup/provisioning/config/" + id, media, String.format(config, "prov-c-" + suffix));
        assertEquals(changed.status(), 200, changed.body());
        assertEquals(json(send(admin, "GET", "/usergroup/provisioning/config/" + id, media, null)).get("name").asText(), "prov-c-" + suffix);
        // The config's USER states are readable with the state list media type.
        Reply states = send(admin, "GET", "/usergroup/provisioning/states/" + id + "?resourceType=USER",
                "application/vnd.vmware.vidm.usergroup.provisioning.state.list+json", null);
        assertEquals(states.status(), 200, states.body());
        // Resetting errors with an empty JSON array answers 204; the tenant is given in lower case
        // here.
        assertEquals(send(admin, "POST", "/usergroup/provisioning/errors/reset?tenant=root&config=" + id, "application/json", "[]").status(), 204);
        // After a 204 delete, reading the same id answers 404.
        assertEquals(send(admin, "DELETE", "/usergroup/provisioning/config/" + id, null, null).status(), 204);
        assertEquals(send(admin, "GET", "/usergroup/provisioning/config/" + id, media, null).status(), 404);
    }
}
