/*
 * Holds the page size for resource evaluation, which withPageSize always keeps between 1 and
 * MAX_ALLOWED_PAGE_SIZE and sets to DEFAULT_PAGE_SIZE when no usable value is given.
 */
package com.vmware.vidm.usergroup.calculator.provisioning.evaluation.model;

import java.util.Optional;

public class EvaluationCalculatorConfig {
    public static final String PAGE_SIZE_PROPERTY_NAME = "pageLimit";
    public static final int DEFAULT_PAGE_SIZE = 500;
    public static final int MAX_ALLOWED_PAGE_SIZE = 10000;
    private int pageSize;

    public int getPageSize() {
        return pageSize;
    }

    /**
     * Absent or non-positive values give 500 and larger values are capped: 0 gives 500, 250 stays
     * 250 and 20000 gives 10000.
     */
    public EvaluationCalculatorConfig withPageSize(Optional<Integer> pageSizeOpt) {
        pageSize = pageSizeOpt.filter(p -> p > 0).map(p -> p <= MAX_ALLOWED_PAGE_SIZE ? p : MAX_ALLOWED_PAGE_SIZE).orElse(DEFAULT_PAGE_SIZE);

        return this;
    }

    @Override
    public String toString() {
        return "EvaluationCalculatorConfig{" +
                "pageSize=" + pageSize +
                '}';
    }
}
