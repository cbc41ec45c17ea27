// An example of the DynamoDB datastore (DynamoDBOperations, with items that are BatchOperationSupport),
// run as a caller runs it, against DynamoDB (the stand-in stubs.dynamodb.DynamoDbStub): it creates and describes a
// table of users, puts, gets, updates, queries and deletes users, adds, loads and deletes some in batches, writes two in
// a transaction, and prints what each call answers. Argument: the DynamoDB endpoint (default http://127.0.0.1:8000);
// AWS credentials come from the default chain (e.g. -Daws.accessKeyId=local -Daws.secretKey=local). The table stays in
// the stand-in: run it against a newly started one.
package examples.dynamodb;

import com.amazonaws.client.builder.AwsClientBuilder.EndpointConfiguration;
import com.amazonaws.services.dynamodbv2.AmazonDynamoDB;
import com.amazonaws.services.dynamodbv2.AmazonDynamoDBClientBuilder;
import com.amazonaws.services.dynamodbv2.datamodeling.DynamoDBAttribute;
import com.amazonaws.services.dynamodbv2.datamodeling.DynamoDBHashKey;
import com.amazonaws.services.dynamodbv2.datamodeling.DynamoDBRangeKey;
import com.amazonaws.services.dynamodbv2.datamodeling.DynamoDBTable;
import com.amazonaws.services.dynamodbv2.datamodeling.DynamoDBTypeConverted;
import com.amazonaws.services.dynamodbv2.document.Table;
import com.amazonaws.services.dynamodbv2.model.AttributeValue;
import com.amazonaws.services.dynamodbv2.model.QueryRequest;
import com.amazonaws.services.dynamodbv2.model.TableDescription;
import com.vmware.vidm.audit.generation.AuditGenerator;
import com.vmware.vidm.common.async.ContextPassingExecutor;
import com.vmware.vidm.common.persistence.BatchOperationResult;
import com.vmware.vidm.common.persistence.datastore.WriteOperation;
import com.vmware.vidm.common.persistence.datastore.dynamodb.BatchOperationSupport;
import com.vmware.vidm.common.persistence.datastore.dynamodb.DynamoDBOperations;
import com.vmware.vidm.common.persistence.datastore.dynamodb.DynamoDbLocalDateTimeConverter;

import ch.qos.logback.classic.Level;

import java.time.LocalDateTime;
import java.time.temporal.ChronoUnit;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ForkJoinPool;

import org.apache.commons.lang3.tuple.Pair;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Runs each datastore call once, in order, against one table. Every returned future is joined with
 * get() before the next step, so each printed load or query sees the writes made before it.
 */
public final class DatastoreExample {

    /** A user of a tenant, the table's item: keyed by tenant and user name. */
    @DynamoDBTable(tableName = "Example_Users")
    public static class User implements BatchOperationSupport<User> {
        private String tenant;
        private String userName;
        private String email;
        /**
         * Left null by both constructors until setLastLogin is called; toString then omits the
         * last-login part.
         */
        private LocalDateTime lastLogin;

        /**
         * The public no-arg constructor and the setters let the DynamoDB mapper build a User from
         * a stored item when it loads or unmarshalls one.
         */
        public User() {
        }

        /**
         * Passing a null email gives a key-only object, which the loads below use to name the item
         * to fetch.
         */
        User(String tenant, String userName, String email) {
            this.tenant = tenant;
            this.userName = userName;
            this.email = email;
        }

        /**
         * Partition key: tenant and userName together form the primary key, so both must be set
         * before any put, load or delete.
         */
        @DynamoDBHashKey(attributeName = "tenant")
        public String getTenant() {
            return tenant;
        }

        public void setTenant(String tenant) {
            this.tenant = tenant;
        }

        /**
         * Sort key within a tenant: a query on tenant alone returns that tenant's users in
         * ascending userName order.
         */
        @DynamoDBRangeKey(attributeName = "userName")
        public String getUserName() {
            return userName;
        }

        public void setUserName(String userName) {
            this.userName = userName;
        }

        @DynamoDBAttribute(attributeName = "email")
        public String getEmail() {
            return email;
        }

        public void setEmail(String email) {
            this.email = email;
        }

        /**
         * LocalDateTime goes through the converter, not a built-in mapping, so the stored
         * attribute has the form the converter writes.
         */
        @DynamoDBAttribute(attributeName = "lastLogin")
        @DynamoDBTypeConverted(converter = DynamoDbLocalDateTimeConverter.class)
        public LocalDateTime getLastLogin() {
            return lastLogin;
        }

        public void setLastLogin(LocalDateTime lastLogin) {
            this.lastLogin = lastLogin;
        }

        @Override
        public boolean primaryKeyEquals(Map<String, AttributeValue> key) {
            // True only when both key attributes hold this item's strings. A key map without
            // "tenant" or "userName" throws a NullPointerException, and so does a User whose
            // tenant or userName is null.
            return tenant.equals(key.get("tenant").getS()) && userName.equals(key.get("userName").getS());
        }

