/*
 * Stores a set of UUIDs in a database column through JsonConverter and adds null handling on top.
 * A null set is written as NULL, and a NULL column reads back as an empty set. As a @Converter
 * without autoApply, it applies only where an attribute names it.
 */
package com.vmware.vidm.usergroup.datastore.converters;

import com.fasterxml.jackson.core.type.TypeReference;

import jakarta.persistence.Converter;

import java.util.Collections;
import java.util.Optional;
import java.util.Set;
import java.util.UUID;

@Converter
public class StringSetConverter extends JsonConverter<Set<UUID>>
{

    public StringSetConverter()
    {
        super(new TypeReference<Set<UUID>>() {});
    }

    @Override
    public String convertToDatabaseColumn(Set<UUID> attribute)
    {
        // Only a non-null set reaches the base serializer; if the base returns null, the result is
        // null as well.
        return Optional.ofNullable(attribute)
                       .map(set -> super.convertToDatabaseColumn(set))
                       .orElse(null);
    }

    @Override
    public Set<UUID> convertToEntityAttribute(String dbData)
    {
        // NULL data, or a null result from the base, becomes an immutable empty set, so readers
        // never get null. A stored null set therefore reads back as empty rather than null.
        return Optional.ofNullable(dbData)
                       .map(data -> super.convertToEntityAttribute(data))
                       .orElse(Collections.emptySet());
    }
}
