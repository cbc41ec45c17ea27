/*
 * Collects add and delete association operations into one bulk request. The list starts empty
 * rather than null, so the with-methods can append straight away, while setOperations swaps in the
 * caller's list by reference. Equality and hash code cover the operation list, in order, plus
 * superclass state.
 */
package com.vmware.vidm.accesscontrol;

import com.vmware.vidm.common.media.AbstractMediaType;

import io.swagger.v3.oas.annotations.media.Schema;

import java.util.ArrayList;
import java.util.List;

import org.apache.commons.lang3.builder.EqualsBuilder;
import org.apache.commons.lang3.builder.HashCodeBuilder;

@Schema(name = "RuleSetAssociationsBulkRequest",
        description = "Associate Ruleset media")
public class RuleSetAssociationsBulkRequestMedia extends AbstractMediaType {
    public static final String MEDIA_TYPE = "application/vnd.vmware.vidm.accesscontrol.ruleset.associations.bulk.request+json";
    private List<AssociationOperationRequestTO> operations = new ArrayList<>();

    @Schema(description = "List of Add/Delete Association operations")
    public List<AssociationOperationRequestTO> getOperations() {
        return operations;
    }

    public void setOperations(List<AssociationOperationRequestTO> operations) {
        this.operations = operations;
    }

    /**
     * Appends to the current list rather than replacing it, so two calls with lists of two and
     * three items leave five operations. After setOperations with null or an unmodifiable list,
     * this method and withOperation throw instead.
     */
    public RuleSetAssociationsBulkRequestMedia withOperations(List<AssociationOperationRequestTO> operations) {
        this.operations.addAll(operations);
        return this;
    }

    public RuleSetAssociationsBulkRequestMedia withOperation(AssociationOperationRequestTO operation) {
        // Adds one operation at the end; duplicates are kept.
        this.operations.add(operation);
        return this;
    }

    @Override
    public boolean equals(Object o) {
        if (this == o)
        {
            return true;
        }
        if (o == null || o.getClass() != this.getClass())
        {
            return false;
        }

        RuleSetAssociationsBulkRequestMedia that = (RuleSetAssociationsBulkRequestMedia) o;

        return new EqualsBuilder()
                .appendSuper(super.equals(o))
                .append(operations, that.operations)
                .isEquals();
    }

    @Override
    public int hashCode() {
        return new HashCodeBuilder(17, 37)
                .appendSuper(super.hashCode())
                .append(operations)
                .toHashCode();
    }
}
