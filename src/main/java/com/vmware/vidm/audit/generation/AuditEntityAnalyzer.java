package com.vmware.vidm.audit.generation;

import com.google.common.collect.BiMap;
import com.google.common.collect.HashBiMap;
import com.google.common.collect.Lists;
import com.vmware.vidm.audit.annotations.AuditConfigurable;
import com.vmware.vidm.audit.annotations.Auditable;
import com.vmware.vidm.audit.annotations.Encrypted;
import com.vmware.vidm.audit.annotations.Identifier;
import com.vmware.vidm.audit.annotations.ObjectName;
import com.vmware.vidm.audit.annotations.OrganizationId;
import com.vmware.vidm.audit.annotations.SoftDelete;
import com.vmware.vidm.audit.annotations.SuppressAudit;

import jakarta.annotation.Nonnull;
import jakarta.annotation.Nullable;

import java.lang.annotation.Annotation;
import java.lang.reflect.Field;
import java.lang.reflect.Method;
import java.lang.reflect.Modifier;
import java.lang.reflect.ParameterizedType;
import java.lang.reflect.Type;
import java.lang.reflect.TypeVariable;
import java.util.Arrays;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.ServiceLoader;
import java.util.Set;
import java.util.TreeMap;
import java.util.concurrent.ConcurrentHashMap;
import java.util.stream.StreamSupport;

import org.apache.commons.lang3.StringUtils;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Analyzes classes annotated with @Auditable and @SuppressAudit annotations
 */
public class AuditEntityAnalyzer {

    private static final Logger log = LoggerFactory.getLogger(AuditEntityAnalyzer.class);

    /**
     * Map of class to operations on the audited properties
     */
    private Map<Class<?>, Map<String, AuditedProperty>> auditedGettersByClass = new HashMap<>();
    
    /**
     * Set of all classes analyzed so far
     */
    private Set<Class<?>> analyzedClasses = ConcurrentHashMap.newKeySet();

    /**
     * Classes with @Auditable annotation which are audited
     */
    private Set<Class<?>> auditableClasses = new HashSet<>();

    private Set<Class<?>> statelessClasses = new HashSet<>();
    
    /**
     * Set of classes auditing linked entities
     */
    private Set<Class<?>> classesWithLink = new HashSet<>();
    
    /**
     * Set of classes auditing another entity
     */
    private Set<Class<?>> classesWithAuditForObject = new HashSet<>();

    /**
     * Class tracked to ObjectType
     */
    private BiMap<Class<?>, String> objectTypeByClass = HashBiMap.create();

    /**
     * Class to the audited object type
     */
    private Map<Class<?>, String> auditedObjectTypeByClass = new HashMap<>();
    
    /**
     * object id getter for class
     */
    private Map<Class<?>, Property> objectIdGetterByClass = new HashMap<>();
    
    /**
     * linked object type for class - linked object type
     */
    private Map<Class<?>, String> linkedObjectTypeByClass = new HashMap<>();
    
    /**
     * linked object id getter for class
     */
    private Map<Class<?>, Property> linkedObjectIdGetterByClass = new HashMap<>();

    /**
     * Organization id getter if directly specified in class 
     */
    private Map<Class<?>, OrganizationIdProperty> organizationIdGetterByClass = new HashMap<>();

    /**
     * Indirect organization id getter property pointer
     */
    private Map<Class<?>, PropertyPointer<OrganizationIdProperty>> indirectOrganizationIdGetterByClass = new HashMap<>();

    /**
     * Object name getter if directly specified in class
     */
    private Map<Class<?>, ObjectNameProperty> objectNameGetterByClass = new HashMap<>();

    /**
     * Property pointer on the object name
     */
    private Map<Class<?>, PropertyPointer<ObjectNameProperty>> indirectObjectNameGetterByClass = new HashMap<>();

    /**
     * identifier getters by class
     */
    private Map<Class<?>, Map<IdentifierKey, IdentifierProperty>> identifierGetterByClass = new HashMap<>();
    
    /**
     * soft-delete property by class
     */
    private Map<Class<?>, SoftDeleteProperty> softDeleteByClass = new HashMap<>();

    /**
     * Object types referred to indirectly by other classes
     */
    private Set<String> indirectlyReferredObjectTypes = new HashSet<>();

    private Class<?> organizationClass = null;

    public boolean isClassOrganizationEntity(final Class<?> clazz) {
        // analyze returns its argument, so this compares the class itself with the tenant class.
        return Objects.equals(organizationClass, analyze(clazz));
    }

