package com.vmware.vidm.cache;

import com.fasterxml.jackson.annotation.JsonIgnoreProperties;
import com.fasterxml.jackson.annotation.JsonTypeInfo;

/**
 * Base of every object kept in a {@link CacheProvider}. The JSON form written by {@link JsonObjectSerializer}
 * carries the concrete class name (property "@class"), so a cached value reads back as the class it was stored
 * as.
 */
@JsonTypeInfo(use = JsonTypeInfo.Id.CLASS, include = JsonTypeInfo.As.PROPERTY, property = "@class")
@JsonIgnoreProperties(ignoreUnknown = true)
public abstract class CachedObject {
}
