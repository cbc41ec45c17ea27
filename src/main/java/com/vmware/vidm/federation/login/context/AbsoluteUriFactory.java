/*
 * Functional factory turning a realm string into an absolute URI.
 */
package com.vmware.vidm.federation.login.context;

import java.net.URI;

@FunctionalInterface
public interface AbsoluteUriFactory {
    public URI create(final String realm);
}
