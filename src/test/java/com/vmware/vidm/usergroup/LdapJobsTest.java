/*
 * Drives the server's LDAP directory routes end to end against an UnboundID in-memory directory.
 * setUp builds the directory once per class: root DSE naming contexts, a crossRef entry naming
 * example.com, three users and two groups with random objectGUIDs. It then creates a tenant, gets
 * a client-credentials token for it, posts an org network and creates one directory configuration;
 * the tests share its id and broker directory id through fields. syncBringsUsersAndGroupsIn
 * depends on syncProfileSelectsGroupsAndUsers, and three later tests depend on the sync run. Tests
 * that change server beans, database rows or the directory's dnsRoot put them back in finally
 * blocks.
 */
package com.vmware.vidm.usergroup;

import static org.testng.Assert.assertEquals;
import static org.testng.Assert.assertTrue;

import com.fasterxml.jackson.databind.JsonNode;
import com.fasterxml.jackson.databind.ObjectMapper;
import com.fasterxml.jackson.databind.node.ObjectNode;
import com.unboundid.ldap.listener.InMemoryDirectoryServer;
import com.unboundid.ldap.listener.InMemoryDirectoryServerConfig;
import com.unboundid.ldap.listener.InMemoryListenerConfig;
import com.unboundid.ldap.sdk.Attribute;
import com.unboundid.ldap.sdk.Entry;
import com.unboundid.ldap.sdk.Modification;
import com.unboundid.ldap.sdk.ModificationType;
import com.vmware.vidm.accesscontrol.TestServer;
import com.vmware.vidm.accesscontrol.TestServer.Reply;
import com.vmware.vidm.dirsynclib.sync.SyncBatchConfiguration;

import com.vmware.vidm.usergroup.configs.SchedulingConfiguration;
import com.vmware.vidm.usergroup.scheduling.SyncSchedulingService;

import java.lang.reflect.Field;
import java.net.URI;
import java.net.http.HttpClient;
import java.net.http.HttpRequest;
import java.net.http.HttpResponse;
import java.nio.ByteBuffer;
import java.sql.Connection;
import java.time.Clock;
import java.time.LocalDateTime;
import java.util.Base64;
import java.util.List;
import java.util.UUID;
import java.util.concurrent.CompletableFuture;
import java.util.concurrent.CompletionException;
import java.util.concurrent.FutureTask;
import java.util.concurrent.TimeUnit;

import javax.sql.DataSource;

import org.quartz.Scheduler;
import org.quartz.impl.matchers.GroupMatcher;
import org.springframework.context.ApplicationContext;
import org.springframework.jdbc.core.JdbcTemplate;
import org.testng.annotations.AfterClass;
import org.testng.annotations.BeforeClass;
import org.testng.annotations.Test;

/**
 * LDAP/AD directory jobs (issues 13 and 14) through the started server, against an in-memory directory that carries
 * the Active Directory attributes the connector reads (root DSE naming contexts, crossRef, objectGUID, sAMAccountName).
 */
public class LdapJobsTest {

    private static final ObjectMapper JSON = new ObjectMapper();
    /**
     * Root DN of the directory; every entry added in setUp sits under it.
     */
    private static final String BASE = "DC=example,DC=com";
    /**
     * The bind account is the Admin user added in setUp; user() gives it the password
     * "admin-secret", which configBody sends.
     */
    private static final String BIND_DN = "CN=Admin,CN=Users," + BASE;
    /**
     * Serves as both the user filter and the bind-user filter; it matches entries with objectClass
     * user and objectCategory person, and user() sets both.
     */
    private static final String USERS = "(&(objectClass=user)(objectCategory=person))";
    /**
     * The PATCH request derives its media type from this one by replacing "config+" with
     * "configpatch+".
     */
    private static final String CONFIG = "application/vnd.vmware.vidm.usergroup.ldapdirectoryconfig+json";

    private static final String TENANT_INFO = "application/vnd.vmware.vidm.accesscontrol.broker.tenant.information+json";

    /**
     * Listens on a port the system chooses; configBody reads that port when it builds request
     * bodies.
     */
    private InMemoryDirectoryServer ldap;
    /**
     * Set once in setUp and used by every test; System.nanoTime in hex makes the name unique per
     * run.
     */
    private String tenant;
    /**
     * Access token of the tenant's own admin client; send() uses it for every request.
     */
    private String token;
    /**
     * Id of the configuration made in setUp; most paths are built from it.
     */
    private String configId;
    /**
     * Broker directory that the configuration created; used for the connectivity check and for the
     * full PUT.
     */
    private String brokerDirectoryId;

