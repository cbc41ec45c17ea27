// A stand-in for DynamoDB (AWS), which this machine doesn't have (the vendor's local DynamoDB may not be used). It
// answers the JSON protocol calls of the schema tool (CommandLineTool / SchemaConfigurator): CreateTable,
// DescribeTable, PutItem (with an attribute_not_exists condition) and GetItem; and those of the reminders data services
// (com.vmware.vidm.common.reminders.dynamodb, through DynamoDBMapper): UpdateItem and DeleteItem (with legacy Expected conditions, as the mapper's
// version checks send them) and Query (key conditions "=" and "BETWEEN", on the table or a secondary index, paged by
// Limit / ExclusiveStartKey); and those of the datastore example (examples.dynamodb.DatastoreExample, through
// DynamoDBOperations): BatchWriteItem (put and delete requests), BatchGetItem and TransactWriteItems (puts and deletes
// without conditions, all or none). Tables and items are kept in memory.
package stubs.dynamodb;

import com.fasterxml.jackson.databind.JsonNode;
import com.fasterxml.jackson.databind.ObjectMapper;
import com.fasterxml.jackson.databind.node.ArrayNode;
import com.fasterxml.jackson.databind.node.ObjectNode;
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.IOException;
import java.io.OutputStream;
import java.math.BigDecimal;
import java.net.InetSocketAddress;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * One HTTP handler reads the X-Amz-Target operation and JSON body and answers from two in-memory
 * maps: table descriptions, and items keyed by their key attributes. Unlike DynamoDB, it checks no
 * request signature, credentials or size limits.
 */
public final class DynamoDbStub {

    private static final ObjectMapper JSON = new ObjectMapper();
    private static final Pattern NOT_EXISTS = Pattern.compile("\\s*attribute_not_exists\\s*\\(\\s*(#?\\w+)\\s*\\)\\s*");
    private static final Pattern KEY_CONDITION =
            Pattern.compile("\\s*(#?\\w+)\\s*(?:=\\s*(:\\w+)|BETWEEN\\s+(:\\w+)\\s+AND\\s+(:\\w+))\\s*", Pattern.CASE_INSENSITIVE);

    /** Table descriptions by name, and each table's items by their key attributes. */
    private final Map<String, ObjectNode> tables = new ConcurrentHashMap<>();
    private final Map<String, Map<JsonNode, JsonNode>> items = new ConcurrentHashMap<>();

    private DynamoDbStub() {
    }

    public static void main(String[] args) throws IOException {
        HttpServer server = start(args.length > 0 ? Integer.parseInt(args[0]) : 8000);
        System.out.println("DynamoDB stand-in on http://127.0.0.1:" + server.getAddress().getPort());
    }

    /** Starts the stand-in on 127.0.0.1 and the given port (0: a free one, see getAddress()). */
    public static HttpServer start(int port) throws IOException {
        DynamoDbStub stub = new DynamoDbStub();
        HttpServer server = HttpServer.create(new InetSocketAddress("127.0.0.1", port), 0);
        server.createContext("/", stub::handle);
        server.start();
        return server;
    }