    public List<String> getLinkedObjectTypes() {
        // The HashSet removes duplicate types, and the list order is unspecified.
        return Lists.newArrayList(new HashSet<>(this.linkedObjectTypeByClass.values()));
    }

    public List<String> getObjectTypes() {
        return Lists.newArrayList(new HashSet<>(this.auditedObjectTypeByClass.values()));
    }

    /**
     * Analyzes a given class for audit properties and records all necessary details
     * @param clazz Class to be analyzed
     * @return Class to be analyzed
     */
    public Class<?> analyze(final Class<?> clazz) {
        // Double-check for mutual exclusion
        if (analyzedClasses.contains(clazz)) {
            return clazz;
        }
        synchronized (this) {
            // This second check runs under the lock, so a class that another thread finished
            // analyzing while this one waited is not analyzed twice.
            if (analyzedClasses.contains(clazz)) {
                return clazz;
            }

            final Auditable auditable = clazz.getAnnotation(Auditable.class);
            final SuppressAudit suppressAudit = clazz.getAnnotation(SuppressAudit.class);
            // Classes that are not audited are still recorded as analyzed, so later calls return
            // at once. They get no map entries, so the getters return null or empty for them.
            if (null == auditable || null != suppressAudit) {
                /*
                 * Class does not contain audit annotation. Do not analyze this
                 * class
                 */
                this.analyzedClasses.add(clazz);
                return clazz;
            }

            // Only one class may be marked as tenant
            if (auditable.isTenant()) {
                // At most one class may be the tenant. Seeing the same class again is allowed, and
                // a second distinct tenant class is fatal.
                if (this.organizationClass == null) {
                    this.organizationClass = clazz;
                } else if (!this.organizationClass.equals(clazz)) {
                    throw new FatalRuntimeException("Class '" + this.organizationClass +
                            "' already marked as tenant, but found another class '" + clazz + "' marked as tenant.");
                }
            }

            // Extract annotation values for type of entity which is being tracked
            final boolean hasLinkKey = !StringUtils.isEmpty(auditable.link());
            // This checks auditable.objectType(), although the error messages call it
            // "objectName".
            final boolean hasObjectNameKey = !StringUtils.isEmpty(auditable.objectType());
            final boolean hasAuditForObjectKey = !StringUtils.isEmpty(auditable.auditForObject());

            final String className = clazz.getSimpleName();

            if (auditable.isStateless()) {
                statelessClasses.add(clazz);
            }

            //try and find an AuditObjectTypeProvider service to resolve the object type
            final String alternateObjectType = StreamSupport.stream(ServiceLoader.load(AuditObjectTypeProvider.class).spliterator(), false)
                    .map(provider -> provider.getObjectType(clazz)).filter(Objects::nonNull).findFirst().orElse(null);
            if (alternateObjectType != null && StringUtils.isNotBlank(alternateObjectType)) {
                // forcePut is needed because the BiMap keeps object types unique across classes.
                // If another class already holds the same type, it silently loses its entry, so
                // getLinkedClass and isIndirectlyReferenced only see the class that took the type
                // last.
                this.objectTypeByClass.forcePut(clazz, alternateObjectType);
            }

            // Next extract details of auditing other entity or linked entity 
            if (hasObjectNameKey) {
                if (hasAuditForObjectKey) {
                  throw new FatalRuntimeException("The @Auditable annotation should not specify both \"objectName\" and \"auditForObject\"");
                } else if (!this.objectTypeByClass.containsKey(clazz)) {
                  this.objectTypeByClass.forcePut(clazz, auditable.objectType());
                }
            }

            if (hasAuditForObjectKey) {
                if (hasObjectNameKey || hasLinkKey) {
                    throw new FatalRuntimeException("The \"auditForObject\" annotation cannot be used with \"objectName\" or \"link\".");
                }
                // The expected format is "<ObjectType>.<getterName>", e.g. "Group.getGroupId".
                // This audits the class as type "Group", with getGroupId supplying the object id.
                // split never returns null, so only the length check matters.
                final String[] annotationValues = auditable.auditForObject().split("\\.");
                if (annotationValues != null && annotationValues.length == 2) {
                    // Has the delegation information from audited entity to the absolute entity
                    this.auditedObjectTypeByClass.put(clazz, annotationValues[0].trim());
                    
                    try {
                        // getMethod finds public methods only, inherited ones included, with no
                        // parameters.
                        final Method objectIdGetter = clazz.getMethod(annotationValues[1].trim());
                        objectIdGetter.setAccessible(true);
                        this.objectIdGetterByClass.put(clazz, new Property(clazz, getField(clazz, objectIdGetter), objectIdGetter));
                        this.classesWithAuditForObject.add(clazz);
                    }
                    catch (final NoSuchMethodException e) {
                        throw new FatalRuntimeException("This should never happen. In class " + className + ".", e);
                    }
                } else {
                    throw new FatalRuntimeException("Annotation key \"auditForObject\" must have two values separated by \".\" in class \"" + className + ". Value was " + auditable.auditForObject());
                }
            }
            if (hasLinkKey) {
                if (hasAuditForObjectKey) {
                    throw new FatalRuntimeException("The \"link\" annotation cannot be used with \"auditForObject\".");
                }
                // The expected format is "<ObjectType>.<idGetter>,<LinkedType>.<linkedIdGetter>",
                // e.g. "User.getUserId,Group.getGroupId". The first pair gives the audited type
                // and object id, and the second gives the linked type and linked id.
                final String[] annotationValues = auditable.link().split(",");
                if (annotationValues != null && annotationValues.length == 2) {
                    final String[] annotationSubValues1 = annotationValues[0].split("\\.");
                    final String[] annotationSubValues2 = annotationValues[1].split("\\.");
                    if (annotationSubValues1 != null && annotationSubValues1.length == 2
                            && annotationSubValues2 != null && annotationSubValues2.length == 2) {
                        try {
                            final Method objectIdGetter = clazz.getMethod(annotationSubValues1[1].trim());
                            final Method linkedObjectIdGetter = clazz.getMethod(annotationSubValues2[1].trim());
                            objectIdGetter.setAccessible(true);
                            linkedObjectIdGetter.setAccessible(true);

                            final String linkedObjectType =  annotationSubValues2[0].trim();
                            this.objectIdGetterByClass.put(clazz, new Property(clazz, getField(clazz, objectIdGetter), objectIdGetter));
                            this.linkedObjectIdGetterByClass.put(clazz, new Property(clazz, getField(clazz, linkedObjectIdGetter), linkedObjectIdGetter));

                            // Only the linked type is checked for blankness. A blank first type is
                            // stored as-is.
                            if (StringUtils.isNotBlank(linkedObjectType)) {
                                this.linkedObjectTypeByClass.put(clazz, linkedObjectType);
                                this.indirectlyReferredObjectTypes.add(linkedObjectType);
                            } else {
                                throw new FatalRuntimeException("Linked entity seems to be blank on class : "+ clazz);
                            }

                            // When objectType is also set on the annotation, the type named in the
                            // first link pair is ignored and only its getter is used.
                            if (!hasObjectNameKey) {
                                this.auditedObjectTypeByClass.put(clazz, annotationSubValues1[0].trim());
                            }
                        }
                        catch (final NoSuchMethodException e) {
                            throw new FatalRuntimeException("Bad method specified in @Auditable( link=\"...\" in class " + className, e);
                        }
                        // The class is marked as linked only after both getters have resolved.
                        this.classesWithLink.add(clazz);
                    } else {
                        throw new FatalRuntimeException("The \"link\" annotation must have comma-separated pair of <objectName>\\.<idGetter> in class " + className + ". Value was " + auditable.link());
                    }
                } else {
                    throw new FatalRuntimeException("The \"link\" annotation must have comma-separated pair of <objectName>\\.<idGetter> in class " + className + ". Value was " + auditable.link());
                }
            }

            // Next analyze properties of the class
            analyzeProperties(clazz, auditable.isTenant());

            if (null==this.objectTypeByClass.get(clazz)) {
                // The simple name is the default object type, and forcePut applies here too. Two
                // audited classes with the same simple name in different packages leave only the
                // later one mapped.
                this.objectTypeByClass.forcePut(clazz, clazz.getSimpleName());
            }

            // The audited type defaults to the class's own object type. Classes using
            // auditForObject or link have already stored the other entity's type.
            if (null==this.auditedObjectTypeByClass.get(clazz)) {
                this.auditedObjectTypeByClass.put(clazz, this.objectTypeByClass.get(clazz));
            }

            // The class is recorded as analyzed only after every step has succeeded. If any step
            // throws, the class stays unanalyzed and the next call retries and throws again, while
            // entries already put into the maps above remain.
            this.auditableClasses.add(clazz);
            this.analyzedClasses.add(clazz);

            return clazz;
        }
    }
    