    @BeforeClass
    public void setUp() throws Exception {
        // The directory is rooted at BASE, so entries outside it cannot be added.
        InMemoryDirectoryServerConfig config = new InMemoryDirectoryServerConfig(BASE);
        // A null schema turns off schema checking, so Active Directory attributes such as
        // objectGUID and sAMAccountName can be stored without definitions.
        config.setSchema(null);
        // Port 0 lets the operating system choose a port; getListenPort gives it later.
        config.setListenerConfigs(InMemoryListenerConfig.createLDAPConfig("ldap", 0));
        // These root DSE attributes point the default, root-domain and configuration naming
        // contexts at entries added below.
        config.setCustomRootDSEAttributes(List.of(new Attribute("defaultNamingContext", BASE),
                new Attribute("rootDomainNamingContext", BASE),
                new Attribute("configurationNamingContext", "CN=Configuration," + BASE)));
        ldap = new InMemoryDirectoryServer(config);
        ldap.add(entry(BASE, "domain", "dc", "example"));
        ldap.add(entry("CN=Configuration," + BASE, "container"));
        ldap.add(entry("CN=Partitions,CN=Configuration," + BASE, "container"));
        // dnsRoot is the domain name the directory reports; two tests swap it briefly so a new
        // configuration sees a different domain.
        ldap.add(entry("CN=EXAMPLE,CN=Partitions,CN=Configuration," + BASE, "crossRef",
                "dnsRoot", "example.com", "nCName", BASE, "nETBIOSName", "EXAMPLE"));
        ldap.add(entry("CN=Users," + BASE, "container"));
        String engineersDn = "CN=Engineers,CN=Users," + BASE;
        String salesDn = "CN=Sales,CN=Users," + BASE;
        // Admin has no group memberships; its password is "admin-secret", following user()'s
        // pattern.
        ldap.add(user("Admin", "admin", "Admin", "Istrator"));
        ldap.add(user("Alice Smith", "alice", "Alice", "Smith", engineersDn));
        // bob belongs to both groups, so engineers has two members and sales one.
        ldap.add(user("Bob Jones", "bob", "Bob", "Jones", engineersDn, salesDn));
        Entry engineers = entry(engineersDn, "group", "sAMAccountName", "engineers");
        // Membership is written on both sides: member values on the groups here, memberOf values
        // on the users above.
        engineers.addAttribute("member", "CN=Alice Smith,CN=Users," + BASE, "CN=Bob Jones,CN=Users," + BASE);
        engineers.addAttribute("objectGUID", guid());
        ldap.add(engineers);
        Entry sales = entry(salesDn, "group", "sAMAccountName", "sales", "member", "CN=Bob Jones,CN=Users," + BASE);
        sales.addAttribute("objectGUID", guid());
        ldap.add(sales);
        // Listening starts only after every entry is in place.
        ldap.startListening();

        // a tenant of its own (made with its default access policy, which the embedded LDAP IdP joins); its admin client
        tenant = "LDAP" + Long.toHexString(System.nanoTime()).toUpperCase();
        // The tenant is created with the ROOT admin token; the reply carries the client_id and
        // client_secret of the tenant's admin client.
        Reply init = TestServer.send("POST", "/acs/broker/tenants", new String[] {"x-tenant-id", "ROOT",
                "Authorization", "Bearer " + TestServer.adminToken(), "Content-Type", TENANT_INFO, "Accept", TENANT_INFO},
                "{\"tenant_name\":\"" + tenant + "\",\"domains\":[\"" + tenant.toLowerCase() + ".example.org\"]}");
        assertEquals(init.status(), 201, init.body());
        // A client_credentials grant with that client, sent in the new tenant, gives the token the
        // tests use.
        Reply tokenReply = TestServer.send("POST", "/acs/token", new String[] {"x-tenant-id", tenant,
                "Content-Type", "application/x-www-form-urlencoded"}, "grant_type=client_credentials&client_id="
                + json(init).get("client_id").asText() + "&client_secret=" + json(init).get("client_secret").asText());
        assertEquals(tokenReply.status(), 200, tokenReply.body());
        token = json(tokenReply).get("access_token").asText();

        // the tenant's org network holding every address (SAAS stand-in): the default network of the IdP's login rule
        HttpResponse<String> network = HttpClient.newHttpClient().send(HttpRequest.newBuilder(URI.create(TestServer.saasUrl() + "/orgnetworks"))
                .header("x-tenant-id", tenant).header("Content-Type", "application/json").POST(HttpRequest.BodyPublishers.ofString(
                        "{\"uuid\":\"00000000-0000-0000-0000-000000000000\",\"name\":\"ALL RANGES\",\"ipAddressRanges\":"
                        + "\"{\\\"ranges\\\":[{\\\"startAddress\\\":\\\"0.0.0.0\\\",\\\"endAddress\\\":\\\"255.255.255.255\\\"}]}\"}")).build(),
                HttpResponse.BodyHandlers.ofString());
        assertEquals(network.statusCode(), 200, network.body());

        // Creating the configuration also creates its broker directory, read back on the next
        // lines.
        Reply created = send("POST", "/usergroup/ldap/configurations", CONFIG, configBody("ad-one", null));
        assertEquals(created.status(), 201, created.body());
        configId = json(created).get("id").asText();
        brokerDirectoryId = json(send("GET", "/usergroup/ldap/configurations/" + configId, null, null)).get("brokerDirectoryId").asText();
    }

    /**
     * alwaysRun shuts the directory down even when setup or a test fails.
     */
    @AfterClass(alwaysRun = true)
    public void tearDown() {
        if (ldap != null) {
            // true closes open client connections as well.
            ldap.shutDown(true);
        }
    }

    /**
     * The varargs come in name and value pairs: index i is a name and i + 1 its value, so an odd
     * count throws ArrayIndexOutOfBoundsException.
     */
    private static Entry entry(String dn, String objectClass, String... attributes) {
        Entry entry = new Entry(dn);
        // Every entry gets objectClass top plus the given class, and a distinguishedName equal to
        // its DN as Active Directory keeps it.
        entry.addAttribute("objectClass", "top", objectClass);
        entry.addAttribute("distinguishedName", dn);
        for (int i = 0; i < attributes.length; i += 2) {
            entry.addAttribute(attributes[i], attributes[i + 1]);
        }
        return entry;
    }

