/*
 * Groups strings into five named sets, each starting empty; getters return the live sets, so
 * callers fill them in place and nothing stops one string from appearing in several sets.
 */
package com.vmware.vidm.accesscontrol.helper;

import java.util.HashSet;
import java.util.Set;

public class ClientClassification {

    private Set<String> specialScopedAndInternalClients = new HashSet<>();

    private Set<String> apiClients = new HashSet<>();

    private Set<String> emergencyClients = new HashSet<>();

    private Set<String> otherClients = new HashSet<>();

    private Set<String> notFoundClients = new HashSet<>();

    public Set<String> getSpecialScopedAndInternalClients() {
        return specialScopedAndInternalClients;
    }

    public Set<String> getApiClients() {
        return apiClients;
    }

    public Set<String> getEmergencyClients() {
        return emergencyClients;
    }

    public Set<String> getOtherClients() {
        return otherClients;
    }

    public Set<String> getNotFoundClients() {
        return notFoundClients;
    }
}
