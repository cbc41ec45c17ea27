package com.vmware.vidm.usergroup.resource.scim2.validator;

import com.unboundid.scim2.common.Path;
import com.unboundid.scim2.common.exceptions.BadRequestException;
import com.unboundid.scim2.common.types.Address;
import com.unboundid.scim2.common.types.Email;
import com.unboundid.scim2.common.types.EnterpriseUserExtension;
import com.unboundid.scim2.common.types.Group;
import com.unboundid.scim2.common.types.InstantMessagingAddress;
import com.unboundid.scim2.common.types.Manager;
import com.unboundid.scim2.common.types.Name;
import com.unboundid.scim2.common.types.PhoneNumber;
import com.unboundid.scim2.common.types.Photo;
import com.unboundid.scim2.common.types.UserResource;
import com.vmware.vidm.usergroup.model.exceptions.scim.ScimAttributesConversionException;
import com.vmware.vidm.usergroup.resource.exception.BadResourceAttributeValueFormatException;
import com.vmware.vidm.usergroup.resource.util.UserFieldTrimmer;
import com.vmware.vidm.usergroup.scim2.AccessServiceUserExtensionSchema;
import com.vmware.vidm.usergroup.scim2.WorkspaceUserSchemaExtension;
import com.vmware.vidm.usergroup.scim2.schema.ScimCoreSchema;
import com.vmware.vidm.usergroup.scim2.schema.WorkspaceSchema;

import jakarta.annotation.Nullable;
import jakarta.validation.ConstraintViolationException;
import jakarta.validation.Validator;

import java.net.URI;
import java.util.Collections;
import java.util.Optional;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.stereotype.Component;

/**
 * Validator for SCIM 2 user attributes' values in paths and filters within SCIM. Checks whether values
 * conform to the SCIM user schemas
 */