    /** A user as Active Directory keeps it, with the back-links to its groups (memberOf). */
    private static Entry user(String cn, String account, String givenName, String sn, String... memberOf) {
        Entry user = entry("CN=" + cn + ",CN=Users," + BASE, "user", "objectCategory", "person", "sAMAccountName", account,
                "userPrincipalName", account + "@example.com", "givenName", givenName, "sn", sn,
                "mail", account + "@example.com", "userAccountControl", "512", "userPassword", account + "-secret");
        user.addAttribute("objectClass", "person");
        user.addAttribute("objectGUID", guid());
        // memberOf is added only when groups are given, so Admin has no such attribute.
        if (memberOf.length > 0) {
            user.addAttribute("memberOf", memberOf);
        }
        return user;
    }

    /**
     * Returns the 16 bytes of a random UUID, most significant long first; the lookup tests expect
     * the server to show it as a 36-character UUID string.
     */
    private static byte[] guid() {
        UUID uuid = UUID.randomUUID();
        return ByteBuffer.allocate(16).putLong(uuid.getMostSignificantBits()).putLong(uuid.getLeastSignificantBits()).array();
    }

    /** An Active Directory over LDAP at the in-memory directory; extra: more JSON members, or null. */
    private String configBody(String name, String extra) {
        // Builds the JSON by string concatenation without escaping, so names and extra members
        // must not contain quotes; tests change bodies by replacing substrings of this text.
        return "{\"name\":\"" + name + "\",\"type\":\"ACTIVE_DIRECTORY_LDAP\",\"domainControllerHost\":\"ldap://127.0.0.1\","
                + "\"domainControllerPort\":" + ldap.getListenPort() + ",\"bindDn\":\"" + BIND_DN + "\",\"bindDnPassword\":\"admin-secret\","
                + "\"baseDn\":\"" + BASE + "\",\"directorySearchAttribute\":\"sAMAccountName\",\"objectUuidAttribute\":\"objectGUID\","
                + "\"usersFilterQuery\":\"" + USERS + "\",\"bindUserFilterQuery\":\"" + USERS + "\",\"groupsFilterQuery\":\"(objectClass=group)\","
                + "\"useForAuthentication\":true" + (extra == null ? "" : "," + extra) + "}";
    }

    /** As the tenant's admin; the reply's type is accepted whatever it is. */
    private Reply send(String method, String path, String contentType, String body) throws Exception {
        // Sent in the test tenant with its admin token.
        return sendAs(token, tenant, method, path, contentType, body);
    }

    private static Reply sendAs(String bearer, String tenantId, String method, String path, String contentType, String body)
            throws Exception {
        String[] headers = contentType == null
                ? new String[] {"Authorization", "Bearer " + bearer, "x-tenant-id", tenantId, "Accept", "*/*"}
                : new String[] {"Authorization", "Bearer " + bearer, "x-tenant-id", tenantId, "Content-Type", contentType, "Accept", "*/*"};
        return TestServer.send(method, path, headers, body);
    }

    private static JsonNode json(Reply reply) throws Exception {
        return JSON.readTree(reply.body());
    }


    /**
     * Plain String.format, used to put ids into route templates.
     */
    private static String path(String format, Object... values) {
        return String.format(format, values);
    }

    /**
     * The configuration is read, listed, patched and replaced; the bulk retention period touches only
     * configurations in a switch of provisioning (none here), and a retry of a switch needs one in progress.
     */
    @Test
    public void configurationIsReadListedPatchedAndReplaced() throws Exception {
        Reply got = send("GET", "/usergroup/ldap/configurations/" + configId, null, null);
        assertEquals(got.status(), 200, got.body());
        assertEquals(json(got).get("baseDn").asText(), BASE);
        // The stored bind password comes back as null in reads.
        assertEquals(json(got).get("bindDnPassword").isNull(), true, got.body());
        Reply list = send("GET", "/usergroup/ldap/configurations", null, null);
        assertTrue(list.body().contains(configId), list.body());
        // The PATCH body carries the id and leaves out the password member.
        Reply patched = send("PATCH", "/usergroup/ldap/configurations/" + configId, CONFIG.replace("config+", "configpatch+"),
                configBody("ad-patched", "\"id\":\"" + configId + "\"").replace("\"bindDnPassword\":\"admin-secret\",", ""));
        assertEquals(patched.status(), 200, patched.body());
        assertEquals(json(patched).get("name").asText(), "ad-patched");
        // A full PUT has to carry both the id and the broker directory id.
        Reply put = send("PUT", "/usergroup/ldap/configurations/" + configId, CONFIG,
                configBody("ad-put", "\"id\":\"" + configId + "\",\"brokerDirectoryId\":\"" + brokerDirectoryId + "\""));
        assertEquals(put.status(), 200, put.body());
        assertEquals(json(send("GET", "/usergroup/ldap/configurations/" + configId, null, null)).get("name").asText(), "ad-put");

        // The first identity provider listed in the tenant is the target of the bulk retention
        // update.
        String idp = json(send("GET", "/federation/identityproviders", null, null)).at("/items/0/idpId").asText();
        Reply retention = send("PATCH", "/usergroup/ldap/configurations/retention-period/bulk",
                "application/vnd.vmware.vidm.usergroup.retention.period.bulk.update.request+json",
                "{\"identityProviderId\":\"" + idp + "\",\"retentionPeriod\":\"P30D\"}");
        assertEquals(retention.status(), 200, retention.body());
        // No configuration is in a provisioning switch, so the update touches none.
        assertEquals(json(retention).get("directoryConfigurationIds").size(), 0, retention.body());
        Reply retry = send("POST", "/usergroup/ldap/configurations/provisioning/retry-migrating-status",
                "application/vnd.vmware.vidm.usergroup.retry.migrating.status.request+json", "{\"directoryConfigurationId\":\"" + configId + "\"}");
        // A retry without a migration in progress is refused with the message key checked below.
        assertEquals(retry.status(), 400, retry.body());
        assertTrue(retry.body().contains("empty.directory.config.migration.status"), retry.body());

        // another configuration, made while the directory names another domain (one domain has one directory), is deleted
        String crossRef = "CN=EXAMPLE,CN=Partitions,CN=Configuration," + BASE;
        // The swap makes the new configuration see other.example.com, a domain with no directory
        // yet.
        ldap.modify(crossRef, new Modification(ModificationType.REPLACE, "dnsRoot", "other.example.com"));
        Reply other = send("POST", "/usergroup/ldap/configurations", CONFIG,
                configBody("ad-deleted", null).replace("\"useForAuthentication\":true", "\"useForAuthentication\":false"));
        // dnsRoot is restored before the assertion, so a failed create does not leave the
        // directory changed.
        ldap.modify(crossRef, new Modification(ModificationType.REPLACE, "dnsRoot", "example.com"));
        assertEquals(other.status(), 201, other.body());
        String otherPath = "/usergroup/ldap/configurations/" + json(other).get("id").asText();
        assertEquals(send("DELETE", otherPath, null, null).status(), 202);
        Reply gone = send("GET", otherPath, null, null);
        // Deletion is asynchronous (202), so the read is repeated up to 20 times, 250 ms apart,
        // about 5 s, while it still answers 200.
        for (int i = 0; i < 20 && gone.status() == 200; i++, Thread.sleep(250)) {
            gone = send("GET", otherPath, null, null);
        }
        assertEquals(gone.status(), 404, gone.body());
    }

