/*
 * Walks a parsed SCIM filter tree and checks each comparison value against the attribute path it
 * targets. And, or and not filters recurse with the same parameter. A complex value filter starts
 * a fresh parameter whose path is its bracketed base path, so leaves inside the brackets only add
 * a sub-attribute to it. Leaf comparisons hand their text value and resolved path to the shared
 * ScimPathValidator, and any exception it throws stops the walk. The visitor keeps no state of its
 * own; all context travels in FilterVisitorParameter, and every visit returns null.
 */
package com.vmware.vidm.usergroup.resource.scim2.validator;

import com.fasterxml.jackson.databind.node.TextNode;
import com.fasterxml.jackson.databind.node.ValueNode;
import com.unboundid.scim2.common.Path;
import com.unboundid.scim2.common.exceptions.ScimException;
import com.unboundid.scim2.common.filters.AndFilter;
import com.unboundid.scim2.common.filters.ComplexValueFilter;
import com.unboundid.scim2.common.filters.ContainsFilter;
import com.unboundid.scim2.common.filters.EndsWithFilter;
import com.unboundid.scim2.common.filters.EqualFilter;
import com.unboundid.scim2.common.filters.Filter;
import com.unboundid.scim2.common.filters.FilterVisitor;
import com.unboundid.scim2.common.filters.GreaterThanFilter;
import com.unboundid.scim2.common.filters.GreaterThanOrEqualFilter;
import com.unboundid.scim2.common.filters.LessThanFilter;
import com.unboundid.scim2.common.filters.LessThanOrEqualFilter;
import com.unboundid.scim2.common.filters.NotEqualFilter;
import com.unboundid.scim2.common.filters.NotFilter;
import com.unboundid.scim2.common.filters.OrFilter;
import com.unboundid.scim2.common.filters.PresentFilter;
import com.unboundid.scim2.common.filters.StartsWithFilter;

import jakarta.annotation.Nullable;

