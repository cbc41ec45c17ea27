package com.vmware.vidm.usergroup.calculator.migration.reporter.impl;

import com.unboundid.scim2.common.GenericScimResource;
import com.unboundid.scim2.common.messages.PatchRequest;
import com.unboundid.scim2.server.utils.ResourceTypeDefinition;
import com.vmware.vidm.usergroup.calculator.migration.model.diff.DiffAttributeMapping;
import com.vmware.vidm.usergroup.calculator.migration.model.diff.DiffType;
import com.vmware.vidm.usergroup.calculator.migration.model.diff.UserDiff;
import com.vmware.vidm.usergroup.calculator.migration.model.diff.UserIdentifyingInfo;
import com.vmware.vidm.usergroup.calculator.migration.report.serializer.DiffSerializationConstants;
import com.vmware.vidm.usergroup.model.exceptions.migration.MigrationCalculationException;
import com.vmware.vidm.usergroup.provisioning.service.AdapterService;

import jakarta.annotation.Nullable;
import jakarta.annotation.PostConstruct;

import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Optional;
import java.util.Set;
import java.util.stream.Collectors;

import javax.annotation.ParametersAreNonnullByDefault;

import org.apache.commons.lang3.tuple.Pair;
import org.springframework.stereotype.Component;

/**
 * Class responsible for creating different diff of user entity.
 */
@Component
@ParametersAreNonnullByDefault
public class UserDiffCreator extends AbstractDiffCreator {
   /**
    * The complex "name" attribute is handed to the reporting diff as its two sub-attributes, given
    * name and family name, rather than as one value.
    */
   private static final Map<String, List<DiffAttributeMapping>> USER_CUSTOM_HANDLING_ATTRIBUTES_MAP =
      Map.of(
         "name",
         List.of(
            new DiffAttributeMapping("name.givenName"),
            new DiffAttributeMapping("name.familyName")
         )
      );

   /**
    * Null stands for "nothing to report"; createExistingDiff turns it into an empty Optional
    * through Optional.map.
    */
   public static final UserDiff NO_DIFF = null;

   /**
    * Assigned once after injection and reused for every patch request; it is null until
    * setResourceTypeDefinition has run.
    */
   private ResourceTypeDefinition resourceTypeDefinition;

   public UserDiffCreator(final AdapterService adapterService) {
      super(adapterService);
   }

   /**
    * Runs after construction, when adapterService from the superclass is already set.
    */
   @PostConstruct
   protected void setResourceTypeDefinition() {
      resourceTypeDefinition = adapterService.buildUserResourceTypeDefinition();
   }

   /**
    * Returns diff object {@link UserDiff} for user resource already present in UGS when compared to the downstream system.
    *
    * @param userResourceFromTarget user resource from downstream system
    * @param userResourceFromScim   user resource from Scim system
    * @param attributesToIgnore     list of attributes to ignore while creating diff
    * @return an instance of {@link Optional} containing {@link UserDiff} if difference exists, else an empty {@link Optional}.
    */
   Optional<UserDiff> createExistingDiff(final GenericScimResource userResourceFromTarget,
                                         final GenericScimResource userResourceFromScim,
                                         final Set<String> attributesToIgnore) {
      // An empty patch request yields an empty result without building a diff, and a NO_DIFF from
      // buildUserDiff also becomes empty here.
      return adapterService.generateGenericPatchRequest(resourceTypeDefinition, userResourceFromTarget,
         userResourceFromScim)
         .map(patchRequest -> buildUserDiff(userResourceFromTarget, userResourceFromScim, patchRequest,
            attributesToIgnore));
   }

