/*
 * Installs a custom mapper factory on the SCIM library's JsonUtils once Spring has created this
 * component, so SCIM JSON it parses matches enums, property names and values regardless of case.
 */
package com.vmware.vidm.usergroup;

import com.fasterxml.jackson.databind.DeserializationFeature;
import com.fasterxml.jackson.databind.MapperFeature;
import com.unboundid.scim2.common.utils.JsonUtils;
import com.unboundid.scim2.common.utils.MapperFactory;

import jakarta.annotation.PostConstruct;

import java.util.Collections;
import java.util.EnumMap;
import java.util.Map;

import org.springframework.stereotype.Component;

/**
 * Configures the SCIM JSON mapper to match enums, properties and values
 * case-insensitively and to ignore unknown properties.
 */
@Component
public class ScimJsonDeserializationConfigurer {

    /**
     * Runs once after Spring builds the bean; JsonUtils.setCustomMapperFactory is a static call,
     * so the settings apply process-wide rather than to this bean alone.
     */
    @PostConstruct
    public void configureObjectMapper() {
        // Each true entry turns a case-insensitive feature on, e.g. an enum constant ACTIVE would
        // also accept "active".
        final Map<MapperFeature, Boolean> ignoreCaseSensitiveMapping = new EnumMap<>(MapperFeature.class);
        ignoreCaseSensitiveMapping.put(MapperFeature.ACCEPT_CASE_INSENSITIVE_ENUMS, true);
        ignoreCaseSensitiveMapping.put(MapperFeature.ACCEPT_CASE_INSENSITIVE_PROPERTIES, true);
        ignoreCaseSensitiveMapping.put(MapperFeature.ACCEPT_CASE_INSENSITIVE_VALUES, true);
        // Unknown properties are ignored instead of failing deserialization.
        JsonUtils.setCustomMapperFactory(new MapperFactory().setDeserializationCustomFeatures(
                Collections.singletonMap(DeserializationFeature.FAIL_ON_UNKNOWN_PROPERTIES, false))
                .setMapperCustomFeatures(ignoreCaseSensitiveMapping));
    }
}
