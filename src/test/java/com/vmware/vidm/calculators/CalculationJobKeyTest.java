package com.vmware.vidm.calculators;

import static org.testng.Assert.assertEquals;
import static org.testng.Assert.assertFalse;
import static org.testng.Assert.assertTrue;

import java.util.HashMap;
import java.util.Map;
import java.util.Set;

import org.testng.annotations.Test;

public class CalculationJobKeyTest {

    @Test
    public void keysWithTheSameTenantAndIdFindTheSameMapEntry() {
        Map<CalculationJobKey, String> jobs = new HashMap<>();
        jobs.put(new CalculationJobKey("acme", "user-1"), "job-1");
        jobs.put(new CalculationJobKey("acme"), "job-tenant");

        assertEquals(jobs.get(new CalculationJobKey("acme", "user-1")), "job-1");
        assertEquals(jobs.get(new CalculationJobKey("acme", null)), "job-tenant");
        assertFalse(jobs.containsKey(new CalculationJobKey("acme", "user-2")));
        assertFalse(jobs.containsKey(new CalculationJobKey("other", "user-1")));
    }

    @Test
    public void stringFormIsTenantHashIdOrTenantAlone() {
        assertEquals(new CalculationJobKey("acme", "user-1").toString(), "acme#user-1");
        assertEquals(new CalculationJobKey("acme").toString(), "acme");
    }

    @Test
    public void calculatorTypesWithTheSameValueAreEqual() {
        Set<CalculatorType> types = Set.of(new CalculatorType("prov-eval"));

        assertTrue(types.contains(new CalculatorType("prov-eval")));
        assertFalse(types.contains(new CalculatorType("other")));
    }
}