    /**
     * Two configurations made at once: the first waits to store its broker directory (the table locked here)
     * while the second, at a copy of the directory that names example.com, makes its own and is refused (the
     * domain has a directory). The first one's broker directory, not the second's, joins the tenant's LDAP IdP.
     */
    @Test
    public void configurationsMadeAtOnceEachJoinTheirOwnDirectory() throws Exception {
        JdbcTemplate db = new JdbcTemplate(TestServer.context().getBean("dataSource", DataSource.class));
        String crossRef = "CN=EXAMPLE,CN=Partitions,CN=Configuration," + BASE;
        // The copy takes the same configuration and a snapshot of the entries, so its crossRef
        // still names example.com, while it listens on a port of its own.
        InMemoryDirectoryServer copy = new InMemoryDirectoryServer(ldap.getConfig());
        copy.restoreSnapshot(ldap.createSnapshot());
        copy.startListening();
        // The original now names a domain unique to this tenant, so the first request can create a
        // directory for it.
        ldap.modify(crossRef, new Modification(ModificationType.REPLACE, "dnsRoot", "first." + tenant.toLowerCase() + ".example.com"));
        CompletableFuture<Reply> first;
        try (Connection lock = db.getDataSource().getConnection()) {
            // Turning off autocommit keeps the table lock held until the rollback below.
            lock.setAutoCommit(false);
            // A PostgreSQL SHARE lock blocks inserts into UGS_Directory from other transactions,
            // so the first request stalls when it stores its directory.
            lock.createStatement().execute("lock table \"UGS_Directory\" in share mode");
            // The first request runs on another thread because it blocks on the lock.
            first = CompletableFuture.supplyAsync(() -> {
                try {
                    return send("POST", "/usergroup/ldap/configurations", CONFIG, configBody("ad-first", null));
                } catch (Exception e) {
                    throw new CompletionException(e);
                }
            });
            // Waits up to 100 × 200 ms, 20 s, for pg_locks to show an ungranted lock on the table,
            // which means the first request is waiting there.
            for (int i = 0; i < 100 && db.queryForObject("select count(*) from pg_locks where not granted"
                    + " and relation = '\"UGS_Directory\"'::regclass", Integer.class) == 0; i++) {
                Thread.sleep(200);
            }
            // The second request goes to the copy's port and so reports example.com, a domain that
            // already has a directory.
            Reply second = send("POST", "/usergroup/ldap/configurations", CONFIG, configBody("ad-second", null)
                    .replace("\"domainControllerPort\":" + ldap.getListenPort(), "\"domainControllerPort\":" + copy.getListenPort()));
            assertTrue(second.body().contains("Domain already exists"), second.body());
            // The rollback releases the lock, and the first request continues.
            lock.rollback();
            assertEquals(first.get(60, TimeUnit.SECONDS).status(), 201, first.get().body());
        } finally {
            // The original domain is restored and the copy shut down even when an assertion fails.
            ldap.modify(crossRef, new Modification(ModificationType.REPLACE, "dnsRoot", "example.com"));
            copy.shutDown(true);
        }
        String path = "/usergroup/ldap/configurations/" + json(first.get()).get("id").asText();
        String directory = json(send("GET", path, null, null)).get("brokerDirectoryId").asText();
        String idps = send("GET", "/federation/identityproviders", null, null).body();
        // The IdP list must name the first configuration's broker directory.
        assertTrue(idps.contains(directory), directory + " " + idps);
        // The configuration is deleted so later tests see only the one from setUp.
        assertEquals(send("DELETE", path, null, null).status(), 202);
    }

