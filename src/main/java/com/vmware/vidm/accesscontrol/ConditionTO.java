/*
 * Describes one access condition as a key, an operator and a list of values, and Jackson ignores
 * unknown JSON properties when reading it. Each with* method delegates to the matching setter and
 * returns this, so a condition can be built in one chain. equals, hashCode and toString are all
 * based on the same three fields.
 */
package com.vmware.vidm.accesscontrol;

import com.fasterxml.jackson.annotation.JsonIgnoreProperties;

import io.swagger.v3.oas.annotations.media.Schema;

import java.util.List;
import java.util.Objects;

@Schema(name = "Condition")
@JsonIgnoreProperties(ignoreUnknown = true)
public class ConditionTO {

    private String conditionKey;
    private String operator;
    /**
     * The list is kept by reference, so if the caller later changes it, this condition and its
     * hash code change too.
     */
    private List<String> values;

    @Schema(example = "\"fed:deviceType\"",
            description = "The condition key name",
            requiredMode = Schema.RequiredMode.REQUIRED
    )
    public String getConditionKey() {
        return conditionKey;
    }

    public void setConditionKey(String conditionKey) {
        this.conditionKey = conditionKey;
    }

    @Schema(example = "\"Excludes, Equals\"",
            description = "The operator name",
            requiredMode = Schema.RequiredMode.REQUIRED
    )
    public String getOperator() {
        return operator;
    }

    public void setOperator(String operator) {
        this.operator = operator;
    }

    @Schema(example = "[\"ANY\", \"iOS\"]",
            description = "The condition values",
            requiredMode = Schema.RequiredMode.REQUIRED
    )
    public List<String> getValues() {
        return values;
    }

    public void setValues(List<String> values) {
        this.values = values;
    }

    /**
     * Example chain: new ConditionTO().withConditionKey(k).withOperator("Equals").withValues(v).
     */
    public ConditionTO withConditionKey(String conditionKey) {
        this.setConditionKey(conditionKey);
        return this;
    }

    public ConditionTO withOperator(String operator) {
        this.setOperator(operator);
        return this;
    }

    public ConditionTO withValues(List<String> values) {
        this.setValues(values);
        return this;
    }


    @Override
    public String toString() {
        // Prints "null" when values is not set, since String.join throws NullPointerException on
        // a null list. Example output: conditionKey=k; operator=Equals; values=ANY,iOS
        return "conditionKey=" + conditionKey +
                "; operator=" + operator +
                "; values=" + (values == null ? "null" : String.join(",", values));

    }

    @Override
    public boolean equals(Object o) {
        if (this == o)
            return true;

        // Comparing classes with getClass rejects subclasses, and the null check runs before that
        // so o.getClass() is never called on null.
        if (o == null || getClass() != o.getClass())
            return false;

        ConditionTO that = (ConditionTO) o;

        // A null field equals only a null field. values is compared with List.equals, so order
        // matters: [ANY, iOS] does not equal [iOS, ANY].
        return Objects.equals(conditionKey, that.conditionKey)
                && Objects.equals(operator, that.operator)
                && Objects.equals(values, that.values);
    }

    @Override
    public int hashCode() {
        // This hashes the same fields, in the same way, as equals, so equal conditions always hash
        // alike.
        return Objects.hash(conditionKey, operator, values);
    }
}