    /**
     * Analyzes properties of the class
     * @param clazzToProcess Class to be analyzed
     */
    private void analyzeProperties(final Class<?> clazzToProcess, final boolean isTenant) 
    {
        final Map<String, IdentifierProperty> identifiers = new HashMap<>();
        // A TreeMap keeps audited properties ordered by field name for the trace log and for
        // callers iterating getAuditedProperties.
        final Map<String, AuditedProperty> audited = new TreeMap<>();

        // getMethods returns public methods only, including inherited ones, in no specified order.
        // Where several getters carry the same annotation below, which one wins is therefore not
        // fixed.
        for (final Method method : clazzToProcess.getMethods()) {
            if (Modifier.isStatic(method.getModifiers())) {
                continue;
            }

            // Only process accessors from auditable classes (e.g. exclude certain methods from
            // java.lang.Object that have individual parameters and return values).
            if (method.getDeclaringClass().getAnnotation(Auditable.class) == null) {
                continue;
            }

            final String methodName = method.getName();
            // Only zero-argument "getXxx" accessors are considered. Boolean "isXxx" accessors are
            // never considered.
            if (!methodName.startsWith("get") ||
                    methodName.length() <= 3 ||
                    method.getParameterTypes().length != 0) {
                continue;
            }
            method.setAccessible(true);

            // Verify if any identifiers are marked/referenced on the field
            final Identifier identifierAnnotation = getAnnotation(method, Identifier.class);
            if (identifierAnnotation != null) {
                final IdentifierProperty identifierProperty = new IdentifierProperty(clazzToProcess, 
                		getField(clazzToProcess, method), method, identifierAnnotation.unique(), identifierAnnotation.isPrimaryKey(), identifierAnnotation.isCaseInsensitive());
                identifiers.put(identifierProperty.getField().getName(), identifierProperty);
            }

            // Verify if any properties are marked as Encrypted
            final boolean isEncrypted = null != getAnnotation(method, Encrypted.class);
            // Every qualifying getter is audited unless it is marked @SuppressAudit.
            final boolean isAudited = null == getAnnotation(method, SuppressAudit.class);
            if (isAudited) {
                final AuditedProperty auditedProperty = new AuditedProperty(clazzToProcess, getField(clazzToProcess, method), method, isEncrypted);
                audited.put(auditedProperty.getField().getName(), auditedProperty);
            }

            // Verify if an organizationId is present in the class
            final OrganizationId orgIdMethod = getAnnotation(method, OrganizationId.class);
            if (null != orgIdMethod) {
                final boolean isNullable = orgIdMethod.isNullable();
                // The value "thisMethod" means this getter returns the organization id itself. Any
                // other value is a fully qualified class name that is loaded and analyzed.
                if ("thisMethod".equals(orgIdMethod.value())) {
                    this.organizationIdGetterByClass.put(clazzToProcess, new OrganizationIdProperty(clazzToProcess, getField(clazzToProcess, method), method, isNullable));
                } else {
                    try {
                        final Class<?> indirectClass = analyze(Class.forName(orgIdMethod.value()));
                        final String indirectObjectType = this.objectTypeByClass.get(indirectClass);
                        
                        // The referenced class has no object type when it is not @Auditable or is
                        // @SuppressAudit, because analyze returns early for it.
                        if (null == indirectObjectType) {
                            throw new FatalRuntimeException("Analyzing [" + clazzToProcess + "] and found object type is null for class " + indirectClass);
                        }

                        this.indirectOrganizationIdGetterByClass.put(
                        		clazzToProcess, 
                        		new PropertyPointer<OrganizationIdProperty>(
                        				new OrganizationIdProperty(clazzToProcess, getField(clazzToProcess, method), method, isNullable), 
                        				indirectClass));
                        this.indirectlyReferredObjectTypes.add(indirectObjectType);
                    } catch (final ClassNotFoundException e) {
                        throw new FatalRuntimeException("Bad class specified in @OrganizationId annotation: " + orgIdMethod.value(), e);
                    }
                }
            }

            // Verify if any object names are present on the class
            final ObjectName nameMethod = getAnnotation(method, ObjectName.class);
            if (null != nameMethod) {
                if ("thisMethod".equals(nameMethod.value())) {
                    this.objectNameGetterByClass.put(clazzToProcess, new ObjectNameProperty(clazzToProcess, getField(clazzToProcess, method), method));
                } else {
                    try {
                        final Class<?> indirectClass = analyze(Class.forName(nameMethod.value()));
                        final String indirectObjectType = this.objectTypeByClass.get(indirectClass);
                        
                        if (null == indirectObjectType) {
                            throw new FatalRuntimeException("Analyzing [" + clazzToProcess + "] and found object type is null for class " + indirectClass);
                        }

                        this.indirectObjectNameGetterByClass.put(
                        		clazzToProcess, 
                        		new PropertyPointer<ObjectNameProperty>(
                        				new ObjectNameProperty(clazzToProcess, getField(clazzToProcess, method), method), 
                        				indirectClass));
                        this.indirectlyReferredObjectTypes.add(indirectObjectType);
                    } catch (final ClassNotFoundException e) {
                        throw new FatalRuntimeException("Bad class specified in @ObjectName annotation: " + nameMethod.value(), e);
                    }
                }
            }

            // Verify the soft-delete values for the class
            final SoftDelete softDeleteMethod = getAnnotation(method, SoftDelete.class);
            if (!Objects.isNull(softDeleteMethod)) {
            	// Only one soft-delete property is kept per class; a later annotated getter
            	// replaces an earlier one.
            	this.softDeleteByClass.put(
            			clazzToProcess, 
            			new SoftDeleteProperty(
            					clazzToProcess, 
            					getField(clazzToProcess, method),
            					method, 
            					softDeleteMethod.value(), 
            					softDeleteMethod.undeletedValue()));
            }
        }

        // validateIdentifiers throws when no @Identifier getter exists, so every audited class
        // needs at least one.
        this.identifierGetterByClass.put(clazzToProcess, validateIdentifiers(clazzToProcess, identifiers));
        this.auditedGettersByClass.put(clazzToProcess, audited);
        
        if (log.isTraceEnabled()) {
	        log.trace("The class " + clazzToProcess.getSimpleName() + " audits the following fields: ");
	        for (final Property property : audited.values()) {
	            log.trace(String.valueOf(property));
	        }
        }
    }
    
