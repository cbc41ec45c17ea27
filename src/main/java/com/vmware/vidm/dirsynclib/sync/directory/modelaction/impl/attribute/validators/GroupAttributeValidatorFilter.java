/*
 * Validates synced groups against the group attribute mappings given at construction and removes
 * failing groups from the caller's collection in place. The constructor turns the mappings into
 * three name sets: all mapped target attributes, the required ones and the multi-valued ones.
 * filterAndAccumulateAlerts checks each group for unmapped attribute names, extra values on
 * single-valued attributes and missing required attributes. Each problem is logged as a warning
 * and added as an ERROR alert to a list that grows across calls and is read back through
 * getAccumulatedAlerts.
 */
package com.vmware.vidm.dirsynclib.sync.directory.modelaction.impl.attribute.validators;

import com.vmware.vidm.dirsynclib.datastore.model.ldap.Group;
import com.vmware.vidm.dirsynclib.model.directorysync.Alert;
import com.vmware.vidm.dirsynclib.model.directorysync.AlertLevel;
import com.vmware.vidm.dirsynclib.model.directorysync.config.AttributeMapping;

import java.util.ArrayList;
import java.util.Collection;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Set;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class GroupAttributeValidatorFilter implements AttributeValidatorFilter<Group> {
    
    private static final String ALERT_WARN_TEMPLATE = "{}: {}";
    private static final Logger logger = LoggerFactory.getLogger(GroupAttributeValidatorFilter.class);
    
    private Set<String> requiredGroupAttributes = new HashSet<>();
    private Set<String> validGroupAttributes = new HashSet<>();
    private Set<String> multiValuedGroupAttributes = new HashSet<>();
    /**
     * Never cleared, so alerts from several filter calls pile up in one list, and
     * getAccumulatedAlerts returns this same list rather than a copy.
     */
    private List<Alert> groupAttributeAlerts = new ArrayList<>();
    
    public GroupAttributeValidatorFilter(List<AttributeMapping> groupAttributeMappings) {
        for (AttributeMapping attributeMapping : groupAttributeMappings) {
            validGroupAttributes.add(attributeMapping.getTargetAttribute());
            if (attributeMapping.isRequired()) {
                requiredGroupAttributes.add(attributeMapping.getTargetAttribute());
            }
            if (attributeMapping.isMultiValued()) {
                multiValuedGroupAttributes.add(attributeMapping.getTargetAttribute());
            }
        }
    }
    
    @Override
    public void filterAndAccumulateAlerts(Collection<Group> resultGroups) {
        // An explicit iterator is used so failing groups can be removed while iterating; the
        // passed collection must support Iterator.remove.
        Iterator<Group> resultGroupsIterator = resultGroups.iterator();

        while (resultGroupsIterator.hasNext()) {
            Group resultGroup = resultGroupsIterator.next();
            boolean invalidObject = false;
            for (String attributeName : resultGroup.getAttributeNames()) {
                // The || chain short-circuits, so after the first failure no further check runs
                // for that group and at most one alert is recorded per group. Example: with
                // required {a, b} and a group holding a and an unmapped c, reaching c raises an
                // invalid-name alert and the missing-b check is skipped. For a single attribute,
                // an unmapped name also skips the multi-value check.
                invalidObject = invalidObject ||
                                checkForInvalidAttributes(attributeName) ||
                                checkForMultiValuedAttributes(resultGroup, attributeName);
            }
            invalidObject = invalidObject || checkForMissingRequiredAttributes(resultGroup);
            if (invalidObject) {
                resultGroupsIterator.remove();
            }
        }
    }
    
    @Override
    public List<Alert> getAccumulatedAlerts() {
        return this.groupAttributeAlerts;
    }
    
    @Override
    public String getMessageBody(Collection<String> messages) {
        return String.join(",", messages);
    }
    
    private boolean checkForInvalidAttributes(String attributeName) {
        if (!validGroupAttributes.contains(attributeName)) {
            Alert alert = new Alert(AlertLevel.ERROR, Alert.Type.invalidGroupAttributeName, "", attributeName);
            logger.warn(ALERT_WARN_TEMPLATE, alert.getMessageKey(), String.join(", ", alert.getKeyArgs()));
            groupAttributeAlerts.add(alert);
            return true;
        }
        return false;
    }
    
    private boolean checkForMultiValuedAttributes(Group group, String attributeName) {
        Set<String> values = group.getAttribute(attributeName);
        // Attributes mapped as multi-valued may hold any number of values; any other attribute
        // fails once it holds two or more, and values {x, y} give the message body "x,y".
        if (!multiValuedGroupAttributes.contains(attributeName) && values.size() > 1) {
            Alert alert = new Alert(AlertLevel.ERROR, Alert.Type.multipleAttributeValues, "", getMessageBody(values), attributeName);
            logger.warn(ALERT_WARN_TEMPLATE, alert.getMessageKey(), String.join(", ", alert.getKeyArgs()));
            groupAttributeAlerts.add(alert);
            return true;
        }
        return false;
    }
    
    private boolean checkForMissingRequiredAttributes(Group group) {
        // Works on a copy so the shared required set stays intact for later groups; whatever is
        // left after removing the present names is what this group lacks.
        Set<String> missingRequiredAttributesForAGroup = new HashSet<>(requiredGroupAttributes);
        missingRequiredAttributesForAGroup.removeAll(group.getAttributeNames());
        if (!missingRequiredAttributesForAGroup.isEmpty()) {
            Alert alert = new Alert(AlertLevel.ERROR, Alert.Type.missingRequiredAttributes, "", getMessageBody(missingRequiredAttributesForAGroup), group.toString());
            logger.warn(ALERT_WARN_TEMPLATE, alert.getMessageKey(), String.join(", ", alert.getKeyArgs()));
            groupAttributeAlerts.add(alert);
            return true;
        }
        return false;
    }
}
