/*
 * Brings a DynamoDB endpoint to the schema described by a folder of JSON or YAML script files,
 * creating missing tables and seeding items. configure runs three passes in a fixed order, create
 * then update then seed, so tables exist before items are written to them. Each pass lists its
 * files with files, picks a mapper per file with getMapper, turns the file into request objects
 * with asRequests, and hands them to the matching private handler, which calls the shared client.
 * A file name starting with update or seed sends the file to that pass; all other scripts go to
 * create.
 */
package com.vmware.vidm.common.persistence.datastore.dynamodb.schema;

import com.amazonaws.AmazonWebServiceRequest;
import com.amazonaws.auth.DefaultAWSCredentialsProviderChain;
import com.amazonaws.services.dynamodbv2.AmazonDynamoDBClient;
import com.amazonaws.services.dynamodbv2.model.ConditionalCheckFailedException;
import com.amazonaws.services.dynamodbv2.model.CreateTableRequest;
import com.amazonaws.services.dynamodbv2.model.CreateTableResult;
import com.amazonaws.services.dynamodbv2.model.DescribeTableResult;
import com.amazonaws.services.dynamodbv2.model.GlobalSecondaryIndex;
import com.amazonaws.services.dynamodbv2.model.ProvisionedThroughput;
import com.amazonaws.services.dynamodbv2.model.PutItemRequest;
import com.amazonaws.services.dynamodbv2.model.PutItemResult;
import com.amazonaws.services.dynamodbv2.model.ResourceNotFoundException;
import com.amazonaws.services.dynamodbv2.util.TableUtils;
import com.fasterxml.jackson.databind.JsonNode;
import com.fasterxml.jackson.databind.node.ObjectNode;
import com.fasterxml.jackson.databind.node.TextNode;
import com.google.common.annotations.VisibleForTesting;

import java.io.ByteArrayInputStream;
import java.io.IOException;
import java.net.URI;
import java.net.URISyntaxException;
import java.nio.file.FileSystem;
import java.nio.file.FileSystems;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.stream.Collectors;
import java.util.stream.Stream;