    /**
     * Validate identifier properties of the class
     * @param clazz Class to which the identifiers belong
     * @param identifiers Map of class identifiers
     * @return Map of validated identifier properties
     */
    private Map<IdentifierKey, IdentifierProperty> validateIdentifiers(final Class<?> clazz, final Map<String, IdentifierProperty> identifiers) {
    	if (identifiers.isEmpty()) {
    		throw new FatalRuntimeException("Class has 0 identifier properties : " + clazz);
    	}

    	final Map<IdentifierKey, IdentifierProperty> validatedIdentifiers = new HashMap<>();

    	IdentifierProperty primaryIdentifierProperty = null;
 
    	// A primary key is optional here. getPrimaryIdentifierProperty throws later for a class
    	// without one.
    	for (final IdentifierProperty identifierProperty : identifiers.values()) {
    		if (identifierProperty.isPrimaryKey()) {
    			if (primaryIdentifierProperty != null) {
    				throw new FatalRuntimeException("Class '" + clazz + "' has more than one primary identifier properties : " + Arrays.toString(identifiers.values().toArray()));
    			}
    			primaryIdentifierProperty = identifierProperty;
    		}
    		
    		// There is at most one identifier per Java field type in a class. For example, two
    		// String identifiers "name" and "email" are rejected. Types are compared exactly, so
    		// Long and long are different keys. A field type of null (no backing field found) also
    		// counts as one type.
    		final IdentifierKey identifierKey = new IdentifierKey(clazz, identifierProperty.getField().getType());
    		final IdentifierProperty existingIdentifierProperty = validatedIdentifiers.get(identifierKey);
    		if (existingIdentifierProperty != null && !Objects.equals(existingIdentifierProperty.getField().getName(), identifierProperty.getField().getName())) {
    			throw new FatalRuntimeException("Class '" + clazz + "' has 2 identifiers of same type : " + identifierProperty + " and " + existingIdentifierProperty);
    		}
    		
    		validatedIdentifiers.put(identifierKey, identifierProperty);
    	}

    	return validatedIdentifiers;
    }

