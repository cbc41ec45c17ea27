/*
 * JPA converter, applied automatically to every GroupType attribute, that stores the type's code
 * and reads it back.
 */
package com.vmware.vidm.usergroup.model.business;

import jakarta.persistence.AttributeConverter;
import jakarta.persistence.Converter;

import java.util.stream.Stream;

@Converter(autoApply = true)
public class GroupTypeConverter implements AttributeConverter<GroupType, String> {

    @Override
    public String convertToDatabaseColumn(GroupType groupType) {
        if (groupType == null) {
            return null;
        }
        return groupType.getValue();
    }

    @Override
    public GroupType convertToEntityAttribute(String typeValue) {
        if (typeValue == null) {
            return null;
        }

        // Scans the constants for a matching code. A null input gives null, and an unknown code
        // such as X also yields null rather than an error.
        return Stream.of(GroupType.values())
                .filter(type -> type.getValue().equals(typeValue))
                .findFirst()
                .orElse(null);
    }
}
