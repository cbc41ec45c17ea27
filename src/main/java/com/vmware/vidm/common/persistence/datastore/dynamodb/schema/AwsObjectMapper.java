/*
 * ObjectMapper preset that reads request scripts in JSON or YAML with the same settings for both.
 * The chosen format only decides the underlying factory. Every instance skips null fields on
 * output, ignores unknown properties, matches property names regardless of case and registers
 * AwsModule.
 */
package com.vmware.vidm.common.persistence.datastore.dynamodb.schema;

import com.fasterxml.jackson.annotation.JsonInclude;
import com.fasterxml.jackson.core.JsonFactory;
import com.fasterxml.jackson.databind.DeserializationFeature;
import com.fasterxml.jackson.databind.MapperFeature;
import com.fasterxml.jackson.databind.ObjectMapper;
import com.fasterxml.jackson.dataformat.yaml.YAMLFactory;

public class AwsObjectMapper extends ObjectMapper {

    public enum Format {
        JSON,
        YAML
    }

    private static final long serialVersionUID = 9009690939005920015L;

    public AwsObjectMapper() {
        this(AwsObjectMapper.Format.JSON);
    }

    public AwsObjectMapper(Format format) {
        super(AwsObjectMapper.getJsonFactory(format));
        setSerializationInclusion(JsonInclude.Include.NON_NULL);
        configure(DeserializationFeature.FAIL_ON_UNKNOWN_PROPERTIES, false);
        // Lets keys such as TableName or KeySchema bind to SDK setters such as setTableName.
        configure(MapperFeature.ACCEPT_CASE_INSENSITIVE_PROPERTIES, true);
        registerModule(new AwsModule());
    }

    // A null factory lets ObjectMapper fall back to its default JSON factory
    private static JsonFactory getJsonFactory(Format format) {
        switch(format) {
            case YAML :
                return new YAMLFactory();
            case JSON : return null;
            default: throw new IllegalArgumentException("Unknown format : " + format);
        }
    }

}
