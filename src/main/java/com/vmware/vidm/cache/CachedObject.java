package com.vmware.vidm.cache;

import com.fasterxml.jackson.annotation.JsonIgnoreProperties;
import com.fasterxml.jackson.annotation.JsonTypeInfo;
import com.fasterxml.jackson.annotation.OptBoolean;

/**
 * Base of every object kept in a {@link CacheProvider}. The JSON form written by {@link JsonObjectSerializer}
 * carries the concrete class name (property "@class"), so a cached value reads back as the class it was stored
 * as. Read as a concrete class (such as a provider's OIDC configuration fetched over HTTP), JSON without "@class"
 * is that class.
 */
@JsonTypeInfo(use = JsonTypeInfo.Id.CLASS, include = JsonTypeInfo.As.PROPERTY, property = "@class",
        requireTypeIdForSubtypes = OptBoolean.FALSE)
@JsonIgnoreProperties(ignoreUnknown = true)
public abstract class CachedObject {
}
