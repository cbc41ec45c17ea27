package com.vmware.vidm.usergroup.datastore.utils;

import com.fasterxml.jackson.core.JsonProcessingException;
import com.fasterxml.jackson.databind.JsonMappingException;
import com.fasterxml.jackson.databind.ObjectMapper;
import com.fasterxml.jackson.databind.module.SimpleModule;
import com.fasterxml.jackson.datatype.jdk8.Jdk8Module;
import com.fasterxml.jackson.datatype.jsr310.JavaTimeModule;
import com.google.common.annotations.VisibleForTesting;
import com.vmware.vidm.accesscontrol.db.entity.ResourceDb;
import com.vmware.vidm.accesscontrol.db.entity.ResourceGroupDb;
import com.vmware.vidm.accesscontrol.db.entity.RoleDb;
import com.vmware.vidm.accesscontrol.model.Resource;
import com.vmware.vidm.accesscontrol.model.ResourceGroup;
import com.vmware.vidm.accesscontrol.model.Role;
import com.vmware.vidm.common.exception.util.ExceptionUtils;
import com.vmware.vidm.usergroup.datastore.entity.AttributeAliasDb;
import com.vmware.vidm.usergroup.datastore.entity.AttributeDefinitionDb;
import com.vmware.vidm.usergroup.datastore.entity.GroupDb;
import com.vmware.vidm.usergroup.datastore.entity.UserDb;
import com.vmware.vidm.usergroup.model.DirectoryEntity;
import com.vmware.vidm.usergroup.model.Identifiable;
import com.vmware.vidm.usergroup.model.ProvisionedEntity;
import com.vmware.vidm.usergroup.model.TenantEntity;
import com.vmware.vidm.usergroup.model.Versioned;
import com.vmware.vidm.usergroup.model.business.AttributeAlias;
import com.vmware.vidm.usergroup.model.business.AttributeDefinition;
import com.vmware.vidm.usergroup.model.business.Group;
import com.vmware.vidm.usergroup.model.business.User;

import java.util.ArrayList;
import java.util.List;

import org.hibernate.Hibernate;
import org.hibernate.LazyInitializationException;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Performs copy of provided object in order to detach it from Hibernate Session
 * Uses Jackson with registered modules for additional types support
 */
public class ObjectCopyUtil {

    private ObjectCopyUtil() {
    }

    private static final Logger logger = LoggerFactory.getLogger(ObjectCopyUtil.class);
    /**
     * One mapper is shared by every copy; setObjectMapper replaces it for all later callers.
     */
    private static ObjectMapper objectMapper = createInitializedObjectMapper();

    /**
     * Abstract type mappings let readValue with a model interface such as User build the matching
     * *Db class. The copy is a new instance built by the mapper, not the session-bound one passed
     * in. Jdk8Module handles Optional fields such as group members, and JavaTimeModule handles the
     * LocalDateTime dates.
     */
    protected static ObjectMapper createInitializedObjectMapper() {
        // A model interface that turns up in a copied graph without a mapping here cannot be
        // instantiated when the JSON is read back.
        SimpleModule deserialization = new SimpleModule();
        deserialization.addAbstractTypeMapping(AttributeDefinition.class, AttributeDefinitionDb.class);
        deserialization.addAbstractTypeMapping(User.class, UserDb.class);
        deserialization.addAbstractTypeMapping(AttributeAlias.class, AttributeAliasDb.class);
        deserialization.addAbstractTypeMapping(Group.class, GroupDb.class);
        deserialization.addAbstractTypeMapping(Role.class,RoleDb.class);
        deserialization.addAbstractTypeMapping(ResourceGroup.class, ResourceGroupDb.class);
        deserialization.addAbstractTypeMapping(Resource.class, ResourceDb.class);

        ObjectMapper objectMapper = new ObjectMapper();
        objectMapper.registerModule(new Jdk8Module());
        objectMapper.registerModule(deserialization);
        objectMapper.registerModule(new JavaTimeModule());

        return objectMapper;
    }

    // Helper method to check if roles collection is initialized without triggering lazy loading
    private static boolean isRolesInitialized(UserDb userDb) {
        // Any exception from the getter itself counts as not initialized, so callers skip role
        // handling instead of failing.
        try {
            // This will not trigger lazy loading
            return Hibernate.isInitialized(userDb.getRoles());
        } catch (Exception e) {
            // If accessing the roles property itself fails, consider it not initialized
            return false;
        }
    }

    // Helper method to check if roles collection is initialized for GroupDb
    private static boolean isGroupRolesInitialized(GroupDb groupDb) {
        try {
            return Hibernate.isInitialized(groupDb.getRoles());
        } catch (Exception e) {
            return false;
        }
    }

    // Helper method for serialization/deserialization
    private static <T> T serializeAndDeserialize(Object entity, Class<T> targetClass) 
            throws JsonProcessingException {
        // Serializing calls every getter the mapper reaches, so an association that was never
        // loaded throws LazyInitializationException here, wrapped in a JsonMappingException.
        String entityJson = objectMapper.writeValueAsString(entity);
        return objectMapper.readValue(entityJson, targetClass);
    }