   /**
    * Returns {@link UserDiff} for users present in the target system but missing in UGS
    *
    * @param userResourceFromTarget user resource from given target system.
    * @return user diff object
    */
   UserDiff createMissingDiff(final GenericScimResource userResourceFromTarget) {
      //PatchRequest to add all attributes
      Optional<PatchRequest> patchRequest = adapterService.generateGenericPatchRequest(resourceTypeDefinition, EMPTY_GENERIC_SCIM_RESOURCE,
         userResourceFromTarget);

      // Unlike createExistingDiff, an empty patch against an empty resource is an error here, not
      // "no diff", so the batch fails instead of reporting a MISSING user without attributes.
      if (patchRequest.isEmpty()) {
         throw new MigrationCalculationException("Empty patch request while constructing missing user diff for user id : " + userResourceFromTarget.getId());
      }

      // The target resource is the target side and the null resource the SCIM side, so only target
      // values are expected in the result.
      Map<DiffReportKey, Map<String, String>> diffMap = getReportingDiffAsMap(NULL_GENERIC_SCIM_RESOURCE,
         userResourceFromTarget, patchRequest.get(), USER_CUSTOM_HANDLING_ATTRIBUTES_MAP, INCLUDE_ALL_ATTRIBUTES);

      // The additional custom attributes are merged after the diff values, so on a shared report
      // name the custom attribute's value wins.
      Map<String, String> targetValuesMap = diffMap.getOrDefault(DiffReportKey.TARGET_SYSTEM_VALUES, new HashMap<>());
      //additional custom attributes from target
      targetValuesMap.putAll(getAttributeMapForAdditionalCustomAttributes(userResourceFromTarget,
         DiffSerializationConstants.USER_SPECIFIC_ADDITIONAL_CUSTOM_ATTRIBUTES_FOR_REPORTING));

      // A MISSING diff carries only downstream data; no SCIM identifying info or attributes are
      // set.
      return new UserDiff()
         .withDiffType(DiffType.MISSING)
         .withDownstreamUserIdentifyingInfo(getUserIdentifyingInfo(userResourceFromTarget))
         .withDownstreamAttributes(targetValuesMap);
   }

   /**
    * Returns diff for new users
    *
    * @param userResourceFromUgs user resource that is in UGS but not in Target system.
    * @return user diff object
    */
   UserDiff createNewDiff(final GenericScimResource userResourceFromUgs) {
      //PatchRequest to add all attributes
      Optional<PatchRequest> patchRequest = adapterService.generateGenericPatchRequest(resourceTypeDefinition, EMPTY_GENERIC_SCIM_RESOURCE,
         userResourceFromUgs);

      // Same rule as for missing users: an empty patch here fails the batch.
      if (patchRequest.isEmpty()) {
         throw new MigrationCalculationException("Empty patch request while constructing new user diff for user id : " + userResourceFromUgs.getId());
      }

      // Mirror of createMissingDiff: the UGS resource is the SCIM side and the null resource the
      // target side.
      Map<DiffReportKey, Map<String, String>> diffMap = getReportingDiffAsMap(userResourceFromUgs, NULL_GENERIC_SCIM_RESOURCE,
         patchRequest.get(), USER_CUSTOM_HANDLING_ATTRIBUTES_MAP, INCLUDE_ALL_ATTRIBUTES);

      // No additional custom attributes are added for NEW diffs, because those are read from the
      // target resource.
      Map<String, String> ugsValuesMap = diffMap.getOrDefault(DiffReportKey.SCIM_SYSTEM_VALUES, new HashMap<>());

      return new UserDiff()
         .withDiffType(DiffType.NEW)
         .withScimUserIdentifyingInfo(getUserIdentifyingInfo(userResourceFromUgs))
         .withScimAttributes(ugsValuesMap);
   }

