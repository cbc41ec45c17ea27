/*
 * Validates synced users against the user attribute mappings and removes failing users from the
 * caller's collection in place. The constructor collects all mapped target attributes and the
 * required ones. filterAndAccumulateAlerts rejects a user who holds an unmapped attribute or lacks
 * a required one, logs a warning and adds an ERROR alert to a list that persists across calls.
 * Alerts for missing attributes name the user by the first non-blank identifier found, and they
 * list attribute names with any colon-separated prefix stripped.
 */
package com.vmware.vidm.dirsynclib.sync.directory.modelaction.impl.attribute.validators;

import com.vmware.vidm.dirsynclib.datastore.model.ldap.User;
import com.vmware.vidm.dirsynclib.model.directorysync.Alert;
import com.vmware.vidm.dirsynclib.model.directorysync.AlertLevel;
import com.vmware.vidm.dirsynclib.model.directorysync.config.AttributeMapping;

import java.util.ArrayList;
import java.util.Collection;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Optional;
import java.util.Set;
import java.util.StringJoiner;

import org.apache.commons.lang3.StringUtils;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class UserAttributeValidatorFilter implements AttributeValidatorFilter<User> {

    private Set<String> requiredUserAttributes = new HashSet<>();
    private Set<String> validUserAttributes = new HashSet<>();
    /**
     * Never cleared between calls; getAccumulatedAlerts hands out this live list.
     */
    private List<Alert> userAttributeAlerts = new ArrayList<>();
    private static final Logger logger = LoggerFactory.getLogger(UserAttributeValidatorFilter.class);
    private static final String USER_UNKNOWN = "user.unknown";
    /**
     * Attribute read as a fallback distinguished name when the user's own distinguished name is
     * null or blank.
     */
    public static final String DISTINGUISHED_NAME_USER_ATTRIBUTE_NAME = "urn:ietf:params:scim:schemas:extension:ws1b:2.0:User:distinguishedName";
    
    public UserAttributeValidatorFilter(List<AttributeMapping> userAttributeMappings) {
        for (AttributeMapping attributeMapping : userAttributeMappings) {
            validUserAttributes.add(attributeMapping.getTargetAttribute());
            if (attributeMapping.isRequired()) {
                requiredUserAttributes.add(attributeMapping.getTargetAttribute());
            }
        }
    }
    
    @Override
    public void filterAndAccumulateAlerts(Collection<User> resultUsers) {
        // Removal goes through the iterator, so the passed collection must support
        // Iterator.remove.
        Iterator<User> resultUsersIterator = resultUsers.iterator();

        while (resultUsersIterator.hasNext()) {
            User resultUser = resultUsersIterator.next();
            boolean invalidObject = false;
            logger.debug("Validating attributes for {}}", resultUser.getDistinguishedName());
            for (String attributeName : resultUser.getAttributeNames()) {
                // Short-circuits on the first unmapped name, so only one invalid-name alert is
                // raised per user, and the required-attribute check below is then skipped.
                invalidObject = invalidObject || checkForInvalidAttributes(attributeName);
            }
            invalidObject = invalidObject || checkForMissingRequiredAttributes(resultUser);
            if (invalidObject) {
                logger.debug("Removing {} due to failed attribute validation", resultUser.getDistinguishedName());
                resultUsersIterator.remove();
            }
        }
    }
    
    @Override
    public List<Alert> getAccumulatedAlerts() {
        return this.userAttributeAlerts;
    }

    @Override
    public String getMessageBody(Collection<String> messages) {
        // Keeps only the text after the last colon of each name, so the distinguished-name
        // constant above becomes "distinguishedName". A name without a colon stays whole, because
        // lastIndexOf returns -1 and the substring starts at 0.
        StringJoiner joiner = new StringJoiner(",");
        for (String message : messages) {
            joiner.add(message.substring(message.lastIndexOf(":") + 1));
        }
        return joiner.toString();
    }
    
    private boolean checkForInvalidAttributes(String attributeName) {
        if (!validUserAttributes.contains(attributeName)) {
            Alert alert = new Alert(AlertLevel.ERROR, Alert.Type.invalidUserAttributeName, "", attributeName);
            logger.warn("{}: {}", alert.getMessageKey(), String.join(", ", alert.getKeyArgs()));
            userAttributeAlerts.add(alert);
            logger.debug("Invalid attribute {}", attributeName);
            return true;
        }
        return false;
    }

    private boolean checkForMissingRequiredAttributes(User user) {
        // Works on a copy so the required set is left intact for the next user.
        Set<String> missingRequiredAttributesForAUser = new HashSet<>(requiredUserAttributes);
        missingRequiredAttributesForAUser.removeAll(user.getAttributeNames());
        if (!missingRequiredAttributesForAUser.isEmpty()) {
            Alert alert = new Alert(AlertLevel.ERROR, Alert.Type.missingRequiredAttributes, "", getMessageBody(missingRequiredAttributesForAUser), checkForNonEmptyUserAttributeValue(user));
            logger.warn("{}: {}", alert.getMessageKey(), String.join(", ", alert.getKeyArgs()));
            userAttributeAlerts.add(alert);
            logger.debug("Missing required attribute {}", missingRequiredAttributesForAUser);
            return true;
        } else {
            logger.debug("All required attributes present");
        }
        return false;
    }

    private String checkForNonEmptyUserAttributeValue(User user) {
        // Picks a label in fixed order: the user name, then "last, first" when both parts are
        // non-blank, then a distinguished name, then the external id, and finally the literal
        // user.unknown. For example, a blank user name with first name F and last name L gives "L,
        // F".
        if (StringUtils.isNotBlank(user.getUserName())) return user.getUserName();
        if (StringUtils.isNotBlank(user.getFirstName()) && StringUtils.isNotBlank(user.getLastName()))
            return user.getLastName() + ", " + user.getFirstName();
        if (StringUtils.isNotBlank(user.getDistinguishedName()) || StringUtils.isNotBlank(user.getOneAttributeValue(DISTINGUISHED_NAME_USER_ATTRIBUTE_NAME))) {
            // `getDistinguishedName()` wins whenever it is non-blank. The SCIM attribute is used
            // only when it is null or blank.
            return Optional.ofNullable(user.getDistinguishedName()).filter(StringUtils::isNotBlank).orElse(user.getOneAttributeValue(DISTINGUISHED_NAME_USER_ATTRIBUTE_NAME));
        }
        if (StringUtils.isNotBlank(user.getExternalId())) return user.getExternalId();
        return USER_UNKNOWN;
    }
}
