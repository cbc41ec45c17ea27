/*
 * Returns the outcome of each bulk association operation as a list. The list is null until set,
 * and both setOperations and withOperations replace it by reference instead of copying, so a
 * caller that later changes its list changes this response too. Equality and hash code use the
 * list plus superclass state.
 */
package com.vmware.vidm.accesscontrol;

import com.vmware.vidm.common.media.AbstractMediaType;

import io.swagger.v3.oas.annotations.media.Schema;

import java.util.List;

import org.apache.commons.lang3.builder.EqualsBuilder;
import org.apache.commons.lang3.builder.HashCodeBuilder;

@Schema(name = "RuleSetAssociationsBulkResponse",
        description = "Associate Ruleset media response")
public class RuleSetAssociationsBulkResponseMedia extends AbstractMediaType {
    public static final String MEDIA_TYPE = "application/vnd.vmware.vidm.accesscontrol.ruleset.associations.bulk.response+json";
    private List<AssociationOperationResponseTO> operations;

    @Schema(description = "List of Add/Delete Association operations")
    public List<AssociationOperationResponseTO> getOperations() {
        return operations;
    }

    public void setOperations(List<AssociationOperationResponseTO> operations) {
        this.operations = operations;
    }

    /**
     * Unlike withOperations on the request media, this replaces the whole list, so a second call
     * drops the operations given in the first.
     */
    public RuleSetAssociationsBulkResponseMedia withOperations(List<AssociationOperationResponseTO> operations) {
        this.operations = operations;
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

        RuleSetAssociationsBulkResponseMedia that = (RuleSetAssociationsBulkResponseMedia) o;

        // List equality is order-sensitive: the same responses in a different order make two
        // responses unequal.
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