    /**
     * Key for the identifier maps. Equality is defined by the entity class and the field type
     * together.
     */
    private static class IdentifierKey 
    {
    	private final Class<?> entity;
    	private final Class<?> keyType;

    	public IdentifierKey(final Class<?> entity, final Class<?> type) {
    		this.entity = entity;
    		this.keyType = type;
    	}

		@Override
		public int hashCode() {
			final int prime = 31;
			int result = 1;
			result = prime * result + ((this.entity == null) ? 0 : this.entity.hashCode());
			result = prime * result + ((this.keyType == null) ? 0 : this.keyType.hashCode());
			return result;
		}

		@Override
		public boolean equals(final Object obj) {
			if (IdentifierKey.class.isInstance(obj)) {
				return Objects.equals(((IdentifierKey)obj).entity, this.entity) && Objects.equals(((IdentifierKey)obj).keyType, this.keyType);
			} else {
				return false;
			}
		}

		@Override
		public String toString() {
			return "IdentifierKey[Entity:" + entity + "][Type:" + keyType + "]";
		}
    	
    }

    /**
     * Checks if an annotation is applied on the method or on overriding methods of inherited
     * classes and interfaces of the class which the method belongs to
     * @param method Method to analyze for annotations
     * @param annotationType Class of the annotation to look for
     * @return Annotation if found otherwise null
     */
    @Nullable
    private static <T extends Annotation> T getAnnotation(final Method method, final Class<T> annotationType)
    {
        T annotation = getAnnotation(
            method.getDeclaringClass(), method.getName(), method.getParameterTypes(), annotationType);

        if (annotation == null) {
            // Only interfaces directly implemented by the declaring class are searched. Their
            // superinterfaces are not searched, nor are interfaces of the superclasses. The class
            // chain is searched first and takes precedence.
            for (final Class<?> iface : method.getDeclaringClass().getInterfaces()) {
                annotation = getAnnotation(
                    iface, method.getName(), method.getParameterTypes(), annotationType);
                if (annotation != null) {
                    return annotation;
                }
            }
        }
        return annotation;
    }