class ValidatingFilterVisitor
      implements FilterVisitor<Void, ValidatingFilterVisitor.FilterVisitorParameter> {

   /**
    * Context passed down the tree. pathComponents holds the base path of an enclosing complex
    * filter; when it is null, the filter is treated as top level and each leaf supplies its own
    * path.
    */
   static class FilterVisitorParameter {

      private AbstractScimPathAndFilterValidator.ScimPathValidator scimPathValidator;

      private PathComponents pathComponents;

      FilterVisitorParameter(
            AbstractScimPathAndFilterValidator.ScimPathValidator scimPathValidator, PathComponents pathComponents) {
         this.scimPathValidator = scimPathValidator;
         this.pathComponents = pathComponents;
      }
   }

   @Override
   public Void visit(EqualFilter filter, FilterVisitorParameter filterVisitorParameter) {
      validateFilterValue(filterVisitorParameter,
            filter.getComparisonValue(),
            filter.getAttributePath());
      return null;

   }

   @Override
   public Void visit(NotEqualFilter filter, FilterVisitorParameter filterVisitorParameter) {
      validateFilterValue(filterVisitorParameter,
            filter.getComparisonValue(),
            filter.getAttributePath());
      return null;
   }

   @Override
   public Void visit(ContainsFilter filter, FilterVisitorParameter filterVisitorParameter) {
      validateFilterValue(filterVisitorParameter,
            filter.getComparisonValue(),
            filter.getAttributePath());
      return null;
   }

   @Override
   public Void visit(StartsWithFilter filter, FilterVisitorParameter filterVisitorParameter) {
      validateFilterValue(filterVisitorParameter,
            filter.getComparisonValue(),
            filter.getAttributePath());
      return null;
   }

   @Override
   public Void visit(EndsWithFilter filter, FilterVisitorParameter filterVisitorParameter) {
      validateFilterValue(filterVisitorParameter,
            filter.getComparisonValue(),
            filter.getAttributePath());
      return null;
   }

   /**
    * A presence filter goes through the same check; if its comparison value is not a TextNode, the
    * path is validated with a null value.
    */
   @Override
   public Void visit(PresentFilter filter, FilterVisitorParameter filterVisitorParameter) {
      validateFilterValue(filterVisitorParameter,
            filter.getComparisonValue(),
            filter.getAttributePath());
      return null;
   }

   @Override
   public Void visit(GreaterThanFilter filter, FilterVisitorParameter filterVisitorParameter) {
      validateFilterValue(filterVisitorParameter,
            filter.getComparisonValue(),
            filter.getAttributePath());
      return null;
   }

   @Override
   public Void visit(GreaterThanOrEqualFilter filter, FilterVisitorParameter filterVisitorParameter) {
      validateFilterValue(filterVisitorParameter,
            filter.getComparisonValue(),
            filter.getAttributePath());
      return null;
   }

   @Override
   public Void visit(LessThanFilter filter, FilterVisitorParameter filterVisitorParameter) {
      validateFilterValue(filterVisitorParameter,
            filter.getComparisonValue(),
            filter.getAttributePath());
      return null;
   }

   @Override
   public Void visit(LessThanOrEqualFilter filter, FilterVisitorParameter filterVisitorParameter) {
      validateFilterValue(filterVisitorParameter,
            filter.getComparisonValue(),
            filter.getAttributePath());
      return null;
   }

   @Override
   public Void visit(AndFilter filter, FilterVisitorParameter filterVisitorParameter)
         throws ScimException {
      // Every combined filter gets the same parameter, so inside a complex filter all branches
      // share one base path.
      for (Filter innerFilter : filter.getCombinedFilters()) {
         innerFilter.visit(this, filterVisitorParameter);
      }
      return null;
   }

   @Override
   public Void visit(OrFilter filter, FilterVisitorParameter filterVisitorParameter)
         throws ScimException {
      // As with and, each alternative is validated; a value invalid in any branch fails the whole
      // filter, even if another branch could match.
      for (Filter innerFilter : filter.getCombinedFilters()) {
         innerFilter.visit(this, filterVisitorParameter);
      }
      return null;
   }

   @Override
   public Void visit(NotFilter filter, FilterVisitorParameter filterVisitorParameter)
         throws ScimException {
      // Negation does not change which values are allowed, so the inner filter is validated
      // exactly as if it stood alone.
      filter.getInvertedFilter().visit(this, filterVisitorParameter);
      return null;
   }

   /**
    * For emails[type eq "work"], the base path emails becomes the parameter's path and the inner
    * leaf's path type later becomes its sub-attribute. The normalizer is taken from the validator
    * so both paths are normalized the same way.
    */
   @Override
   public Void visit(ComplexValueFilter filter, FilterVisitorParameter filterVisitorParameter)
         throws ScimException {
      // the filter is expected to look like this 'path[expression]'
      // basePath that is extracted from the filter should be used as attribute path for all filters in the
      // expression
      filter.getValueFilter().visit(this,
            new FilterVisitorParameter(filterVisitorParameter.scimPathValidator,
                  new PathComponents(filter.getAttributePath(),
                        filterVisitorParameter.scimPathValidator.getPathNormalizer())));
      return null;
   }

   private void validateFilterValue(FilterVisitorParameter filterVisitorParameter,
         @Nullable ValueNode valueNode, @Nullable Path filterAttrPath) {
      // the filter parser can produce comparison values of any type; only text values are
      // passed on for validation, all others are validated as null
      String valueToValidate = null;
      // Numbers, booleans and other non-text nodes leave the value null, so the validator sees
      // them as absent.
      if (valueNode instanceof TextNode) {
         valueToValidate = valueNode.textValue();
      }
      PathComponents pathComponents = filterVisitorParameter.pathComponents;
      AbstractScimPathAndFilterValidator.ScimPathValidator scimPathValidator = filterVisitorParameter.scimPathValidator;
      // Inside a complex filter the same PathComponents instance is reused for every leaf, and
      // setSubAttribute overwrites whatever the previous leaf set. Validation therefore has to run
      // before the next leaf is visited, which this method does.
      if (pathComponents == null) {
         // top level filter (different from complex filter) contains its own path
         if (filterAttrPath == null) {
            // A top-level leaf without a path cannot be mapped to any schema field.
            throw new IllegalStateException("No path provided");
         }
         // A new PathComponents is built per top-level leaf, so leaves outside brackets never
         // share sub-attributes.
         pathComponents = new PathComponents(filterAttrPath, scimPathValidator.getPathNormalizer());
      } else if (filterAttrPath != null) {
         // complex filter might contain an attribute succeeding an attribute from the complex path
         pathComponents.setSubAttribute(filterAttrPath.withoutFilters().toString());
      }

      // Runs last, after the value and the final path are both settled.
      scimPathValidator.validate(valueToValidate, pathComponents);
   }

}