    /** Connectivity by body and by directory, a connect with the stored bind account, user authentication. */
    @Test
    public void directoryIsReachedAndAuthenticatesItsUsers() throws Exception {
        // Tested from a request body without storing it; the domains come from the crossRef's
        // dnsRoot.
        Reply tested = send("POST", "/usergroup/ldap/configurations/testconnection", CONFIG, configBody("probe", null));
        assertEquals(tested.status(), 200, tested.body());
        assertEquals(json(tested).get("domains").toString(), "[\"example.com\"]");
        // The same check by broker directory id; the body is the bare text "true".
        assertEquals(send("GET", "/usergroup/ldap/configurations/testconnection?directoryId=" + brokerDirectoryId, null, null).body(), "true");
        // The connect call is sent with only the tenant header and no Authorization header, and it
        // binds with the stored account.
        assertEquals(TestServer.send("GET", "/usergroup/ldap/configurations/" + configId + "/connect",
                new String[] {"x-tenant-id", tenant}, null).body(), "true");
        // A wrong bind password makes the connection test answer 400.
        Reply wrongBind = send("POST", "/usergroup/ldap/configurations/testconnection", CONFIG,
                configBody("probe", null).replace("admin-secret", "wrong"));
        assertEquals(wrongBind.status(), 400, wrongBind.body());

        // authentication is for services: the root service token, for the tenant
        String credentials = "application/vnd.vmware.vidm.usergroup.active.directory.credentials+json";
        String authenticate = "/usergroup/ldap/configurations/" + configId + "/authenticate";
        // The ROOT admin token is used together with the test tenant's header.
        Reply right = sendAs(TestServer.adminToken(), tenant, "POST", authenticate, credentials,
                "{\"userIdentifier\":\"alice\",\"password\":\"alice-secret\",\"domain\":\"example.com\"}");
        assertEquals(right.status(), 200, right.body());
        assertEquals(json(right).get("successfulAuth").asBoolean(), true, right.body());
        // 36 characters is the length of a UUID string, the form of the user's external id.
        assertEquals(json(right).get("externalId").asText().length(), 36, right.body());
        Reply wrong = sendAs(TestServer.adminToken(), tenant, "POST", authenticate, credentials,
                "{\"userIdentifier\":\"alice\",\"password\":\"bob-secret\",\"domain\":\"example.com\"}");
        assertEquals(json(wrong).get("successfulAuth").asBoolean(), false, wrong.body());
        // With the tenant's own token and no domain, the call is refused with 401.
        assertEquals(send("POST", authenticate, credentials, "{\"userIdentifier\":\"alice\",\"password\":\"x\"}").status(), 401);
    }

    /** Users and groups under a search DN, with their object GUIDs. */
    @Test
    public void usersAndGroupsAreLookedUp() throws Exception {
        Reply users = send("POST", path("/usergroup/ldap/configurations/%s/userlookup", configId),
                "application/vnd.vmware.vidm.usergroup.ldapuserquery+json", "{\"searchDns\":[\"CN=Users," + BASE + "\"]}");
        assertEquals(users.status(), 200, users.body());
        // Three users (Admin and the two others) sit under CN=Users; the DN is used as a key
        // inside the JSON pointer.
        assertEquals(json(users).at("/identityUserInfo/CN=Users," + BASE + "/numTotal").asInt(), 3, users.body());
        Reply groups = send("POST", path("/usergroup/ldap/configurations/%s/grouplookup", configId),
                "application/vnd.vmware.vidm.usergroup.ldapgroupquery+json", "{\"searchDns\":[\"CN=Users," + BASE + "\"]}");
        assertEquals(groups.status(), 200, groups.body());
        JsonNode found = json(groups).get("identityGroups").get("CN=Users," + BASE);
        // Two groups, engineers and sales, sit under CN=Users.
        assertEquals(found.get("numTotal").asInt(), 2, groups.body());
        assertEquals(found.at("/mappedGroupData/0/mappedGroup/objectGuid").asText().length(), 36, groups.body());
    }