    /**
     * Checks if an annotation is applied on the matching method or on the same method in inherited 
     * classes
     * @return Annotation if found otherwise null
     */
    @Nullable
    private static <T extends Annotation> T getAnnotation(
            final Class<?> clazz,
            final String methodName,
            final Class<?>[] parameterTypes,
            final Class<T> annotationType)
    {
        if (clazz == null) {
            return null;
        }
        try {
            // getDeclaredMethod needs the exact name and parameter types. A missing method or a
            // SecurityException moves the search to the superclass, and the search ends with null
            // after Object.
            final T annotation = clazz.getDeclaredMethod(methodName, parameterTypes).getAnnotation(annotationType);
            if (annotation != null) {
                return annotation;
            }
            return getAnnotation(clazz.getSuperclass(), methodName, parameterTypes, annotationType);
        } catch (final NoSuchMethodException | SecurityException e) {
            return getAnnotation(clazz.getSuperclass(), methodName, parameterTypes, annotationType);
        }
    }


    /**
     * @return true if the given class is marked as stateless.
     */
    public boolean isStateless(final Class<?> clazz) {
        return statelessClasses.contains(analyze(clazz));
    }

    /**
     * @return true if given class types are audit enabled.
     */
    private boolean isAuditEnabledType(final Class<?> clazz) {
        return auditableClasses.contains(analyze(clazz));
    }

    /**
     * @return true if given object is audit enabled.
     */
    public boolean isAuditEnabled(final Object object) {
        if (object != null) {
            // A Class argument is checked as a type rather than as an instance of java.lang.Class.
            if (object instanceof Class) {
                return isAuditEnabledType((Class<?>) object);
            }
            final boolean isAuditable = isAuditEnabledType(object.getClass());
            // An auditable instance implementing AuditConfigurable can switch auditing off for
            // itself. This has no effect on classes that are not auditable.
            if (isAuditable && AuditConfigurable.class.isAssignableFrom(object.getClass())) {
                return ((AuditConfigurable) object).isAuditEnabled();
            }
            return isAuditable;
        }
        return false;
    }
 
    @Nonnull
    private Property.Field getField(final Class<?> type, final Method accessor) {
        final String name = getFieldName(accessor.getName());
        return new Property.Field(name, getFieldType(type, name));
    }

    @Nonnull
    private String getFieldName(final String accessor) {
        // Only the first character after "get" is lowercased, e.g. "getUserName" gives "userName"
        // and "getURL" gives "uRL". The caller guarantees the name is longer than 3 characters.
        return accessor.substring(3, 4).toLowerCase() + accessor.substring(4);
    }