    private void handle(HttpExchange exchange) throws IOException {
        String target = String.valueOf(exchange.getRequestHeaders().getFirst("X-Amz-Target"));
        JsonNode request = JSON.readTree(exchange.getRequestBody().readAllBytes());
        String table = request.path("TableName").asText();
        ObjectNode reply = JSON.createObjectNode();
        String error = null;
        switch (target.substring(target.indexOf('.') + 1)) {
            case "CreateTable" -> {
                // Tables are reported ACTIVE at once, where DynamoDB answers CREATING first and
                // turns ACTIVE later.
                ObjectNode description = ((ObjectNode) request.deepCopy()).put("TableStatus", "ACTIVE").put("ItemCount", 0)
                        .put("CreationDateTime", System.currentTimeMillis() / 1000.0);
                if (tables.putIfAbsent(table, description) != null) {
                    error = "ResourceInUseException";
                } else {
                    items.put(table, new ConcurrentHashMap<>());
                    reply.set("TableDescription", description);
                }
            }
            case "DescribeTable" -> {
                if (tables.containsKey(table)) {
                    // ItemCount is the live count here, while DynamoDB refreshes it only
                    // periodically.
                    reply.set("Table", tables.get(table).put("ItemCount", items.get(table).size()));
                } else {
                    error = "ResourceNotFoundException";
                }
            }
            case "PutItem" -> {
                if (!tables.containsKey(table)) {
                    error = "ResourceNotFoundException";
                    break;
                }
                JsonNode key = key(table, request.path("Item"));
                String condition = request.path("ConditionExpression").asText(null);
                Matcher notExists = NOT_EXISTS.matcher(String.valueOf(condition));
                // Only an attribute_not_exists condition is evaluated; DynamoDB would evaluate any
                // other condition expression, but here it gives ValidationException. ReturnValues
                // is ignored, so no old item comes back.
                if (condition != null && !notExists.matches()) {
                    error = "ValidationException";
                } else if (condition != null && items.get(table).containsKey(key) && items.get(table).get(key)
                        .has(request.path("ExpressionAttributeNames").path(notExists.group(1)).asText(notExists.group(1)))) {
                    error = "ConditionalCheckFailedException";
                } else {
                    items.get(table).put(key, request.path("Item"));
                }
            }
            case "GetItem" -> {
                if (!tables.containsKey(table)) {
                    error = "ResourceNotFoundException";
                } else if (items.get(table).containsKey(key(table, request.path("Key")))) {
                    reply.set("Item", items.get(table).get(key(table, request.path("Key"))));
                }
            }
            case "UpdateItem" -> {
                if (!tables.containsKey(table)) {
                    error = "ResourceNotFoundException";
                    break;
                }
                JsonNode key = key(table, request.path("Key"));
                JsonNode stored = items.get(table).get(key);
                // ComparisonOperator entries in Expected are ignored here, unlike DynamoDB.
                if (!expected(stored, request.path("Expected"))) {
                    error = "ConditionalCheckFailedException";
                    break;
                }
                ObjectNode item = stored == null ? ((ObjectNode) request.path("Key").deepCopy()) : stored.deepCopy();
                // An ADD action stores its Value as PUT does, whereas DynamoDB adds it to a number
                // or set. An UpdateExpression is ignored.
                request.path("AttributeUpdates").fields().forEachRemaining(update -> {
                    if ("DELETE".equals(update.getValue().path("Action").asText())) {
                        item.remove(update.getKey());
                    } else {
                        item.set(update.getKey(), update.getValue().path("Value"));
                    }
                });
                items.get(table).put(key, item);
                // Any ReturnValues starting with ALL returns the new item, so ALL_OLD gets the
                // updated attributes here, unlike DynamoDB. UPDATED_OLD and UPDATED_NEW return
                // nothing.
                if (request.path("ReturnValues").asText().startsWith("ALL")) {
                    reply.set("Attributes", item);
                }
            }
            case "DeleteItem" -> {
                if (!tables.containsKey(table)) {
                    error = "ResourceNotFoundException";
                } else if (!expected(items.get(table).get(key(table, request.path("Key"))), request.path("Expected"))) {
                    error = "ConditionalCheckFailedException";
                } else {
                    items.get(table).remove(key(table, request.path("Key")));
                }
            }
            case "Query" -> {
                if (!tables.containsKey(table)) {
                    error = "ResourceNotFoundException";
                    break;
                }
                error = query(table, request, reply);
            }
            case "BatchWriteItem" -> {
                error = missingTable(request.path("RequestItems"));
                if (error == null) {
                    request.path("RequestItems").fields().forEachRemaining(writes -> writes.getValue().forEach(write -> {
                        if (write.has("PutRequest")) {
                            items.get(writes.getKey()).put(key(writes.getKey(), write.path("PutRequest").path("Item")),
                                    write.path("PutRequest").path("Item"));
                        } else {
                            items.get(writes.getKey()).remove(key(writes.getKey(), write.path("DeleteRequest").path("Key")));
                        }
                    }));
                    // UnprocessedItems is always empty and no per-batch request limit is enforced.
                    // DynamoDB may leave items unprocessed and rejects oversized batches.
                    reply.putObject("UnprocessedItems");
                }
            }
            case "BatchGetItem" -> {
                error = missingTable(request.path("RequestItems"));
                if (error == null) {
                    ObjectNode responses = reply.putObject("Responses");
                    request.path("RequestItems").fields().forEachRemaining(gets -> {
                        ArrayNode found = responses.putArray(gets.getKey());
                        gets.getValue().path("Keys").forEach(key -> {
                            JsonNode item = items.get(gets.getKey()).get(key(gets.getKey(), key));
                            if (item != null) {
                                found.add(item);
                            }
                        });
                    });
                    reply.putObject("UnprocessedKeys");
                }
            }
            case "TransactWriteItems" -> {
                // all writes are checked before any is made
                for (JsonNode write : request.path("TransactItems")) {
                    String name = write.path("Put").path("TableName").asText(write.path("Delete").path("TableName").asText(null));
                    // A ConditionExpression gives ValidationException, and so does an Update or
                    // ConditionCheck entry, which has no Put or Delete table name. DynamoDB
                    // evaluates and supports them.
                    if (name == null || write.findValue("ConditionExpression") != null) {
                        error = "ValidationException";
                    } else if (error == null && !tables.containsKey(name)) {
                        error = "ResourceNotFoundException";
                    }
                }
                if (error != null) {
                    break;
                }
                for (JsonNode write : request.path("TransactItems")) {
                    if (write.has("Put")) {
                        String name = write.path("Put").path("TableName").asText();
                        items.get(name).put(key(name, write.path("Put").path("Item")), write.path("Put").path("Item"));
                    } else {
                        String name = write.path("Delete").path("TableName").asText();
                        items.get(name).remove(key(name, write.path("Delete").path("Key")));
                    }
                }
            }
            default -> error = "UnknownOperationException";
        }
        if (error != null) {
            reply.put("__type", "com.amazonaws.dynamodb.v20120810#" + error).put("message", error + ": " + table);
        }
        byte[] bytes = JSON.writeValueAsBytes(reply);
        exchange.getResponseHeaders().set("Content-Type", "application/x-amz-json-1.0");
        exchange.sendResponseHeaders(error == null ? 200 : 400, bytes.length);
        try (OutputStream out = exchange.getResponseBody()) {
            out.write(bytes);
        }
    }