        @Override
        public String toString() {
            return tenant + "/" + userName + " <" + email + ">" + (lastLogin == null ? "" : " last login " + lastLogin);
        }
    }

    private DatastoreExample() {
    }

    public static void main(String[] args) throws Exception {
        // only warnings of the libraries, so that what is printed here stays readable
        System.setProperty("aws.java.v1.disableDeprecationAnnouncement", "true");
        ((ch.qos.logback.classic.Logger) LoggerFactory.getLogger(Logger.ROOT_LOGGER_NAME)).setLevel(Level.WARN);
        // The region is needed alongside the endpoint for request signing; the first argument, if
        // any, replaces the default endpoint.
        AmazonDynamoDB client = AmazonDynamoDBClientBuilder.standard().withEndpointConfiguration(
                new EndpointConfiguration(args.length > 0 ? args[0] : "http://127.0.0.1:8000", "us-east-1")).build();
        // Casting null to AuditGenerator picks the constructor overload that takes one, so no
        // audit events are generated.
        DynamoDBOperations users = new DynamoDBOperations(client, new ContextPassingExecutor(ForkJoinPool.commonPool()),
                (AuditGenerator) null);

        // The table comes from User's annotations; the printed key schema shows tenant as HASH and
        // userName as RANGE.
        Table table = users.createTable(User.class, 5, 5);
        TableDescription created = table.getDescription();
        System.out.println("create table: " + created.getTableName() + " " + created.getTableStatus() + ", key "
                + created.getKeySchema());

        User alice = new User("acme", "alice", "alice@acme.example");
        User bob = new User("acme", "bob", "bob@acme.example");
        users.add(alice).get();
        users.add(bob).get();
        System.out.println("put: " + alice + ", " + bob);
        // At this point the stored alice still has her first email and no last login.
        System.out.println("get acme/alice: " + users.load(new User("acme", "alice", null)).get());

        alice.setEmail("alice@mail.acme.example");
        // Truncating to whole seconds keeps the printed value short and the same before and after
        // the round trip through the converter.
        alice.setLastLogin(LocalDateTime.now().truncatedTo(ChronoUnit.SECONDS));
        users.update(alice).get();
        System.out.println("update acme/alice, get: " + users.load(new User("acme", "alice", null)).get());

        // The key condition names only the partition key, so both acme users match. Only the first
        // page of the query result is read, which covers this handful of items.
        QueryRequest ofAcme = new QueryRequest("Example_Users").withKeyConditionExpression("tenant = :tenant")
                .withExpressionAttributeValues(Map.of(":tenant", new AttributeValue("acme")));
        System.out.println("query tenant acme: " + users.marshallIntoObjects(User.class, client.query(ofAcme).getItems()));

        users.delete(bob).get();
        // bob was deleted on the line above, so this shows what load answers for a missing key.
        System.out.println("delete acme/bob, get: " + users.load(new User("acme", "bob", null)).get());

        User carol = new User("acme", "carol", "carol@acme.example");
        User dave = new User("globex", "dave", "dave@globex.example");
        User erin = new User("globex", "erin", "erin@globex.example");
        // The three items span two tenants. The result separates the items that were written from
        // the failures with their details, and the failure part is expected to be empty here.
        BatchOperationResult<User> added = users.batchAdd(List.of(carol, dave, erin)).get();
        System.out.println("batch add: added " + added.getSuccessfulItems() + ", failed " + added.getFailureDetails());
        // All three keys exist at this point: alice from the first put, carol and dave from the
        // batch.
        System.out.println("batch load acme/alice, acme/carol, globex/dave: " + users.batchLoad(new User("acme", "alice", null),
                new User("acme", "carol", null), new User("globex", "dave", null)).get());
        // After this, acme holds only alice and globex holds only erin.
        BatchOperationResult<User> deleted = users.batchDelete(List.of(carol, dave)).get();
        System.out.println("batch delete: deleted " + deleted.getSuccessfulItems() + ", failed " + deleted.getFailureDetails());

        User frank = new User("globex", "frank", "frank@globex.example");
        // DynamoDB applies both writes of a transaction or neither, so the following query shows
        // frank without erin, or erin without frank if the transaction failed.
        users.transactionWrite(List.of(Pair.of(WriteOperation.ADD, frank), Pair.of(WriteOperation.DELETE, erin))).get();
        QueryRequest ofGlobex = new QueryRequest("Example_Users").withKeyConditionExpression("tenant = :tenant")
                .withExpressionAttributeValues(Map.of(":tenant", new AttributeValue("globex")));
        System.out.println("transaction (add globex/frank, delete globex/erin), query tenant globex: "
                + users.marshallIntoObjects(User.class, client.query(ofGlobex).getItems()));

        // DynamoDB refreshes ItemCount only periodically, so the count printed here can lag behind
        // the writes above.
        TableDescription described = table.describe();
        System.out.println("describe table: " + described.getTableName() + " " + described.getTableStatus() + ", "
                + described.getItemCount() + " items");
    }
}