    @Nullable
    private static Class<?> getFieldType(final Type type, final String name) {
        // e.g. replace "ExampleClass<String>" with "ExampleClass"
        final Class<?> clazz = (Class<?>) (type instanceof ParameterizedType ?
            ((ParameterizedType) type).getRawType() : type);
        try {
            final Field f = clazz.getDeclaredField(name);
            // A type variable is resolved only when the caller passes a parameterized type that
            // supplies it. For example, for class User extends Base<String> with Base<T> declaring
            // "T id", the lookup fails in User, retries with Base<String>, and returns String.
            // Otherwise the erased field type is returned.
            if (f.getGenericType() instanceof TypeVariable && type instanceof ParameterizedType) {
                // e.g. the class contains a field defined it with type parameter "T"
                final TypeVariable<?>[] classTypeVariables = clazz.getTypeParameters();
                for (int index = 0; index < classTypeVariables.length; index++) {
                    if (classTypeVariables[index].equals(f.getGenericType())) {
                        // e.g. resolve the type parameter "T" to the actual type
                        // e.g. "ExampleClass<String>" will transform the return value
                        // to the String class.
                        final Type resolved = ((ParameterizedType) type).getActualTypeArguments()[index];
                        // handle resolved parameters ex. "A<B<C>>" => "A<B>" => "A"
                        return (Class<?>) (resolved instanceof ParameterizedType ?
                                ((ParameterizedType) resolved).getRawType() : resolved);
                    }
                }
            }
            return f.getType();
        } catch (final NoSuchFieldException | SecurityException e) {
            // look for a field defined in the parent class's definition
            if (clazz.getGenericSuperclass() == null) {
                // Null is returned when no field of that name exists anywhere in the hierarchy.
                // Object and interfaces have no generic superclass.
                return null;
            }
            return getFieldType(clazz.getGenericSuperclass(), name);
        }
    }

    /**
     * This does not analyze anything. It throws until the tenant class has gone through analyze.
     */
    public Class<?> getOrganizationEntityClass() {
        if (this.organizationClass == null) {
            throw new FatalRuntimeException("No Organization class analyzed so far.");
        }
        return this.organizationClass;
    }
    
    /**
     * Get list of AuditedProperty for the given class
     * 
     * @param clazz - Class to be analyzed
     * @return Map<String, AuditedProperty> if found Collections.emptyMap() otherwise
     */
    @Nonnull
    public Map<String, AuditedProperty> getAuditedProperties(@Nonnull final Class<?> clazz) {
    	// For classes that are not audited, no map is stored and an empty map is returned.
    	final Map<String, AuditedProperty> properties = this.auditedGettersByClass.get(analyze(clazz));
    	if (properties == null) {
    		return Collections.emptyMap();
    	}
    	return Collections.unmodifiableMap(properties);
    }
 
    /**
     * Get AuditedProperty for the property name.
     * 
     * @param name - Property name
     * @return AuditedProperty if found otherwise null
     */
    @Nullable
    public AuditedProperty getAuditedProperty(@Nonnull final Class<?> clazz, @Nonnull final String name) {
    	return getAuditedProperties(clazz).get(name);
    }
    
    /**
     * Get Object Type for the given class
     * 
     * @param clazz - Class for which to find the ObjectType
     * @return ObjectType as string. Null if not found
     */
    @Nullable
    public String getObjectType(@Nonnull final Class<?> clazz) {
        return this.auditedObjectTypeByClass.get(analyze(clazz));
    }
    
    /**
     * Check if the given class audits another entity
     * 
     * @param clazz - Class to be analyzed
     * @return true/false
     */
    public boolean isAuditingOtherEntity(@Nonnull final Class<?> clazz) {
        return this.classesWithAuditForObject.contains(analyze(clazz));
    }

    /**
     * Check if the given class audits entity by linking to other entities
     *
     * @param clazz - Class to be analyzed
     * @return true/false
     */
    public boolean isAuditingLinkedEntities(@Nonnull final Class<?> clazz) {
        return this.classesWithLink.contains(analyze(clazz));
    }

    /**
     * Get the ObjectId getter
     * 
     * @param clazz - Class to be analyzed
     * @return The field representation of ObjectId property or null
     */
    @Nullable
    public Property getObjectIdProperty(@Nonnull final Class<?> clazz) {
    	return this.objectIdGetterByClass.get(analyze(clazz));
    }

    /**
     * Get the linked ObjectId getter
     * @param clazz - Class to be analyzed
     * @return The field representation of ObjectId property or null
     */
    @Nullable
    public Property getLinkedObjectIdProperty(@Nonnull final Class<?> clazz) {
    	return this.linkedObjectIdGetterByClass.get(analyze(clazz));
    }

