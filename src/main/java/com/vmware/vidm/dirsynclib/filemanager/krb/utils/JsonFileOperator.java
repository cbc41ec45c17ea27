/*
 * Saves and loads, with Jackson, a JSON file holding a map from string keys to maps of
 * DomainController lists. Each call creates its own ObjectMapper.
 */
package com.vmware.vidm.dirsynclib.filemanager.krb.utils;

import com.fasterxml.jackson.core.type.TypeReference;
import com.fasterxml.jackson.databind.ObjectMapper;
import com.vmware.vidm.dirsynclib.model.DomainController;

import java.io.File;
import java.io.IOException;
import java.util.List;
import java.util.Map;

public class JsonFileOperator {
private JsonFileOperator() {}

public static void writeJson (File jsonFile, Map<String, Map<String, List<DomainController>>> domainKrbCache) throws IOException {
    ObjectMapper objectMapper = new ObjectMapper();
    objectMapper.writeValue(jsonFile, domainKrbCache);
}

/**
 * The anonymous TypeReference keeps the generic types, so the inner lists come back as
 * DomainController objects rather than plain maps.
 */
public static Map<String, Map<String, List<DomainController>>> readJson(File jsonFile) throws IOException {
    ObjectMapper objectMapper = new ObjectMapper();
    return objectMapper.readValue(jsonFile, new TypeReference<Map<String,Map<String, List<DomainController>>>>(){});
}
}
