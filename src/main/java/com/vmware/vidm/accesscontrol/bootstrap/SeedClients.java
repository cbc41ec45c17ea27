package com.vmware.vidm.accesscontrol.bootstrap;

import java.util.ArrayList;
import java.util.List;

/**
 * The OAuth2 clients seeded at start-up, as read from the seed client file (Gson) or built from
 * the configured broker clients.
 */
public class SeedClients {

    private List<SeedClient> clients = new ArrayList<>();

    public SeedClients() {
    }

    /**
     * The live list; a file without "clients" gives an empty list.
     */
    public List<SeedClient> getClients() {
        if (clients == null) {
            clients = new ArrayList<>();
        }
        return clients;
    }

    /**
     * One seeded client: id, plain secret and space-separated scopes.
     */
    public static class SeedClient {
        private String clientId;
        private String clientSecret;
        private String scopes;

        public SeedClient() {
        }

        public SeedClient(String clientId, String clientSecret, String scopes) {
            this.clientId = clientId;
            this.clientSecret = clientSecret;
            this.scopes = scopes;
        }

        public String getClientId() {
            return clientId;
        }

        public String getClientSecret() {
            return clientSecret;
        }

        public String getScopes() {
            return scopes;
        }
    }
}
