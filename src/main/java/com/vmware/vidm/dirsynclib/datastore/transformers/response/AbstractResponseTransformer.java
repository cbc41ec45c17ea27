/*
 * Converts a query Record into a typed LdapObject with the same three-step template as the
 * OpenLDAP variant, adding debug logging. createBaseObject picks the concrete type, and each
 * record attribute is copied in as a string set; non-string attributes are also kept as a binary
 * value. populateCustomFields then lifts typed fields out of those copied attributes, and
 * clearExtraneousAttributes is the final hook. The Ldap response transformers in this package
 * extend it and supply only the first two steps. createRecordString renders a whole record for the
 * debug log.
 */
package com.vmware.vidm.dirsynclib.datastore.transformers.response;

import com.vmware.vidm.dirsynclib.datastore.configuration.DirectoryConfiguration;
import com.vmware.vidm.dirsynclib.datastore.configuration.LdapConfigurable;
import com.vmware.vidm.dirsynclib.datastore.model.ldap.LdapObject;
import com.vmware.vidm.dirsynclib.datastore.querymanager.Record;
import com.vmware.vidm.dirsynclib.datastore.querymanager.RecordMetadata;

import java.util.Collection;
import java.util.Map;
import java.util.Set;
import java.util.function.Function;
import java.util.stream.Collectors;

import org.apache.commons.collections4.CollectionUtils;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public abstract class AbstractResponseTransformer<T extends LdapObject> implements ResponseTransformer<T> {

    private static final Logger logger = LoggerFactory.getLogger(AbstractResponseTransformer.class);

    /**
     * {@inheritDoc}
     */
    @Override
    public T transformTo(Record record, DirectoryConfiguration ldapDirectoryConfiguration) {
        T ldapObject = createBasicLdapObjectFromRecord(record, ldapDirectoryConfiguration);
        // Subclasses read attributes copied in the step above, so this call cannot come first.
        populateCustomFields(ldapObject, ldapDirectoryConfiguration, record.getRecordMetaData());
        clearExtraneousAttributes(ldapObject, ldapDirectoryConfiguration);
        return ldapObject;
    }

    protected T createBasicLdapObjectFromRecord(Record record, DirectoryConfiguration ldapDirectoryConfiguration) {
        // Throws ClassCastException if the configuration does not implement LdapConfigurable.
        LdapConfigurable ldapConfig = (LdapConfigurable) ldapDirectoryConfiguration;
        T baseObject = createBaseObject(record, ldapConfig);
        // "NA" stays when the record has no distinguishedName attribute; otherwise the whole value
        // collection is converted to text, not one element.
        String distinguishedName = "NA";
        if(record.getRecord().get("distinguishedName") != null) {
            distinguishedName =  String.valueOf(record.getRecord().get("distinguishedName"));
        } else {
            logger.debug("No distinguished name present for this record");
        }

        // The guard skips building the full record string when debug logging is off, because
        // createRecordString walks every attribute.
        if (logger.isDebugEnabled()) {
            logger.debug("Processing record {}", distinguishedName);
            logger.debug("Printing record: {}", createRecordString(record));
        }
        for (final Map.Entry<String, Collection<Object>> attrToAttrValues : record.getRecord().entrySet()) {

            // Attributes without a dedicated mapper for this DN fall back to the configuration's
            // default mapper.
            Function<Object, String> attrTransformer = ldapConfig.attributesToStringMapper(distinguishedName)
                    .getOrDefault(attrToAttrValues.getKey(), ldapConfig.defaultAttributeToStringMapper());

            String attrName = attrToAttrValues.getKey();
            logger.debug("Processing attribute name {}", attrName);

            // Non-string values (e.g. byte[]) are also kept as a binary attribute
            if (CollectionUtils.isNotEmpty(attrToAttrValues.getValue())
                    && !(attrToAttrValues.getValue().iterator().next() instanceof String)) {

                // Only the first value is kept as binary, and its type alone decides whether the
                // attribute counts as binary.
                Object value = attrToAttrValues.getValue().iterator().next();
                logger.debug("Setting binary attribute for {} with value {}", attrName, value);
                baseObject.setBinaryAttribute(attrName, value);
            }
            // Collecting into a set removes duplicates after mapping and keeps no order; for
            // example, "a" and "a" become {"a"}.
            Set<String> attrValues = attrToAttrValues.getValue().stream().map(attrTransformer::apply)
                    .collect(Collectors.toSet());
            logger.debug("Setting binary attribute for {} with values {}", attrName, attrValues);
            // Stored for every attribute, so binary attributes are present both as strings and as
            // a raw value.
            baseObject.setAttribute(attrName, attrValues);
        }

        return baseObject;
    }

    /**
     * Distinguished name taken from the record metadata, for results without an explicit dn attribute.
     */
    protected String getImplicitDistinguishedName(Record record) {
        // Reads the name straight from the metadata and does not look at the record's attributes
        // at all.
        return record.getRecordMetaData().getObjectUniqueNameByNamespace();
    }

    protected abstract T createBaseObject(Record rec, LdapConfigurable ldapConfigurable);

    protected abstract void populateCustomFields(T ldapObject, DirectoryConfiguration ldapDirectoryConfiguration, RecordMetadata recordMetaData);

    /**
     * Does nothing by default; overrides run after custom fields are set.
     */
    protected void clearExtraneousAttributes(T ldapObject, DirectoryConfiguration ldapDirectoryConfiguration) {}

    /**
     * Produces "Record: {cn:[a],sn:[b]}" style text, where each value part is its collection's own
     * string form.
     */
    protected String createRecordString(Record record) {
        StringBuilder recordStringBuilder = new StringBuilder("Record: {");
        for (Map.Entry<String, Collection<Object>> recordEntries : record.getRecord().entrySet()) {
            recordStringBuilder.append(recordEntries.getKey()).append(":").append(recordEntries.getValue()).append(
                ",");
        }
        // Removes the comma after the last entry. An empty record never adds a comma, so it gives
        // "Record: {}".
        if (recordStringBuilder.charAt(recordStringBuilder.length() - 1) == ',') {
            recordStringBuilder =
                new StringBuilder(recordStringBuilder.substring(0, recordStringBuilder.length() - 1));
        }
        recordStringBuilder.append("}");
        return recordStringBuilder.toString();
    }
}
