/*
 * Converts between the sync gateway's user model and the business user model. toUser builds a
 * UserDb from a SyncUser: it copies the identity fields, keeps only the attributes whose names
 * match a known attribute definition, and picks a domain from the email value or the distinguished
 * name, depending on whether the directory is read through a global catalog. toSyncUser goes the
 * other way and sends each attribute as a single value keyed by its SCIM name. domainIsValid is
 * the case-insensitive check of a candidate domain against the directory's domains that toUser
 * relies on.
 */
package com.vmware.vidm.usergroup.service.bulksync.convertors;

import com.vmware.vidm.dirsynclib.datastore.utils.LdapUtils;
import com.vmware.vidm.dirsynclib.gateway.models.SyncAttribute;
import com.vmware.vidm.dirsynclib.gateway.models.SyncUser;
import com.vmware.vidm.usergroup.datastore.entity.UserDb;
import com.vmware.vidm.usergroup.model.broker.BrokerDirectory;
import com.vmware.vidm.usergroup.model.business.AttributeDefinition;
import com.vmware.vidm.usergroup.model.business.AttributeValue;
import com.vmware.vidm.usergroup.model.business.Domain;
import com.vmware.vidm.usergroup.model.business.User;
import com.vmware.vidm.usergroup.model.business.UserAttribute;

import java.util.HashMap;
import java.util.List;
import java.util.Objects;
import java.util.Set;
import java.util.stream.Collectors;

import org.apache.directory.api.util.Strings;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Contains methods to convert {@link User} to {@link SyncUser} and vice versa
 */
public class UserConvertor {

    private static final Logger logger = LoggerFactory.getLogger(UserConvertor.class);

    public static final String DISTINGUISHED_NAME_USER_ATTRIBUTE_NAME = "urn:ietf:params:scim:schemas:extension:ws1b:2.0:User:distinguishedName";

    private UserConvertor() {

    }

    /**
     * Builds the stored user for one tenant and directory; the attribute definitions decide which
     * incoming attributes survive, and isGlobalCatalog decides how the domain is found.
     */
    public static User toUser(String tenantId, BrokerDirectory brokerDirectory, SyncUser syncUser, List<AttributeDefinition> userAttributeDefinitions, boolean isGlobalCatalog) {
        UserDb user = new UserDb();

        user.setUsername(syncUser.getName());
        user.setTenantId(tenantId);
        user.setExternalId(syncUser.getExternalId());
        // requireNonNull throws NullPointerException when the directory has no id, which aborts
        // the whole conversion.
        user.setDirectoryId(Objects.requireNonNull(brokerDirectory.getDirectory().getId()));
        // The version is set only when present; a value that is not a number makes Long.parseLong
        // throw NumberFormatException.
        if (syncUser.getVersion() != null) {
            user.setVersion(Long.parseLong(syncUser.getVersion()));
        }

        // add attributes
        HashMap<String, AttributeDefinition> userAttributeMap = new HashMap<>();
        // Indexes definitions by SCIM attribute name; if two definitions share a name, the later
        // one wins.
        for (AttributeDefinition attributeDefinition : userAttributeDefinitions) {
            userAttributeMap.put(attributeDefinition.getScimAttributeName(), attributeDefinition);
        }
        // Incoming attributes with no matching definition are dropped, and every value of a kept
        // attribute becomes its own AttributeValue, so multi-valued attributes keep all their
        // values.
        user.setAttributes(syncUser.getAttributes()
                .stream()
                .filter(syncAttribute -> userAttributeMap.containsKey(syncAttribute.getName()))
                .map(syncAttribute -> {
                    UserAttribute userAttribute = new UserAttribute();
                    userAttribute.setValues(syncAttribute.getValues().stream().map(AttributeValue::new).collect(Collectors.toList()));
                    userAttribute.withUserAttributeDefinition(userAttributeMap.get(syncAttribute.getName()));
                    return userAttribute;
                })
                .collect(Collectors.toList()));

        Set<Domain> domains = brokerDirectory.getDirectory().getDomains();
        // Set Domain
        if (!isGlobalCatalog) {
            String extractedDomain = LdapUtils
                .getDomainNameFromUpn(syncUser.getAttributeSingleValue("urn:ietf:params:scim:schemas:core:2.0:User:emails"));
            if (Strings.isEmpty(extractedDomain) || !domainIsValid(extractedDomain, domains)) {
                try {
                    extractedDomain = LdapUtils
                        .getDomainFromDn(syncUser.getAttributeSingleValue(DISTINGUISHED_NAME_USER_ATTRIBUTE_NAME));
                } catch (Exception e){
                    logger.warn("Failed to extract domain from distinguished name", e);
                }
            }
            // A domain is stored only if it is non-empty and listed for the directory; otherwise
            // the user is left without a domain from this step.
            if (Strings.isNotEmpty(extractedDomain) && domainIsValid(extractedDomain, domains)) {
                user.setDomain(extractedDomain.toLowerCase());
            }
        } else {
            // With a global catalog only the distinguished name is used, the result is not checked
            // against the directory's domains, and parse errors are not caught here, so they reach
            // the caller.
            String extractedDomain = LdapUtils
                    .getDomainFromDn(syncUser.getAttributeSingleValue(DISTINGUISHED_NAME_USER_ATTRIBUTE_NAME));
            if (Strings.isNotEmpty(extractedDomain)) {
                user.setDomain(extractedDomain.toLowerCase());
            }
        }

        logger.debug("Converted SyncUser to User {}", user.getExternalId());

        return user;
    }

    /**
     * Attributes are mapped back by their definition's SCIM name; each carries at most one value,
     * so extra values of a multi-valued attribute are not sent.
     */
    public static SyncUser toSyncUser(User user) {
        SyncUser syncUser = new SyncUser();
        syncUser.setVersion(String.valueOf(user.getVersion()));
        syncUser.setExternalId(user.getExternalId());
        syncUser.setAttributes(user.getAttributes()
                .stream()
                .map(userAttribute -> {
                    SyncAttribute syncAttribute = new SyncAttribute();
                    syncAttribute.setName(userAttribute.getUserAttributeDefinition().getScimAttributeName());
                    // When the attribute has no value, an empty string is sent, so the attribute
                    // name still appears in the result.
                    syncAttribute.setValues(List.of(userAttribute.getSingleValue().orElse("")));
                    return syncAttribute;
                })
                .collect(Collectors.toList())
        );

        logger.debug("Converted User to SyncUser {}", syncUser.getExternalId());

        return syncUser;
    }

    /**
     * Linear, case-insensitive scan; an empty set of domains always gives false.
     */
    public static boolean domainIsValid(String domainToValidate, Set<Domain> validDomains) {
        for (Domain domain : validDomains) {
            if (domain.getName().equalsIgnoreCase(domainToValidate)) {
                return true;
            }
        }
        return false;
    }
}
