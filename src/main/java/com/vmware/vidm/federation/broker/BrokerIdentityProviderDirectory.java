package com.vmware.vidm.federation.broker;

import java.util.UUID;

/**
 * Id and name of one directory an identity provider serves. The name is empty when the directory is
 * not known to the user group service.
 */
public class BrokerIdentityProviderDirectory {

    private final UUID id;
    private final String name;

    public BrokerIdentityProviderDirectory(UUID id, String name) {
        this.id = id;
        this.name = name;
    }

    public UUID getId() {
        return id;
    }

    public String getName() {
        return name;
    }
}