    /** The schedule and the selection of both groups and all users are stored and read back in the profile. */
    @Test
    public void syncProfileSelectsGroupsAndUsers() throws Exception {
        // The schedule runs daily at 03:15:00.
        Reply schedule = send("PUT", path("/usergroup/ldap/sync/%s/schedule", configId),
                "application/vnd.vmware.vidm.usergroup.directory.sync.schedule+json",
                "{\"syncSchedule\":{\"frequency\":\"daily\",\"hour\":3,\"minutes\":15,\"seconds\":0}}");
        assertEquals(schedule.status(), 200, schedule.body());
        assertEquals(json(send("GET", path("/usergroup/ldap/sync/%s/schedule", configId), null, null)).at("/syncSchedule/frequency").asText(), "daily");

        ObjectNode groups = (ObjectNode) json(send("POST", path("/usergroup/ldap/configurations/%s/grouplookup", configId),
                "application/vnd.vmware.vidm.usergroup.ldapgroupquery+json", "{\"searchDns\":[\"CN=Users," + BASE + "\"]}")).get("identityGroups");
        // Each DN and each group in it is marked selected; numSelected 2 matches the two groups
        // found.
        for (JsonNode dn : groups) {
            dn.get("mappedGroupData").forEach(group -> ((ObjectNode) group).put("selected", true));
            ((ObjectNode) dn).put("selected", true).put("numSelected", 2);
        }
        Reply groupInfo = send("PUT", path("/usergroup/ldap/sync/%s/profile/groupinfo", configId),
                "application/vnd.vmware.vidm.usergroup.directory.sync.profile.groups+json",
                JSON.createObjectNode().put("includeNestedGroupsAndMembers", false).set("identityGroupInfo", groups).toString());
        assertEquals(groupInfo.status(), 200, groupInfo.body());

        ObjectNode users = (ObjectNode) json(send("POST", path("/usergroup/ldap/configurations/%s/userlookup", configId),
                "application/vnd.vmware.vidm.usergroup.ldapuserquery+json", "{\"searchDns\":[\"CN=Users," + BASE + "\"]}")).get("identityUserInfo");
        // findParents returns every object that has a userDn field, which is each user entry, and
        // each is marked selected.
        users.findParents("userDn").forEach(user -> ((ObjectNode) user).put("selected", true));
        Reply userInfo = send("PUT", path("/usergroup/ldap/sync/%s/profile/userinfo", configId),
                "application/vnd.vmware.vidm.usergroup.ldap.users.info+json", JSON.createObjectNode().set("identityUserInfo", users).toString());
        assertEquals(userInfo.status(), 200, userInfo.body());

        // The profile must show both the group selection and the schedule stored separately above.
        JsonNode profile = json(send("GET", path("/usergroup/ldap/sync/%s/profile", configId), null, null));
        assertEquals(profile.at("/identityInfo/identityGroupInfo/CN=Users," + BASE + "/numSelected").asInt(), 2, profile.toString());
        assertEquals(profile.at("/syncSchedule/frequency").asText(), "daily", profile.toString());
        ((ObjectNode) profile.get("syncSchedule")).put("hour", 4);
        // The whole profile is written back with the hour changed from 3 to 4.
        Reply profilePut = send("PUT", path("/usergroup/ldap/sync/%s/profile", configId),
                "application/vnd.vmware.vidm.usergroup.directory.sync.profile+json", profile.toString());
        assertEquals(profilePut.status(), 200, profilePut.body());
        assertEquals(json(profilePut).at("/syncSchedule/hour").asInt(), 4, profilePut.body());
        JsonNode groupInfoRead = json(send("GET", path("/usergroup/ldap/sync/%s/profile/groupinfo", configId), null, null));
        // The group selection is still there after the profile PUT.
        assertEquals(groupInfoRead.at("/identityGroupInfo/CN=Users," + BASE + "/numSelected").asInt(), 2, groupInfoRead.toString());
        assertTrue(json(send("GET", path("/usergroup/ldap/sync/%s/profile/userinfo", configId), null, null)).toString().contains("alice@example.com"));
    }

    /**
     * A sync run now brings the users and groups into the directory, readable by SCIM; its results. Another
     * directory's sync in progress (a row of an unknown directory config) doesn't hold it back.
     */
    @Test(dependsOnMethods = "syncProfileSelectsGroupsAndUsers")
    public void syncBringsUsersAndGroupsIn() throws Exception {
        JdbcTemplate db = new JdbcTemplate(TestServer.context().getBean("dataSource", DataSource.class));
        // A fake running sync for directory config -1; it is deleted in finally, and the run below
        // must start anyway.
        db.update("insert into \"UGS_LDAP_SyncExecution\" (\"id\", \"directoryConfigId\", \"status\", \"lastUpdated\")"
                + " values (-1, -1, 'INPROGRESS', ?)", LocalDateTime.now(Clock.systemUTC()));
        JsonNode last = null;
        try {
            Reply run = send("POST", path("/usergroup/ldap/sync/%s/execute", configId), null, null);
            assertEquals(run.status(), 200, run.body());
            assertEquals(json(run).get("syncStatus").asText(), "STARTED");
            // Polls once a second, for up to 60 s, until syncResult is COMPLETED or FAILED.
            for (int i = 0; i < 60 && (last == null || !last.path("syncResult").asText().matches("COMPLETED|FAILED")); i++) {
                Thread.sleep(1000);
                last = json(send("GET", path("/usergroup/ldap/sync/%s/last", configId), null, null));
            }
        } finally {
            db.update("delete from \"UGS_LDAP_SyncExecution\" where \"id\" = -1");
        }
        assertEquals(last.get("success").asBoolean(), true, last.toString());
        // Three users and two groups were added, matching the entries built in setUp.
        assertEquals(last.at("/syncRunResult/userAdd").asInt(), 3, last.toString());
        assertEquals(last.at("/syncRunResult/groupAdd").asInt(), 2, last.toString());
        String execution = last.get("syncExecutionUUID").asText();
        // The execution can be read by its UUID and is listed in the first page of executions.
        assertEquals(json(send("GET", path("/usergroup/ldap/sync/%s/executions/%s", configId, execution), null, null)).get("syncExecutionUUID").asText(), execution);
        assertTrue(send("GET", path("/usergroup/ldap/sync/%s/executions?start=0&size=10", configId), null, null).body().contains(execution));
        String users = send("GET", path("/usergroup/ldap/sync/%s/executions/%s/users?start=0&size=10", configId, execution), null, null).body();
        assertTrue(users.contains("{\"operation\":\"ADD\",\"name\":\"alice\"}") && users.contains("\"name\":\"bob\""), users);
        // start is the index of the first row, not a page number: from the second of the three users, two
        JsonNode fromSecond = json(send("GET", path("/usergroup/ldap/sync/%s/executions/%s/users?start=1&size=2", configId, execution), null, null));
        assertEquals(fromSecond.get("items").size(), 2, fromSecond.toString());
        String groups = send("GET", path("/usergroup/ldap/sync/%s/executions/%s/groups?start=0&size=10", configId, execution), null, null).body();
        assertTrue(groups.contains("{\"operation\":\"ADD\",\"name\":\"engineers\"}"), groups);

        // The filter is URL-encoded: userName eq "alice".
        JsonNode alice = json(send("GET", "/usergroup/scim/v2/Users?filter=userName%20eq%20%22alice%22", null, null));
        assertEquals(alice.get("totalResults").asInt(), 1, alice.toString());
        assertEquals(alice.at("/Resources/0/name/familyName").asText(), "Smith");
        JsonNode engineers = json(send("GET", "/usergroup/scim/v2/Groups?filter=displayName%20eq%20%22engineers%22", null, null));
        Reply members = send("GET", "/usergroup/scim/v2/Groups/" + engineers.at("/Resources/0/id").asText() + "?attributes=members", null, null);
        // engineers must have both synced members.
        assertEquals(json(members).get("members").size(), 2, members.body());
    }