    // Helper method for copying Group with lazy loading handling
    private static Group copyGroupWithLazyHandling(GroupDb groupDb) throws JsonProcessingException {
        try {
            return serializeAndDeserialize(groupDb, Group.class);
        } catch (JsonMappingException e) {
            // Only lazy-loading failures take the manual fallback. Any other mapping or processing
            // error propagates to copyGroup, which turns it into IllegalArgumentException.
            if (e.getCause() instanceof LazyInitializationException) {
                // Handle lazy loading issue by creating a copy without the lazy collection
                boolean rolesInitialized = isGroupRolesInitialized(groupDb);
                // The roles flag is only logged; the fallback drops roles whether or not they were
                // loaded.
                logger.debug("Lazy initialization exception during group copy (roles initialized: {}), creating group without roles for Id: {}", 
                    rolesInitialized, groupDb.getId());
                
                // Create a new GroupDb instance and copy basic fields manually
                GroupDb groupCopy = new GroupDb();
                copyBasicGroupFields(groupDb, groupCopy);
                
                // The hand-built copy still goes through the same round trip, so both paths return
                // an instance produced by the mapper.
                return serializeAndDeserialize(groupCopy, Group.class);
            } else {
                throw e; // Re-throw if it's not a lazy loading issue
            }
        }
    }

    // Helper method for copying User with lazy loading handling
    private static User copyUserWithLazyHandling(UserDb userDb) throws JsonProcessingException {
        try {
            return serializeAndDeserialize(userDb, User.class);
        } catch (JsonMappingException e) {
            // Same rule as for groups: only a lazy-loading cause falls back, and everything else
            // is rethrown.
            if (e.getCause() instanceof LazyInitializationException) {
                // Handle lazy loading issue by creating a copy without the lazy collection
                logger.debug("Lazy initialization exception during user copy, creating user without roles for Id: {}", userDb.getId());
                
                // Create a new UserDb instance and copy basic fields
                UserDb userCopy = new UserDb();
                copyBasicUserFields(userDb, userCopy);
                
                return serializeAndDeserialize(userCopy, User.class);
            } else {
                throw e; // Re-throw if it's not a lazy loading issue
            }
        }
    }

    // Helper method to safely copy attributes without triggering lazy loading
    private static void copyAttributesSafely(List<?> sourceAttributes, Object target, Object entityId, String entityType) {
        try {
            if (sourceAttributes != null) {
                // A null list leaves the target's attributes as they are. The raw cast does not
                // check element types.
                if (target instanceof UserDb) {
                    ((UserDb) target).setAttributes((List) new ArrayList<>(sourceAttributes));
                } else if (target instanceof GroupDb) {
                    ((GroupDb) target).setAttributes((List) new ArrayList<>(sourceAttributes));
                }
            }
        } catch (Exception e) {
            // If the setter throws, the target gets an empty list instead; if that also fails, the
            // failure is only logged.
            logger.debug("Could not copy attributes for {} {}, initializing empty list", entityType, entityId);
            // Initialize with empty list if copying fails
            try {
                if (target instanceof UserDb) {
                    ((UserDb) target).setAttributes(new java.util.ArrayList<>());
                } else if (target instanceof GroupDb) {
                    ((GroupDb) target).setAttributes(new java.util.ArrayList<>());
                }
            } catch (Exception ex) {
                logger.debug("Could not initialize empty attributes list for {}", entityType);
            }
        }
    }

    // Helper method to copy basic group fields manually (without the problematic roles collection)
    private static void copyBasicGroupFields(GroupDb source, GroupDb target) {
        copyCommonFields(source, target);
        target.setName(source.getName());
        target.setDescription(source.getDescription());
        target.setActive(source.getActive());
        target.setType(source.getType());
        // Deliberately not copying roles collection as it may be lazy loaded
        target.setRoles(new java.util.ArrayList<>()); // Initialize as empty list
        
        // Try to copy attributes, but handle lazy loading exception gracefully
        try {
            // getAttributes is called inside the try because it can throw. The retry passes null,
            // which sets nothing, so the target keeps its constructor default.
            copyAttributesSafely(source.getAttributes(), target, source.getId(), "group");
        } catch (Exception e) {
            logger.debug("Could not access attributes for group {}", source.getId());
            copyAttributesSafely(null, target, source.getId(), "group");
        }
        
        // Handle members separately
        try {
            // An absent or unreadable members value leaves the target's own members untouched.
            var members = source.getMembers();
            if (members.isPresent() && Hibernate.isInitialized(members.get())) {
                target.setMembers(members.get());
            }
        } catch (Exception e) {
            logger.debug("Could not copy members for group {}, leaving as empty optional", source.getId());
            // Members will remain as empty Optional which is fine
        }
    }