   /**
    * Returns an instance of {@link UserIdentifyingInfo} by extracting values for user identifying attributes from
    * the given user resource.
    *
    * @param genericScimResource generic SCIM representation of the user resource
    * @return an instance of {@link UserIdentifyingInfo} by extracting values for user identifying attributes
    */
   UserIdentifyingInfo getUserIdentifyingInfo(final GenericScimResource genericScimResource) {
      // Both sides of an EXISTING diff use this same extraction, so their identifying fields line
      // up one to one.
      return new UserIdentifyingInfo()
         .withDistinguishedName(extractAttribute(genericScimResource,
            "urn:ietf:params:scim:schemas:extension:ws1b:2.0:User:distinguishedName"))
         .withUserName(extractAttribute(genericScimResource, "userName"))
         .withEmail(extractAttribute(genericScimResource, "emails"))
         .withFirstName(extractAttribute(genericScimResource, "name.givenName"))
         .withLastName(extractAttribute(genericScimResource, "name.familyName"))
         .withExternalId(extractAttribute(genericScimResource, "externalId"));
   }

   /**
    * Returns a map of Diff report name as key and its corresponding value from {@code userResourceFromTarget}
    * for each attribute in the list of {@code additionalCustomAttributes}
    *
    * @param userResourceFromTarget  user resource from target system to extract values from
    * @param additionalCustomAttributes set of non-core attribute mappings for reporting
    * @return a map of Diff report name as key and its corresponding value from {@code userResourceFromTarget}
    * for each attribute in the list of {@code additionalCustomAttributes}
    */
   Map<String, String> getAttributeMapForAdditionalCustomAttributes(final GenericScimResource userResourceFromTarget,
                                                                    final Set<DiffAttributeMapping> additionalCustomAttributes) {
      // Report names must be unique and extracted values non-null, because Collectors.toMap throws
      // on a duplicate key and on a null value.
      return additionalCustomAttributes
         .stream()
         .map(diffAttributeMapping -> Pair.of(diffAttributeMapping.getDiffReportName(),
            extractAttribute(userResourceFromTarget, diffAttributeMapping.getScimAttributeName())))
         .collect(Collectors.toMap(Pair::getLeft, Pair::getRight));
   }

   /**
    * Returns NO_DIFF (null) when nothing differs after ignoring attributes; the caller relies on
    * Optional.map to drop it.
    */
   @Nullable
   private UserDiff buildUserDiff(final GenericScimResource userResourceFromTarget,
                                  final GenericScimResource userResourceFromScim,
                                  final PatchRequest patchRequest,
                                  final Set<String> attributesToIgnore) {
      // The SCIM resource goes first and the target resource second, the reverse of this method's
      // parameter order.
      Map<DiffReportKey, Map<String, String>> diffMap = getReportingDiffAsMap(userResourceFromScim,
         userResourceFromTarget, patchRequest, USER_CUSTOM_HANDLING_ATTRIBUTES_MAP, attributesToIgnore);

      // Both keys are expected to be present; a missing key fails at the isEmpty check below.
      Map<String, String> targetSystemValuesMap = diffMap.get(DiffReportKey.TARGET_SYSTEM_VALUES);
      Map<String, String> ugsValuesMap = diffMap.get(DiffReportKey.SCIM_SYSTEM_VALUES);

      //A diff is not reported if no difference was detected after ignoring skipped attributes
      if (targetSystemValuesMap.isEmpty() && ugsValuesMap.isEmpty()) {
         // The emptiness check runs before the custom attributes are merged in; otherwise every
         // user would appear changed.
         return NO_DIFF;
      }

      //additional custom attributes from target
      targetSystemValuesMap.putAll(getAttributeMapForAdditionalCustomAttributes(userResourceFromTarget,
         DiffSerializationConstants.USER_SPECIFIC_ADDITIONAL_CUSTOM_ATTRIBUTES_FOR_REPORTING));

      return new UserDiff()
         .withDiffType(DiffType.EXISTING)
         .withDownstreamUserIdentifyingInfo(getUserIdentifyingInfo(userResourceFromTarget))
         .withScimUserIdentifyingInfo(getUserIdentifyingInfo(userResourceFromScim))
         .withDownstreamAttributes(targetSystemValuesMap)
         .withScimAttributes(ugsValuesMap);
   }
}