    /**
     * With scheduling on, the directory sync job runs the schedules that are due: the profile's schedule is
     * made due (its next sync time an hour back, as time passing would) and the job starts a new sync run of it.
     */
    @Test(dependsOnMethods = "syncBringsUsersAndGroupsIn")
    public void scheduledSyncRunsADueSchedule() throws Exception {
        String lastPath = path("/usergroup/ldap/sync/%s/last", configId);
        // The execution id before the run, so the loop below waits for a new one.
        String before = json(send("GET", lastPath, null, null)).get("syncExecutionUUID").asText();
        ApplicationContext server = TestServer.context();
        // Sets nextSyncTime an hour back on the schedules whose profile belongs to the
        // configuration with this UUID.
        new JdbcTemplate(server.getBean("dataSource", DataSource.class)).update("update \"UGS_LDAP_SyncSchedule\" set \"nextSyncTime\" = ?"
                + " where \"idSyncProfile\" in (select p.\"idSyncProfile\" from \"UGS_LDAP_DirectorySyncProfile\" p"
                + " join \"UGS_LDAP_Directory_config\" c on p.\"directoryConfigId\" = c.\"id\" where c.\"uuid\" = ?)",
                LocalDateTime.now().minusHours(1), configId);
        SchedulingConfiguration scheduling = server.getBean(SchedulingConfiguration.class);
        // The flag is saved and restored in finally, so other tests see the setting they started
        // with.
        boolean enabled = scheduling.isEnabled();
        scheduling.setEnabled(true);
        try {
            Scheduler scheduler = server.getBean("directorySyncScheduler", Scheduler.class);
            // Fires the first job key the scheduler lists, once and straight away.
            scheduler.triggerJob(scheduler.getJobKeys(GroupMatcher.anyGroup()).iterator().next());
            JsonNode last = null;
            // Keeps polling, for up to 60 s, while there is no reply yet, the execution is the old
            // one, or the result is not final.
            for (int i = 0; i < 60 && (last == null || before.equals(last.get("syncExecutionUUID").asText())
                    || !last.path("syncResult").asText().matches("COMPLETED|FAILED")); i++) {
                Thread.sleep(1000);
                last = json(send("GET", lastPath, null, null));
            }
            assertTrue(!before.equals(last.get("syncExecutionUUID").asText()) && last.get("success").asBoolean(), last.toString());
        } finally {
            scheduling.setEnabled(enabled);
        }
    }

    /**
     * Due schedules that fill exactly one page (50) of the scheduling task: it queues them and reads the next
     * page, which is empty, and ends. The rows added here name no profile, so their sync fails and they stay due.
     */
    @Test
    public void schedulingTaskEndsAfterOneFullPage() throws Exception {
        ApplicationContext server = TestServer.context();
        JdbcTemplate db = new JdbcTemplate(server.getBean("dataSource", DataSource.class));
        LocalDateTime due = LocalDateTime.now().minusHours(1);
        // Counts DIRECTORY schedules already due, so the inserted rows bring the total to exactly
        // 50; for example, 2 due gives ids -1 to -48. With 50 or more due, nothing is inserted.
        int pending = db.queryForObject("select count(*) from \"UGS_LDAP_SyncSchedule\" where \"nextSyncTime\" <= ?"
                + " and \"syncProfileType\" = 'DIRECTORY'", Integer.class, LocalDateTime.now());
        for (int i = 1; i <= 50 - pending; i++) {
            // These rows name no profile; their negative ids are removed in finally.
            db.update("insert into \"UGS_LDAP_SyncSchedule\" (\"id\", \"nextSyncTime\", \"syncProfileType\","
                    + " \"isServiceInitiatedSync\") values (?, ?, 'DIRECTORY', false)", -i, due);
        }
        try {
            // SchedulingTask is an inner class, so it is built from the bean's instance; the task
            // runs on its own thread, and get times out after 20 s if it keeps reading pages.
            FutureTask<Void> task = new FutureTask<>(server.getBean(SyncSchedulingService.class).new SchedulingTask(), null);
            new Thread(task).start();
            task.get(20, TimeUnit.SECONDS);
        } finally {
            db.update("delete from \"UGS_LDAP_SyncSchedule\" where \"id\" < 0");
        }
    }

