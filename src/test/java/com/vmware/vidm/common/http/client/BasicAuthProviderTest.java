package com.vmware.vidm.common.http.client;

import static org.testng.Assert.assertEquals;

import java.util.Optional;

import org.testng.annotations.Test;

public class BasicAuthProviderTest {

    @Test
    public void authorizationIsBasicWithBase64OfUserColonPassword() {
        assertEquals(new BasicAuthProvider(new BasicCredentials("client", "s3cret:\u00e9")).getAuthorization().join(),
                Optional.of("Basic Y2xpZW50OnMzY3JldDrDqQ=="));
        assertEquals(new BasicAuthProvider(new BasicCredentials("client", null)).getAuthorization().join(),
                Optional.of("Basic Y2xpZW50Og=="));
    }

    @Test
    public void noAuthorizationWithoutCredentialsOrUserName() {
        assertEquals(new BasicAuthProvider(null).getAuthorization().join(), Optional.empty());
        assertEquals(new BasicAuthProvider(new BasicCredentials(null, "pw")).getAuthorization().join(),
                Optional.empty());
    }
}
