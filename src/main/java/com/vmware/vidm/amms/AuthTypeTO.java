/*
 * A plain mutable transfer object. Each field has a getter and a setter that store and return it
 * with no checks and no defaults.
 */
package com.vmware.vidm.amms;

import java.util.UUID;

/**
 * An auth type as the services use it: its id, name, SAML authn context, the service and implementation behind
 * it, and which associations (directory, network, EAS, EKS) an authentication method of this type requires.
 */
public class AuthTypeTO {
    /**
     * Null until it is set, as is each string field.
     */
    private UUID id;
    private String name;
    private String samlAuthnContext;
    private String service;
    private String implementation;
    /**
     * The four required flags default to false. An instance whose flag setters were never called
     * therefore requires no directory, network, EAS or EKS association.
     */
    private boolean directoryRequired;
    private boolean networkRequired;
    private boolean easRequired;
    private boolean eksRequired;

    public UUID getId() {
        return id;
    }

    public void setId(UUID id) {
        this.id = id;
    }

    public String getName() {
        return name;
    }

    public void setName(String name) {
        this.name = name;
    }

    public String getSamlAuthnContext() {
        return samlAuthnContext;
    }

    public void setSamlAuthnContext(String samlAuthnContext) {
        this.samlAuthnContext = samlAuthnContext;
    }

    public String getService() {
        return service;
    }

    public void setService(String service) {
        this.service = service;
    }

    public String getImplementation() {
        return implementation;
    }

    public void setImplementation(String implementation) {
        this.implementation = implementation;
    }

    public boolean isDirectoryRequired() {
        return directoryRequired;
    }

    public void setDirectoryRequired(boolean directoryRequired) {
        this.directoryRequired = directoryRequired;
    }

    public boolean isNetworkRequired() {
        return networkRequired;
    }

    public void setNetworkRequired(boolean networkRequired) {
        this.networkRequired = networkRequired;
    }

    public boolean isEasRequired() {
        return easRequired;
    }

    public void setEasRequired(boolean easRequired) {
        this.easRequired = easRequired;
    }

    public boolean isEksRequired() {
        return eksRequired;
    }

    public void setEksRequired(boolean eksRequired) {
        this.eksRequired = eksRequired;
    }
}
