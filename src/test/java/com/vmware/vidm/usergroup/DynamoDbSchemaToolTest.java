/*
 * Runs the schema tool's main method against an in-process HTTP server from DynamoDbStub, then
 * reads the results back with the AWS SDK client pointed at the same endpoint. Each test writes
 * JSON request files into a new temporary directory, passes that directory with -C and passes the
 * endpoint with -E. Every array element names an SDK request class in "@class" and holds that
 * request's fields. The first test runs the tool twice to show that a second seeding leaves stored
 * items alone; the second shows that a file with an upper-case extension is read.
 */
package com.vmware.vidm.usergroup;

import static org.testng.Assert.assertEquals;
import static org.testng.Assert.assertTrue;

import com.amazonaws.auth.BasicAWSCredentials;
import com.amazonaws.services.dynamodbv2.AmazonDynamoDBClient;
import com.amazonaws.services.dynamodbv2.model.AttributeValue;
import com.sun.net.httpserver.HttpServer;
import com.vmware.vidm.common.persistence.datastore.dynamodb.schema.CommandLineTool;

import java.nio.file.Files;
import java.nio.file.Path;
import java.util.Map;

import org.testng.annotations.Test;

/** The DynamoDB schema tool creates the tables of its config directory and seeds them, against the stand-in. */
public class DynamoDbSchemaToolTest {

    /**
     * Creates two tables and seeds items r1 and r2 in one run, then runs again with a seed file
     * that would set r1 to "second"; ReminderJobs must be ACTIVE and both items must still read
     * "first".
     */
    @Test
    public void toolCreatesAndSeedsTablesOnce() throws Exception {
        // Port 0 lets the operating system choose a free port, which is read back from getAddress
        // below.
        HttpServer dynamoDb = stubs.dynamodb.DynamoDbStub.start(0);
        try {
            String endpoint = "http://127.0.0.1:" + dynamoDb.getAddress().getPort();
            Path config = Files.createTempDirectory("dynamodb-schema");
            // The template is a CreateTableRequest with the table name in %s and a string hash key
            // "id".
            String table = "{\"@class\":\"com.amazonaws.services.dynamodbv2.model.CreateTableRequest\",\"TableName\":\"%s\","
                    + "\"KeySchema\":[{\"AttributeName\":\"id\",\"KeyType\":\"HASH\"}],"
                    + "\"AttributeDefinitions\":[{\"AttributeName\":\"id\",\"AttributeType\":\"S\"}]}";
            Files.writeString(config.resolve("tables.json"), "[" + String.format(table, "Reminders") + ","
                    + String.format(table, "ReminderJobs") + "]");
            // The ConditionExpression attribute_not_exists(id) makes a put for an id that is
            // already stored fail, and that keeps r1 at "first" on the second run.
            String item = "{\"@class\":\"com.amazonaws.services.dynamodbv2.model.PutItemRequest\",\"TableName\":\"Reminders\","
                    + "\"Item\":{\"id\":{\"S\":\"%s\"},\"state\":{\"S\":\"%s\"}},\"ConditionExpression\":\"attribute_not_exists(id)\"}";
            Files.writeString(config.resolve("seed-reminders.json"), "[" + String.format(item, "r1", "first") + ","
                    + String.format(item, "r2", "first") + "]");
            // The AWS SDK reads credentials from these system properties; they must be set before
            // the tool builds its client.
            System.setProperty("aws.accessKeyId", "local");
            System.setProperty("aws.secretKey", "local");
            CommandLineTool.main(new String[] {"-E", endpoint, "-C", config.toString()});
            // a second run finds the tables and leaves the seeded items as they are
            Files.writeString(config.resolve("seed-reminders.json"), "[" + String.format(item, "r1", "second") + "]");
            // The second run uses the same directory, whose tables now exist, and the rewritten
            // seed file.
            CommandLineTool.main(new String[] {"-E", endpoint, "-C", config.toString()});

            // withEndpoint returns the client typed as the interface, hence the cast back to
            // AmazonDynamoDBClient.
            AmazonDynamoDBClient client = (AmazonDynamoDBClient) new AmazonDynamoDBClient(new BasicAWSCredentials("local", "local"))
                    .withEndpoint(endpoint);
            assertEquals(client.describeTable("ReminderJobs").getTable().getTableStatus(), "ACTIVE");
            for (String id : new String[] {"r1", "r2"}) {
                Map<String, AttributeValue> stored = client.getItem("Reminders", Map.of("id", new AttributeValue(id))).getItem();
                assertTrue(stored != null, id);
                assertEquals(stored.get("state").getS(), "first");
            }
        } finally {
            // stop(0) shuts the server down without waiting for open exchanges.
            dynamoDb.stop(0);
        }
    }

    /** A create file whose extension is in upper case, which the tool lists, is read like any other. */
    @Test
    public void toolReadsAFileWithAnUpperCaseExtension() throws Exception {
        HttpServer dynamoDb = stubs.dynamodb.DynamoDbStub.start(0);
        try {
            String endpoint = "http://127.0.0.1:" + dynamoDb.getAddress().getPort();
            Path config = Files.createTempDirectory("dynamodb-schema");
            // Only the extension's case differs from the first test: "Tables.JSON" holds a single
            // Devices table.
            Files.writeString(config.resolve("Tables.JSON"), "[{\"@class\":\"com.amazonaws.services.dynamodbv2.model.CreateTableRequest\","
                    + "\"TableName\":\"Devices\",\"KeySchema\":[{\"AttributeName\":\"id\",\"KeyType\":\"HASH\"}],"
                    + "\"AttributeDefinitions\":[{\"AttributeName\":\"id\",\"AttributeType\":\"S\"}]}]");
            System.setProperty("aws.accessKeyId", "local");
            System.setProperty("aws.secretKey", "local");
            CommandLineTool.main(new String[] {"-E", endpoint, "-C", config.toString()});

            AmazonDynamoDBClient client = (AmazonDynamoDBClient) new AmazonDynamoDBClient(new BasicAWSCredentials("local", "local"))
                    .withEndpoint(endpoint);
            // An ACTIVE Devices table shows the tool read the file despite its extension.
            assertEquals(client.describeTable("Devices").getTable().getTableStatus(), "ACTIVE");
        } finally {
            dynamoDb.stop(0);
        }
    }
}