    /**
     * A full sync run ends when the directory's synced users fill exactly one pull batch (here 3 users, batch
     * size 3): the service's user list is read once, not again and again.
     */
    @Test(dependsOnMethods = "syncBringsUsersAndGroupsIn")
    public void fullSyncEndsWhenUsersFillOnePullBatch() throws Exception {
        String lastPath = path("/usergroup/ldap/sync/%s/last", configId);
        String before = json(send("GET", lastPath, null, null)).get("syncExecutionUUID").asText();
        Object batches = TestServer.context().getBean(SyncBatchConfiguration.class);
        // The private field is set by reflection; it holds the batch size as a String, and the old
        // value is restored in finally.
        Field pullBatchSize = SyncBatchConfiguration.class.getDeclaredField("userSyncPullBatchSize");
        pullBatchSize.setAccessible(true);
        Object size = pullBatchSize.get(batches);
        pullBatchSize.set(batches, "3");
        try {
            // overrideSyncMethod=FULL forces a full run instead of the sync method the service
            // would choose.
            Reply run = send("POST", path("/usergroup/ldap/sync/%s/execute?overrideSyncMethod=FULL", configId), null, null);
            assertEquals(run.status(), 200, run.body());
            JsonNode last = null;
            // The poll gives the run up to 30 s to finish.
            for (int i = 0; i < 30 && (last == null || before.equals(last.get("syncExecutionUUID").asText())
                    || !last.path("syncResult").asText().matches("COMPLETED|FAILED")); i++) {
                Thread.sleep(1000);
                last = json(send("GET", lastPath, null, null));
            }
            assertTrue(!before.equals(last.get("syncExecutionUUID").asText()) && last.get("success").asBoolean(), last.toString());
        } finally {
            pullBatchSize.set(batches, size);
        }
    }

    /**
     * A browser login in the tenant goes to the LDAP IdP's login page; the credentials posted from there are
     * checked against the directory: right ones give the session token of the synced user, wrong ones the page again.
     */
    @Test(dependsOnMethods = "syncBringsUsersAndGroupsIn")
    public void ldapLoginAuthorizesSyncedUser() throws Exception {
        HttpResponse<String> wrong = ldapLogin("bob-secret");
        assertEquals(wrong.statusCode(), 302, wrong.body());
        // A wrong password redirects with an error=Authentication failed parameter.
        assertTrue(wrong.headers().firstValue("location").orElse("").contains("error=Authentication%20failed"), wrong.headers().toString());
        HttpResponse<String> right = ldapLogin("alice-secret");
        assertEquals(right.statusCode(), 302, right.body());
        // A right password redirects to the dest given at login start.
        assertEquals(right.headers().firstValue("location").orElse(""), "/hello");
        // The session is the HZN cookie whose value has a JWT shape.
        String session = right.headers().allValues("set-cookie").stream().filter(cookie -> cookie.startsWith("HZN=ey")).findFirst().orElseThrow();
        // substring(4) drops "HZN=", the value ends at the first ';', and the second dot-separated
        // part is the base64url payload.
        JsonNode claims = JSON.readTree(Base64.getUrlDecoder().decode(session.substring(4, session.indexOf(';')).split("\\.")[1]));
        assertEquals(claims.get("eml").asText(), "alice@example.com", claims.toString());
        assertEquals(claims.get("domain").asText(), "example.com", claims.toString());
    }

    /** Starts a login at /federation/auth/login and posts alice's credentials to where it redirects: /ldap/authorize with its state. */
    private HttpResponse<String> ldapLogin(String password) throws Exception {
        // A default HttpClient does not follow redirects, so each 302 and its headers reach the
        // test.
        HttpClient browser = HttpClient.newHttpClient();
        HttpResponse<String> start = browser.send(HttpRequest.newBuilder(URI.create(TestServer.baseUrl() + "/federation/auth/login?dest=%2Fhello"))
                .header("x-tenant-id", tenant).build(), HttpResponse.BodyHandlers.ofString());
        assertEquals(start.statusCode(), 302, start.body());
        String location = start.headers().firstValue("location").orElseThrow();
        // The login page's URL carries the tenant and a state value.
        assertTrue(location.startsWith("/vidb/login?tenant=" + tenant + "&state="), location);
        // Only the cookie's name=value part, before the first ';', is sent back.
        String cookie = start.headers().firstValue("set-cookie").orElseThrow();
        // The state is everything after "state=", taking 6 characters for the prefix itself.
        return browser.send(HttpRequest.newBuilder(URI.create(TestServer.baseUrl() + "/federation/ldap/authorize?state="
                        + location.substring(location.indexOf("state=") + 6)))
                .header("x-tenant-id", tenant).header("Cookie", cookie.substring(0, cookie.indexOf(';')))
                .header("Content-Type", "application/x-www-form-urlencoded")
                .POST(HttpRequest.BodyPublishers.ofString("userIdentifier=alice&password=" + password + "&domain=example.com")).build(),
                HttpResponse.BodyHandlers.ofString());
    }

    /** The default attribute mapping, one attribute mapped to another directory attribute. */
    @Test
    public void userAttributeMappingIsUpdated() throws Exception {
        String mapping = path("/usergroup/directoryconfig/%s/userattributemapping", configId);
        JsonNode items = json(send("GET", mapping, null, null)).get("items");
        // The default mapping includes an attribute mapped to sAMAccountName.
        assertTrue(items.toString().contains("\"directoryName\":\"sAMAccountName\""), items.toString());
        // Only employeeID is remapped, to employeeNumber; the other items are sent back unchanged.
        items.findParents("attrName").stream().filter(item -> item.get("attrName").asText().equals("employeeID"))
                .forEach(item -> ((ObjectNode) item).put("directoryName", "employeeNumber"));
        Reply put = send("PUT", mapping, "application/vnd.vmware.vidm.usergroup.ldapuserattributemappinglist+json",
                JSON.createObjectNode().set("items", items).toString());
        assertEquals(put.status(), 200, put.body());
        assertTrue(send("GET", mapping, null, null).body().contains("\"attrName\":\"employeeID\",\"directoryName\":\"employeeNumber\""));
    }
}