    // Helper method to copy basic user fields manually (without the problematic roles collection)
    private static void copyBasicUserFields(UserDb source, UserDb target) {
        copyCommonFields(source, target);
        target.setUsername(source.getUsername());
        target.setDisplayName(source.getDisplayName());
        target.setLastLoginTime(source.getLastLoginTime());
        // Deliberately not copying roles collection as it may be lazy loaded
        target.setRoles(new java.util.ArrayList<>()); // Initialize as empty list
        
        // Try to copy attributes, but handle lazy loading exception gracefully
        try {
            copyAttributesSafely(source.getAttributes(), target, source.getId(), "user");
        } catch (Exception e) {
            logger.debug("Could not access attributes for user {}", source.getId());
            copyAttributesSafely(null, target, source.getId(), "user");
        }
    }

    private static void copyCommonFields(UserDb source, UserDb target) {
        copySharedFields(source, target);
        target.setInternalId(source.getInternalId());
        target.setProvisioningStatus(source.getProvisioningStatus());
        target.setAcct(source.getAcct());
    }

    private static void copyCommonFields(GroupDb source, GroupDb target) {
        copySharedFields(source, target);
        target.setInternalId(source.getInternalId());
        target.setProvisioningStatus(source.getProvisioningStatus());
        target.setAcct(source.getAcct());
    }

    /**
     * Each block copies only when both objects implement that interface; otherwise those fields
     * are silently skipped.
     */
    private static void copySharedFields(Object source, Object target) {
        if (source instanceof Identifiable<?> sourceIdentifiable
            && target instanceof Identifiable<?> targetIdentifiable) {
            targetIdentifiable.setId(sourceIdentifiable.getId());
        }
        if (source instanceof TenantEntity<?> sourceTenant
            && target instanceof TenantEntity<?> targetTenant) {
            targetTenant.setTenantId(sourceTenant.getTenantId());
        }
        if (source instanceof DirectoryEntity<?> sourceDirectory
            && target instanceof DirectoryEntity<?> targetDirectory) {
            targetDirectory.setDomain(sourceDirectory.getDomain());
            targetDirectory.setDirectoryInternalId(sourceDirectory.getDirectoryInternalId());
            targetDirectory.setDomainDefaulted(sourceDirectory.isDomainDefaulted());
        }
        if (source instanceof ProvisionedEntity<?> sourceProvisioned
            && target instanceof ProvisionedEntity<?> targetProvisioned) {
            targetProvisioned.setExternalId(sourceProvisioned.getExternalId());
        }
        if (source instanceof Versioned<?> sourceVersioned
            && target instanceof Versioned<?> targetVersioned) {
            targetVersioned.setVersion(sourceVersioned.getVersion());
            targetVersioned.setCreatedDate(sourceVersioned.getCreatedDate());
            targetVersioned.setLastModifiedDate(sourceVersioned.getLastModifiedDate());
        }
    }

    /**
     * Every failure, unchecked ones included, leaves as IllegalArgumentException with the original
     * cause attached.
     */
    public static Group copyGroup(GroupDb groupDb) {
        try {
            return copyGroupWithLazyHandling(groupDb);
        } catch (Exception e) {
            logger.error("Failed to copy Group with Id {}", groupDb.getId(), ExceptionUtils.cleanse(e));
            throw new IllegalArgumentException("Failed to copy Group object", e);
        }
    }

    public static User copyUser(UserDb userDb) {
        try {
            User copiedUser = copyUserWithLazyHandling(userDb);
            
            // Set user reference in role assignments only if roles were successfully loaded
            if (copiedUser instanceof UserDb copiedUserDb) {
                // Skipped when the source roles are unloaded; in that case the fallback copy
                // already holds an empty list.
                if (isRolesInitialized(userDb) && copiedUserDb.getRoles() != null) {
                    for (int i = 0; i < copiedUserDb.getRoles().size(); i++) {
                        // Only indexes that also exist in the source list are linked. Every
                        // element must be a UserRoleAssignmentDb, the list's element type, or the
                        // ClassCastException surfaces as IllegalArgumentException.
                        if (i < userDb.getRoles().size()) {
                            copiedUserDb.getRoles().get(i).setUser(copiedUserDb);
                        }
                    }
                }
            }

            return copiedUser;
        } catch (Exception e) {
            logger.error("Failed to copy User with Id {}", userDb.getId(), ExceptionUtils.cleanse(e));
            throw new IllegalArgumentException("Failed to copy User object", e);
        }
    }

    /**
     * Unlike users and groups there is no lazy-loading fallback; any JSON failure becomes
     * IllegalArgumentException.
     */
    public static AttributeAlias copyAttributeAlias(AttributeAliasDb attributeAliasDb) {
        try {
            return serializeAndDeserialize(attributeAliasDb, AttributeAlias.class);
        } catch (JsonProcessingException e) {
            logger.error("Failed to serialize Attribute Alias with Id {} as json", attributeAliasDb, ExceptionUtils.cleanse(e));
            throw new IllegalArgumentException("Failed to serialize Attribute Alias object as json", e);
        }
    }

    /**
     * Swaps the static mapper for every later copy in the JVM, not only for the calling test.
     */
    @VisibleForTesting
    protected static void setObjectMapper(ObjectMapper objectMapper) {
        ObjectCopyUtil.objectMapper = objectMapper;
    }
}
