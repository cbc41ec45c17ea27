package com.vmware.vidm.common.vertx.processors;

import static org.testng.Assert.assertEquals;
import static org.testng.Assert.assertNull;

import jakarta.ws.rs.GET;
import jakarta.ws.rs.Path;

import java.lang.reflect.Method;
import java.util.Map;

import org.testng.annotations.Test;

public class PathProcessorTest {

    @Path("/users")
    public static class UsersResource {
        @GET
        @Path("/{id}/roles")
        public String roles() {
            return "";
        }

        @GET
        public String list() {
            return "";
        }
    }

    public static class NoPathResource {
        @GET
        public String get() {
            return "";
        }
    }

    @Test
    public void classPathAndEachAnnotatedMethodPathAreKeptApart() throws Exception {
        ProcessResult<String[]> result = new PathProcessor().visit(UsersResource.class);

        assertEquals(result.getDefaultValue(), new String[] {"/users"});
        Map<Method, String[]> methods = result.getMethodValuesMap();
        assertEquals(methods.size(), 1);
        assertEquals(methods.get(UsersResource.class.getMethod("roles")), new String[] {"/{id}/roles"});
    }

    @Test
    public void classWithoutPathHasNoParentPath() {
        ProcessResult<String[]> result = new PathProcessor().visit(NoPathResource.class);

        assertNull(result.getDefaultValue());
        assertEquals(result.getMethodValuesMap().size(), 0);
    }
}
