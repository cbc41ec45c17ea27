/*
 * Turns one OpenLDAP search Record into a typed LdapObject through a fixed template in
 * transformTo. First the subclass creates the empty object and every record attribute is copied
 * into it as a set of strings. Next the subclass fills its typed fields by reading those copied
 * attributes. Last comes an optional cleanup hook. Custom fields depend on the copied attributes,
 * so the order of the three steps must stay as it is.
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

public abstract class AbstractOpenLdapResponseTransformer<T extends LdapObject> implements ResponseTransformer<T> {

    /**
     * {@inheritDoc}
     */
    @Override
    public T transformTo(Record record, DirectoryConfiguration ldapDirectoryConfiguration) {
        T basicLdapObjectFromRecord = createBasicLdapObjectFromTheRecord(record, ldapDirectoryConfiguration);
        // Must run after the copy step because subclasses read their values back out of the
        // object's attributes; the metadata is taken from the same record.
        populateCustomFields(basicLdapObjectFromRecord, ldapDirectoryConfiguration, record.getRecordMetaData());
        // Runs last, so an override can remove attributes that custom fields no longer need.
        clearExtraneousAttributes(basicLdapObjectFromRecord, ldapDirectoryConfiguration);
        return basicLdapObjectFromRecord;
    }

    protected T createBasicLdapObjectFromTheRecord(Record rec, DirectoryConfiguration ldapDirectoryConfiguration) {
        // Throws ClassCastException if the configuration does not implement LdapConfigurable.
        LdapConfigurable ldapConfigurable = (LdapConfigurable) ldapDirectoryConfiguration;
        T baseObject = createBaseObject(rec, ldapConfigurable);

        // The whole value collection is turned into text, so the DN key is the collection's string
        // form rather than one element. "NA" is used when the attribute is absent, and this value
        // only selects the per-DN string mappers below.
        Collection<Object> distinguishedNameAttribute = rec.getRecord().get("distinguishedName");
        String distinguishedName =
                distinguishedNameAttribute == null ? "NA" : String.valueOf(distinguishedNameAttribute);

        for (final Map.Entry<String, Collection<Object>> attrToAttrValues : rec.getRecord().entrySet()) {

            // Any attribute without its own mapper for this DN falls back to the configuration's
            // default mapper.
            Function<Object, String> attrTransformer = ldapConfigurable.attributesToStringMapper(distinguishedName)
                    .getOrDefault(attrToAttrValues.getKey(), ldapConfigurable.defaultAttributeToStringMapper());

            String attrName = attrToAttrValues.getKey();
            // Collecting into a set drops values that map to the same string and keeps no order;
            // for example, values "a" and "a" become the single entry {"a"}.
            Set<String> attrValues = attrToAttrValues.getValue().stream().map(attrTransformer)
                    .collect(Collectors.toSet());

            // Non-string values (e.g. byte[]) are also kept as a binary attribute
            if (!CollectionUtils.isEmpty(attrToAttrValues.getValue())
                    && !(attrToAttrValues.getValue().iterator().next() instanceof String)) {

                // The first element decides whether the attribute is binary, and only that first
                // value is stored as the binary attribute.
                Object value = attrToAttrValues.getValue().iterator().next();
                baseObject.setBinaryAttribute(attrName, value);
            }

            // The string set is stored for every attribute, so binary attributes end up held in
            // both forms.
            baseObject.setAttribute(attrName, attrValues);
        }
        return baseObject;
    }

    // for LdapObjects to fill not abstract class
    protected abstract T createBaseObject(Record rec, LdapConfigurable ldapConfigurable);

    // custom fields are specific for users/groups, trusted domains and all rest
    protected abstract void populateCustomFields(T ldapObject, DirectoryConfiguration ldapDirectoryConfiguration,
            RecordMetadata recordMetaData);

    /**
     * Does nothing by default; subclasses override it to drop attributes after their custom fields
     * are set.
     */
    protected void clearExtraneousAttributes(T ldapObject, DirectoryConfiguration ldapDirectoryConfiguration) {
    }
}
