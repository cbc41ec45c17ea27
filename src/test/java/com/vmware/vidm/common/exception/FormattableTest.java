package com.vmware.vidm.common.exception;

import static org.testng.Assert.assertEquals;

import java.util.List;

import org.testng.annotations.Test;

public class FormattableTest {

    static class TenantNotFoundException extends FormattableRuntimeException {
        TenantNotFoundException() {
            super("tenant.not.found");
        }
    }

    @Test
    public void exceptionAddParameterChainsAsTheSubclassAndKeepsTheOrder() {
        TenantNotFoundException exception = new TenantNotFoundException()
                .addParameter("tenant", "acme")
                .addParameter("attempt", 3);

        assertEquals(exception.getParametersAsStringArray(), new String[] {"acme", "3"});
        assertEquals(List.copyOf(exception.getParameters().keySet()), List.of("tenant", "attempt"));
    }

    @Test
    public void implAddParameterChainsAndKeepsTheOrder() {
        FormattableImpl formattable = new FormattableImpl("key")
                .addParameter("z", "first")
                .addParameter("a", 1);

        assertEquals(formattable.getParametersAsStringArray(), new String[] {"first", "1"});
    }
}