    /** ResourceNotFoundException when a table that the request items of a batch name is missing, else null. */
    private String missingTable(JsonNode requestItems) {
        for (Iterator<String> names = requestItems.fieldNames(); names.hasNext(); ) {
            if (!tables.containsKey(names.next())) {
                return "ResourceNotFoundException";
            }
        }
        return null;
    }

    /** Whether a stored item (null: none) meets legacy Expected conditions: {"Exists": false} or {"Value": ...}. */
    private static boolean expected(JsonNode stored, JsonNode conditions) {
        for (Iterator<Map.Entry<String, JsonNode>> it = conditions.fields(); it.hasNext(); ) {
            Map.Entry<String, JsonNode> condition = it.next();
            JsonNode value = stored == null ? null : stored.get(condition.getKey());
            boolean met = condition.getValue().has("Value") ? condition.getValue().get("Value").equals(value)
                    : condition.getValue().path("Exists").asBoolean(true) == (value != null);
            if (!met) {
                return false;
            }
        }
        return true;
    }

    /** Items of the table (or its index: only those having the index keys) meeting the key condition, sorted, paged. */
    private String query(String table, JsonNode request, ObjectNode reply) {
        JsonNode keySchema = tables.get(table).path("KeySchema");
        for (String indexes : new String[] {"LocalSecondaryIndexes", "GlobalSecondaryIndexes"}) {
            for (JsonNode index : tables.get(table).path(indexes)) {
                if (index.path("IndexName").asText().equals(request.path("IndexName").asText())) {
                    keySchema = index.path("KeySchema");
                }
            }
        }
        if (request.has("IndexName") && keySchema == tables.get(table).path("KeySchema")) {
            return "ValidationException";
        }
        List<JsonNode> found = new ArrayList<>();
        for (JsonNode item : items.get(table).values()) {
            boolean matches = true;
            for (JsonNode element : keySchema) {
                matches &= item.has(element.path("AttributeName").asText());
            }
            // Only = and BETWEEN are understood. The begins_with, <, <=, > and >= key conditions
            // that DynamoDB allows give ValidationException.
            for (String part : request.path("KeyConditionExpression").asText().split("(?i)\\s+AND\\s+(?=#?\\w+\\s*(=|BETWEEN))")) {
                Matcher condition = KEY_CONDITION.matcher(part);
                if (!condition.matches()) {
                    return "ValidationException";
                }
                JsonNode value = item.path(request.path("ExpressionAttributeNames").path(condition.group(1)).asText(condition.group(1)));
                JsonNode values = request.path("ExpressionAttributeValues");
                matches &= condition.group(2) != null ? values.path(condition.group(2)).equals(value)
                        : compare(values.path(condition.group(3)), value) <= 0 && compare(value, values.path(condition.group(4))) <= 0;
            }
            if (matches) {
                found.add(item);
            }
        }
        String range = keySchema.size() > 1 ? keySchema.get(1).path("AttributeName").asText() : null;
        if (range != null) {
            // Results are always ascending, because ScanIndexForward and FilterExpression are
            // ignored, though DynamoDB honors both.
            found.sort((a, b) -> compare(a.path(range), b.path(range)));
        }
        int start = 0;
        for (int i = 0; i < found.size() && request.has("ExclusiveStartKey"); i++) {
            if (key(table, found.get(i)).equals(key(table, request.path("ExclusiveStartKey")))) {
                start = i + 1;
            }
        }
        int end = Math.min(found.size(), start + request.path("Limit").asInt(Integer.MAX_VALUE - start));
        reply.putArray("Items").addAll(found.subList(start, end));
        reply.put("Count", end - start).put("ScannedCount", end - start);
        if (end < found.size()) {
            ObjectNode lastKey = (ObjectNode) key(table, found.get(end - 1));
            keySchema.forEach(element -> lastKey.set(element.path("AttributeName").asText(),
                    found.get(end - 1).path(element.path("AttributeName").asText())));
            reply.set("LastEvaluatedKey", lastKey);
        }
        return null;
    }

    /** Orders two attribute values: numbers by value, strings by text. */
    private static int compare(JsonNode a, JsonNode b) {
        return a.has("N") && b.has("N") ? new BigDecimal(a.path("N").asText()).compareTo(new BigDecimal(b.path("N").asText()))
                : a.path("S").asText().compareTo(b.path("S").asText());
    }

    /** The values of the table's key attributes in an item (or a key). */
    private JsonNode key(String table, JsonNode item) {
        ObjectNode key = JSON.createObjectNode();
        tables.get(table).path("KeySchema").forEach(element -> {
            String name = element.path("AttributeName").asText();
            key.set(name, item.path(name));
        });
        return key;
    }
}