@Component
public class  UserScimPathAndFilterValidator extends
      AbstractScimPathAndFilterValidator {


   private static final Logger log = LoggerFactory.getLogger(UserScimPathAndFilterValidator.class);

   /**
    * Spring injects both collaborators, and they are handed straight to the base class.
    */
   public UserScimPathAndFilterValidator(Validator validationService, UserFieldTrimmer fieldTrimmer) {
      super(validationService, fieldTrimmer);
   }

   /**
    * Validate a user attribute and its string value
    *
    * @param scimAttributeName - full SCIM attribute name (schema + attribute + sub attribute if found)
    * @param attributeValue - attribute value
    * @throws BadResourceAttributeValueFormatException
    * @throws ConstraintViolationException
    */
   public void validateUserAttributeAndValue(String scimAttributeName, @Nullable String attributeValue)
         throws BadResourceAttributeValueFormatException, ConstraintViolationException {
      // Assigned inside the try so that a malformed attribute name surfaces as a conversion
      // failure naming that attribute, not as the library's BadRequestException.
      PathComponents pathComponents = null;
      try {
         pathComponents = new PathComponents(Path.fromString(scimAttributeName),
               fieldTrimmer::normalizeAttributePath);
      } catch (BadRequestException e) {
         log.warn("Could not convert SCIM attribute name {} to path", scimAttributeName);
         throw ScimAttributesConversionException.withFailConversion(scimAttributeName);
      }
      scimPathValidator.validate(attributeValue, pathComponents);
   }

   /**
    * Get proper object class and method of each properly formatted path in the filter/path.
    *
    * @param pathComponents - attribute+subattribute path of the target resource attribute
    * @return class-method pair, or null if the schema is not a known user schema
    */
   @Override
   @Nullable
   protected AbstractScimPathAndFilterValidator.FieldAndClass getResourceClassAndFieldName(PathComponents pathComponents) {
      // When the path carries no schema, the core User schema is assumed.
      String schemaUrn =
            Optional.ofNullable(pathComponents.getAttributeSchema()).orElse("urn:ietf:params:scim:schemas:core:2.0:User");
      String attributeName = pathComponents.getAttributeName();
      // URN comparisons are exact and case-sensitive, so a schema that matches none of the four
      // branches falls through to null.
      if (schemaUrn.equals("urn:ietf:params:scim:schemas:core:2.0:User")) {
         switch (attributeName) {
            // Complex attributes map to their own type so the sub-attribute is checked against
            // that type's field. Only name and addresses pass an extra sub-attribute name to
            // getSubAttribute.
            case "name":
               return new FieldAndClass(Name.class, getSubAttribute(pathComponents, "givenName"));
            case "phoneNumbers":
               return new FieldAndClass(PhoneNumber.class, getSubAttribute(pathComponents));
            case "emails":
               return new FieldAndClass(Email.class, getSubAttribute(pathComponents));
            case "photos":
               return new FieldAndClass(Photo.class, getSubAttribute(pathComponents));
            case "addresses":
               return new FieldAndClass(Address.class, getSubAttribute(pathComponents, "formatted"));
            case "ims":
               return new FieldAndClass(InstantMessagingAddress.class, getSubAttribute(pathComponents));
            case "groups":
               return new FieldAndClass(Group.class, getSubAttribute(pathComponents));
            default:
               // reject core user schema attributes that are not supported
               if (ScimCoreSchema.UNSUPPORTED_CORE_USER_SCHEMA_FIELDS.contains(attributeName)) {
                  log.warn("Unsupported user attribute {} in filter/path", attributeName);
                  throw ScimAttributesConversionException.withFailConversion(attributeName);
               }
               // Any other core attribute is checked as a field of UserResource, with attribute
               // and sub-attribute joined into one path.
               return new FieldAndClass(UserResource.class, pathComponents.getAttributeWithSubAttribute());
         }
      }
      if (schemaUrn.equals("urn:ietf:params:scim:schemas:extension:enterprise:2.0:User")) {
         // Only manager has a type of its own. Every other enterprise attribute is checked as a
         // field of EnterpriseUserExtension.
         if (ScimCoreSchema.isUserEnterpriseManager(pathComponents.getAttributeNameWithSchema())) {
            return new FieldAndClass(Manager.class, getSubAttribute(pathComponents));
         } else {
            return new FieldAndClass(EnterpriseUserExtension.class, pathComponents.getAttributeWithSubAttribute());
         }
      }
      if (schemaUrn.equals("urn:ietf:params:scim:schemas:extension:ws1b:2.0:User")) {
         if (WorkspaceSchema.isUserCustomAttributeSchema(pathComponents.getAttributeNameWithSchema())) {
            // every custom attribute is validated against the single customAttributes map field
            return new FieldAndClass(WorkspaceUserSchemaExtension.class, "customAttributes");
         }
         return new FieldAndClass(WorkspaceUserSchemaExtension.class, pathComponents.getAttributeWithSubAttribute());
      }
      if (schemaUrn.equals("urn:ietf:params:scim:schemas:extension:ws1b:services:access:2.0:User")) {
         return new FieldAndClass(AccessServiceUserExtensionSchema.class, pathComponents.getAttributeWithSubAttribute());
      }
      // Null tells the caller the schema is not a known user schema. No attribute-level check has
      // been made at this point.
      return null;
   }

   /**
    * Convert resource attribute to the format that is compatible with the proper schemas
    *
    * @param fieldAndClass - class and field information
    * @param pathComponents - attribute + sub-attribute path
    * @param attributeValue - a string value to be used in in comparison/schema validation
    * @return - a converted value, the unchanged value if no conversion applies, or null if no value is given
    * @throws BadResourceAttributeValueFormatException - we have strictly formatter values
    */
   @Nullable
   @Override
   protected Object convertResourceAttributeValue(
         FieldAndClass fieldAndClass,
         PathComponents pathComponents,
         @Nullable String attributeValue)
         throws BadResourceAttributeValueFormatException {
      // custom attributes are stored in a map. Value of the attribute is encapsulated in a node within the map
      if (WorkspaceSchema.isUserCustomAttributeSchema(pathComponents.getAttributeNameWithSchema())) {
         // This runs before the null test, so a custom attribute with no value still yields a
         // one-entry map whose value is null, not null itself. The key is getAttributeName().
         return Collections.singletonMap(pathComponents.getAttributeName(), attributeValue);
      }
      if (attributeValue == null) {
         return null;
      }
      // For active, only "true" or "false" in any letter case is accepted. "True" becomes
      // Boolean.TRUE, while "yes" or "1" is rejected.
      if (fieldAndClass.getObjectClass() == UserResource.class
            && fieldAndClass.getFieldName().equals("active")) {
         if (!attributeValue.equalsIgnoreCase(Boolean.TRUE.toString()) &&
               !attributeValue.equalsIgnoreCase(Boolean.FALSE.toString())) {
            throw BadResourceAttributeValueFormatException.invalidAttributeValueFormat("active");
         }
         return Boolean.valueOf(attributeValue);
      } else if ((fieldAndClass.getObjectClass() == Photo.class
                  && fieldAndClass.getFieldName().equals(("value")))
                  || (fieldAndClass.getObjectClass() == UserResource.class
                        && fieldAndClass.getFieldName().equals("profileUrl"))) {
         // Photo values and profileUrl must parse as a URI. A string with a space, such as "a b",
         // makes URI.create throw, and the error names the full attribute path.
         try {
            return URI.create(attributeValue);
         } catch (IllegalArgumentException ex) {
            log.warn("Invalid photo URI format: {}", encodeInvalidValueForLogging(attributeValue));
            throw BadResourceAttributeValueFormatException
                  .invalidAttributeValueFormat(pathComponents.getAttributeWithSubAttribute());
         }
      }
      // Every other attribute keeps its string form.
      return attributeValue;
   }

}