import org.apache.commons.io.IOUtils;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class SchemaConfigurator {

    private static final Logger logger = LoggerFactory.getLogger(SchemaConfigurator.class);

    /**
     * Filled in by asRequests for the table and for each global secondary index that a template
     * leaves without throughput: 1000 read and 1000 write capacity units.
     */
    private static final ProvisionedThroughput DEFAULT_PROVISIONED_THROUGHPUT = new ProvisionedThroughput(1000l, 1000l);
    private AmazonDynamoDBClient client;
    private AwsObjectMapper jsonMapper;
    private AwsObjectMapper yamlMapper;
    private boolean verbose;

    private URI schemaLocation;

    public SchemaConfigurator(String endpoint) {
        // withEndpoint returns the base client type, hence the cast; credentials come from the
        // SDK's default provider chain.
        this(
            (AmazonDynamoDBClient)new AmazonDynamoDBClient(new DefaultAWSCredentialsProviderChain())
                .withEndpoint(endpoint)
        );
    }

    public SchemaConfigurator(AmazonDynamoDBClient client) {
        this(client, new AwsObjectMapper(AwsObjectMapper.Format.JSON), new AwsObjectMapper(AwsObjectMapper.Format.YAML));
    }

    public SchemaConfigurator(AmazonDynamoDBClient client, URI schemaLocation) throws URISyntaxException {
        this(client);
        schema(schemaLocation);
        logger.info("Schema location : " + schemaLocation);
    }

    private SchemaConfigurator(AmazonDynamoDBClient client, AwsObjectMapper jsonMapper, AwsObjectMapper yamlMapper) {
        this.client = client;
        this.jsonMapper = jsonMapper;
        this.yamlMapper = yamlMapper;
    }

    public SchemaConfigurator verbose(boolean verbose) {
        this.verbose = verbose;
        return this;
    }

    public SchemaConfigurator schema(URI schemaLocation) {
        this.schemaLocation = schemaLocation;
        return this;
    }

    public void configure() throws IOException {
        // A jar: location can only be turned into a Path while a zip file system for it is open,
        // so it stays open across all three passes and closes afterwards; for other locations the
        // resource is null and try-with-resources skips closing it.
        try(FileSystem fileSystem = ensureJarFileSystem(schemaLocation)) {
            create().update().seed();
        }
    }

    public SchemaConfigurator create() throws IOException {
        // The empty prefix matches every script and the exclusions drop update and seed files, so
        // from 01-tables.json, seed-users.yaml and update-ttl.json only 01-tables.json runs in
        // this pass.
        files(schemaLocation, "", "update", "seed").forEach(
            file -> create(getMapper(file), asRequests(file, getMapper(file)))
        );
        return this;
    }

    public SchemaConfigurator update() throws IOException {
        files(schemaLocation,"update").forEach(
            file -> update(getMapper(file), asRequests(file, getMapper(file)))
        );
        return this;
    }

    public SchemaConfigurator seed() throws IOException {
        files(schemaLocation, "seed").forEach(
            file -> seed(getMapper(file), asRequests(file, getMapper(file)))
        );
        return this;
    }

    @VisibleForTesting
    AmazonWebServiceRequest[] asRequests(Path file, AwsObjectMapper mapper) {
        logger.info("Executing script file : {}", file);
        try {
            JsonNode tree = mapper.readTree(asString(file));
            JsonNode resources = tree.get("Resources");
            if(resources != null) {
                logger.info("Detected cloudformation template, extracting AWS::DynamoDB::Table reources : {}", file);
                List<AmazonWebServiceRequest> createTableRequests = new ArrayList<>();
                Iterator<JsonNode> elements = resources.elements();
                while(elements.hasNext()) {
                    JsonNode resource = elements.next();
                    JsonNode resourceType = resource.get("Type");
                    if(resourceType != null && resourceType.asText().equals("AWS::DynamoDB::Table")) {
                        ObjectNode properties = (ObjectNode) resource.get("Properties");
                        // Type id required by the polymorphic request mix-in
                        properties.set("@class", new TextNode(CreateTableRequest.class.getName()));
                        // Keys with no matching setter are dropped by the mapper settings rather
                        // than failing the read.
                        CreateTableRequest createTableRequest = mapper.treeToValue(properties, CreateTableRequest.class);
                        List<GlobalSecondaryIndex> globalSecondaryIndexes = createTableRequest.getGlobalSecondaryIndexes();
                        if(globalSecondaryIndexes != null) {
                            createTableRequest.getGlobalSecondaryIndexes()
                                .stream().filter(gsi -> gsi.getProvisionedThroughput() == null)
                                .forEach(gsi -> {
                                    gsi.setProvisionedThroughput(SchemaConfigurator.DEFAULT_PROVISIONED_THROUGHPUT);
                                });
                        }
                        if(createTableRequest.getProvisionedThroughput() == null) {
                            createTableRequest.setProvisionedThroughput(SchemaConfigurator.DEFAULT_PROVISIONED_THROUGHPUT);
                        }
                        createTableRequests.add(createTableRequest);
                    }
                }
                return createTableRequests.toArray(new AmazonWebServiceRequest[createTableRequests.size()]);
            }
            // A seed file, for instance, is an array of objects, each naming PutItemRequest by its
            // full class name in @class.
            return mapper.treeToValue(tree, AmazonWebServiceRequest[].class);
        } catch (IOException e) {
            throw new SchemaException("Failed to deserialize : " + file, e);
        }
    }

    /**
     * Lists one directory level, not recursively: the location itself or, when it is a file, its
     * parent folder. Names are lowercased before matching, so prefix and exclusions must be
     * lowercase to match, and only .json and .yaml files qualify. Sorting by exact file name sets
     * execution order, e.g. 01-a.json runs before 02-b.json.
     */
    private Stream<Path> files(final URI location, String prefix, String... exclusions) throws IOException {
        Path directory = Paths.get(location);
        if(!Files.isDirectory(directory)) {
            directory = directory.getParent();
        }
        // Files.list holds an open directory handle, so entries are collected into a list before
        // the try block closes it, and a fresh stream over that list is returned.
        try(Stream<Path> entries = Files.list(directory)) {
        return entries
            .filter(file -> {
                String name = file.getFileName().toString().toLowerCase();
                return name.startsWith(prefix)
                    && (name.endsWith(".json") || name.endsWith(".yaml"))
                    && !Arrays.asList(exclusions).stream().filter(exclusion -> name.startsWith(exclusion)).findAny().isPresent()
                    ;
            })
            .sorted((left, right) -> left.getFileName().toString().compareTo(right.getFileName().toString()))
            .collect(Collectors.toList()).stream();
        }
    }

    /**
     * When describeTable succeeds the table is left as is, with no comparison against the request.
     * Only a ResourceNotFoundException leads to createTable, after which the call blocks until the
     * table is active; any failure there halts the run with SchemaException. Requests of other
     * types are skipped without notice.
     */
    private void create(final AwsObjectMapper mapper, final AmazonWebServiceRequest[] requests) {
        for(AmazonWebServiceRequest request : requests)
            if(request instanceof CreateTableRequest) {
                CreateTableRequest createTableRequest = (CreateTableRequest)request;
                try {
                    DescribeTableResult description = client.describeTable(createTableRequest.getTableName());
                    logger.info("Table '" + createTableRequest.getTableName() + "' already exists : " + forLogging(mapper, description));
                } catch(ResourceNotFoundException e) {
                    logger.info("Table '" + createTableRequest.getTableName() + "' does not exists, sending create table request : " + forLogging(mapper, request));
                    try {
                        CreateTableResult result = client.createTable((CreateTableRequest)request);
                        logger.info("Table created. result : " + forLogging(mapper, result));
                        TableUtils.waitUntilActive(client, createTableRequest.getTableName());
                    } catch(Exception e1) {
                        throw new SchemaException("Table '" + createTableRequest.getTableName() + "' creation failed, halting : " + createTableRequest.getTableName(), e1);
                    }

                }
            }
    }

    private void update(final AwsObjectMapper mapper, final AmazonWebServiceRequest[] requests) {
        logger.error("Update schema is not implemented, Skipping - " + requests);
    }

    /**
     * Every request must be a PutItemRequest, otherwise the pass stops with
     * UnsupportedOperationException. A ConditionalCheckFailedException is only logged, so a
     * conditional put that finds its item already present does not stop the remaining items.
     */
    private void seed(final AwsObjectMapper mapper, final AmazonWebServiceRequest[] requests) {
        for(AmazonWebServiceRequest request : requests)
            if(request instanceof PutItemRequest) {
                PutItemRequest putItemRequest = (PutItemRequest)request;
                logger.info("Executing put item request : " + forLogging(mapper, putItemRequest));
                try {
                    PutItemResult result = client.putItem(putItemRequest);
                    logger.info("Executed put item - result : " + forLogging(mapper, result));
                } catch(ConditionalCheckFailedException e) {
                    logger.info("Executed put item - failed : " + e);
                }
            } else {
                throw new UnsupportedOperationException("Unsupported request : " + request);
            }
    }

    protected String asString(Path path) {
        try {
            return IOUtils.toString(new ByteArrayInputStream(Files.readAllBytes(path)));
        } catch (IOException e) {
            throw new SchemaException("Failed to read  : "+ path, e);
        }
    }

    /**
     * The value is fully serialized only when verbose is set or debug logging is on; otherwise the
     * result is just the simple class name in angle brackets, e.g. <CreateTableResult>.
     * Serialization errors are folded into the returned text, so they do not break logging.
     */
    protected String forLogging(AwsObjectMapper mapper, Object value) {
        try {
            return (verbose || logger.isDebugEnabled()) ? mapper.writeValueAsString(value) : "<"+ value.getClass().getSimpleName() + ">";
        } catch(Exception e) {
            return "Failed to deserialize for logging [Object:" + value + " ][Exception:" + e + "]";
        }
    }

    private FileSystem ensureJarFileSystem(URI location) {
        // Only a jar: URI gets a new file system; newFileSystem fails if one is already open for
        // the same jar, and that failure is reported as a SchemaException.
        if(location.toString().toLowerCase().startsWith("jar:")) {
            try {
                return FileSystems.newFileSystem(location, new HashMap<>());
            } catch(Exception e) {
                throw new SchemaException("Failed to open file system : " + location, e);
            }
        }
        return null;
    }

    /**
     * Unchecked, so it can leave the stream lambdas in create, update and seed, which cannot throw
     * checked exceptions.
     */
    public static class SchemaException extends RuntimeException {
        private static final long serialVersionUID = 966606639648876556L;

        public SchemaException(String message, Throwable cause) {
            super(message, cause);
        }
    }

    @VisibleForTesting
    AwsObjectMapper getMapper(Path file) {
        String path = file.toUri().toString();
        // Chosen by the case-insensitive extension of the URI; any other extension throws.
        if(path.toLowerCase().endsWith(".yaml")) return yamlMapper;
        if(path.toLowerCase().endsWith(".json")) return jsonMapper;
        throw new SchemaException("Can not understand file format : " + file, null);
    }

}
