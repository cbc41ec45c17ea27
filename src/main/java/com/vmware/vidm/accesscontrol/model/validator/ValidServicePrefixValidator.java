/*
 * Checks that every resource, action and condition key in a ServiceMetadata template names the
 * metadata's own service prefix. Three predicates compare that prefix, ignoring case, with what
 * ServicePrefixExtractor pulls out of each string. isValid requires all of them to hold for every
 * template element, so an empty template passes.
 */
package com.vmware.vidm.accesscontrol.model.validator;

import com.vmware.vidm.accesscontrol.model.ServiceMetadata;
import com.vmware.vidm.accesscontrol.utils.ServicePrefixExtractor;

import jakarta.validation.ConstraintValidator;
import jakarta.validation.ConstraintValidatorContext;

import java.util.function.Predicate;

import org.apache.commons.lang3.StringUtils;

public class ValidServicePrefixValidator implements ConstraintValidator<ValidServicePrefix, ServiceMetadata> {

  @Override
  public void initialize(ValidServicePrefix constraintAnnotation) {
    // Do nothing
  }

  @Override
  public boolean isValid(final ServiceMetadata serviceMetadata, final ConstraintValidatorContext context) {
    final String prefix = serviceMetadata.getServicePrefix();
    // A bare * resource passes for any prefix; with prefix Svc, vrn:svc:x gives svc and passes,
    // while vrn:other:x fails.
    final Predicate<String> resourcePredicate = item -> ServicePrefixExtractor.isWildCardResource(item) ||
      StringUtils.equalsIgnoreCase(prefix, ServicePrefixExtractor.fromResource(item));
    final Predicate<String> actionPredicate = item -> StringUtils.equalsIgnoreCase(prefix,
      ServicePrefixExtractor.fromAction(item));
    final Predicate<String> conditionKeyPredicate = item -> StringUtils.equalsIgnoreCase(prefix,
      ServicePrefixExtractor.fromConditionKey(item));

    return serviceMetadata
      .getMetadataTemplate()
      .stream()
      .allMatch(element -> element.getResources().stream().allMatch(resourcePredicate) &&
        element.getActions().stream().allMatch(actionPredicate) &&
        (
          element.getConditionKeys() == null ||
            element.getConditionKeys().stream().allMatch(conditionKeyPredicate)
        )
      );

  }
}