    @Nullable
    public Class<?> getLinkedClass(@Nonnull final Class<?> clazz) {
        // This maps the linked type name back to its class. It is null when no analyzed class
        // currently holds that type.
        return this.objectTypeByClass.inverse().get(this.linkedObjectTypeByClass.get(analyze(clazz)));
    }

    /* Get softdeleted method name , deleted value and undeleted value */
    @Nullable
    public SoftDeleteProperty getSoftDeletedValueAndAccessor(@Nonnull final Class<?> clazz) {
    	return this.softDeleteByClass.get(analyze(clazz));
    }

    @Nonnull
    public Map<IdentifierKey, IdentifierProperty> getIdentifierProperties(@Nonnull final Class<?> entityType) {
    	// entityType must be an audited class. For other classes no identifier map is stored, and
    	// Collections.unmodifiableMap rejects the missing map with a NullPointerException.
    	return Collections.unmodifiableMap(this.identifierGetterByClass.get(analyze(entityType)));
    }
    
    @Nonnull
    public IdentifierProperty getIdentifierProperty(@Nonnull final Class<?> entityType, @Nonnull final Class<?> idType) {
    	// Lookup is by the exact declared field type. A class whose id field is a long is not
    	// found with Long.class.
    	return getIdentifierProperties(analyze(entityType)).get(new IdentifierKey(entityType, idType));
    }

    /**
     * Get the primary key identifier of the entity
     * 
     * @param entityType Type of the entity
     * @return Identifier marked as primary key
     */
    @Nonnull
    public IdentifierProperty getPrimaryIdentifierProperty(@Nonnull final Class<?> entityType) {
    	for (final IdentifierProperty identifierProperty : getIdentifierProperties(analyze(entityType)).values()) {
    		if (identifierProperty.isPrimaryKey()) {
    			return identifierProperty;
    		}
    	}
    	throw new IllegalStateException("Entity does not have primary key identifier : " + entityType);
    }
    
    /**
     * Gets the secondary identifiers for the Entity
     * 
     * @param entityType Type of the entity
     * @return Identifiers of the entity
     */
    @Nonnull
    public Map<IdentifierKey, IdentifierProperty> getSecondaryIdentifierProperty(@Nonnull final Class<?> entityType) {
		final Map<IdentifierKey, IdentifierProperty> secondaryProperties = new HashMap<>();
    	for (final Map.Entry<IdentifierKey, IdentifierProperty> entry : getIdentifierProperties(analyze(entityType)).entrySet()) {
    		if (!entry.getValue().isPrimaryKey()) {
    			secondaryProperties.put(entry.getKey(), entry.getValue());
    		}
    	}
    	return secondaryProperties;
    }

    
    /**
     * Get OrganizationId field
     *
     * @param clazz - Class to be analyzed
     * @return Field representation of organization id or null if it is indirectly pointed
     */
    @Nullable
    public OrganizationIdProperty getOrganizationIdProperty(@Nonnull final Class<?> clazz) {
        return this.organizationIdGetterByClass.get(analyze(clazz));
    }

    @Nullable
    public ObjectNameProperty getObjectNameProperty(@Nonnull final Class<?> clazz) {
        return objectNameGetterByClass.get(analyze(clazz));
    }

    @Nullable
    public PropertyPointer<ObjectNameProperty> getObjectNamePropertyPointer(@Nonnull final Class<?> clazz) {
        return this.indirectObjectNameGetterByClass.get(analyze(clazz));
    }

    @Nullable
    public PropertyPointer<OrganizationIdProperty> getOrganizationIdPropertyPointer(@Nonnull final Class<?> clazz) {
        return this.indirectOrganizationIdGetterByClass.get(analyze(clazz));
    }

    /**
     * Verifies if the object type of the class is indirectly referred to by other classes
     * @param clazz - Class to be analyzed
     * @return true if is indirectly referred too
     */
    public boolean isIndirectlyReferenced(@Nonnull final Class<?> clazz) {
        // This is true only once some referring class has itself been analyzed.
        final String objectType = this.objectTypeByClass.get(analyze(clazz));
        return null != objectType && indirectlyReferredObjectTypes.contains(objectType);
    }
    
    /**
     * Verifies if the class has been analyzed i.e. annotation scanned
     * @param clazz - Class to be analyzed
     * @return true if has been analyzed
     */
    public boolean isAnalyzed(@Nonnull final Class<?> clazz) {
        // This does not trigger analysis. It is also true for classes that were seen but are not
        // audited.
        return this.analyzedClasses.contains(clazz);
    }
}
