/*
 * Jackson module that lets a mapper read DynamoDB SDK request objects from JSON or YAML scripts by
 * attaching annotation mix-ins to SDK classes instead of changing those classes. When the module
 * is registered on a mapper, Jackson calls setupModule, which binds each mix-in to its target
 * class. From then on any AmazonWebServiceRequest is written and read with its class name as a
 * type id. Four model classes also get their enum-typed setters for key type, stream view type,
 * projection type and attribute type.
 */
package com.vmware.vidm.common.persistence.datastore.dynamodb.schema;

import com.amazonaws.AmazonWebServiceRequest;
import com.amazonaws.services.dynamodbv2.model.AttributeDefinition;
import com.amazonaws.services.dynamodbv2.model.KeySchemaElement;
import com.amazonaws.services.dynamodbv2.model.KeyType;
import com.amazonaws.services.dynamodbv2.model.Projection;
import com.amazonaws.services.dynamodbv2.model.ProjectionType;
import com.amazonaws.services.dynamodbv2.model.ScalarAttributeType;
import com.amazonaws.services.dynamodbv2.model.StreamSpecification;
import com.amazonaws.services.dynamodbv2.model.StreamViewType;
import com.fasterxml.jackson.annotation.JsonProperty;
import com.fasterxml.jackson.annotation.JsonTypeInfo;
import com.fasterxml.jackson.databind.annotation.JsonDeserialize;
import com.fasterxml.jackson.databind.module.SimpleModule;

public class AwsModule extends SimpleModule {

    private static final long serialVersionUID = -5091681802106081969L;

    public AwsModule() {
        super("aws-module");
    }

    @Override
    public void setupModule(SetupContext context) {
        context.setMixInAnnotations(AmazonWebServiceRequest.class, AmazonWebServiceRequestMixIn.class);
        context.setMixInAnnotations(KeySchemaElement.class, KeySchemaElementMixIn.class);
        context.setMixInAnnotations(StreamSpecification.class, StreamSpecificationMixIn.class);
        context.setMixInAnnotations(Projection.class, ProjectionMixIn.class);
        context.setMixInAnnotations(AttributeDefinition.class, AttributeDefinitionMixIn.class);
    }

    @JsonTypeInfo(use = JsonTypeInfo.Id.CLASS)
    private interface AmazonWebServiceRequestMixIn {}

    private static abstract class KeySchemaElementMixIn {
        /**
         * Of the setter overloads, this marks the enum one as the property setter, so a text value
         * such as HASH is read as KeyType.HASH by the constant's name; the three mix-ins below do
         * the same for their enums.
         */
        @JsonProperty
        @JsonDeserialize(as = KeyType.class)
        public abstract void setKeyType(KeyType keyType);
    }

    private static abstract class StreamSpecificationMixIn {
        @JsonProperty
        @JsonDeserialize(as = StreamViewType.class)
        public abstract void setStreamViewType(StreamViewType streamViewType);
    }

    private static abstract class ProjectionMixIn {
        @JsonProperty
        @JsonDeserialize(as = ProjectionType.class)
        public abstract void setProjectionType(ProjectionType projectionType);
    }

    private static abstract class AttributeDefinitionMixIn {
        @JsonProperty
        @JsonDeserialize(as = ScalarAttributeType.class)
        public abstract void setAttributeType(ScalarAttributeType attributeType);
    }
}
