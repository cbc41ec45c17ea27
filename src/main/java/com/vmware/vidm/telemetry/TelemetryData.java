/*
 * Aggregate usage snapshot of one instance: client, login, SCIM, API-token, test-login,
 * emergency-token and role-assignment counts, plus a list of per-domain records. Every count is an
 * int field with a plain getter and a setter whose @JsonProperty gives its snake_case key; Jackson
 * applies that explicit name to the whole property, so the getter is serialized under the same
 * key. The class is abstract, like its base, so a concrete subclass supplies setDestination before
 * an instance can be built and handed to TelemetryService.send.
 */
package com.vmware.vidm.telemetry;

import com.fasterxml.jackson.annotation.JsonProperty;

import java.util.List;

public abstract class TelemetryData extends BaseTelemetryData {
    /**
     * All counts are primitive ints, so any count a caller never sets is serialized as 0 rather
     * than omitted or null.
     */
    private int totalCountOfClients;
    private int totalCountOfLogins;
    private int totalCountOfScimQueries;
    /**
     * Set independently of domains; nothing here keeps it equal to domains.size(), so for example
     * a caller can store 3 alongside a two-element list.
     */
    private int totalNumberOfDomains;
    /**
     * Its key is total_count_of_rotated_client_secrets, while the field name puts Count at the
     * end.
     */
    private int totalRotatedClientSecretsCount;
    /**
     * The six API-token counts split generated, revoked and regenerated tokens by whether they
     * belong to clients or users, each with its own key.
     */
    private int totalCountOfApiTokensGeneratedOfClients;
    private int totalCountOfApiTokensGeneratedOfUsers;
    private int totalCountOfApiTokensRevokedOfClients;
    private int totalCountOfApiTokensRevokedOfUsers;
    private int totalCountOfApiTokensRegeneratedOfClients;
    private int totalCountOfApiTokensRegeneratedOfUsers;
    private int totalCountOfStandaloneUiLoginsOfUsers;
    /**
     * Test login attempts and successful test logins are separate counters; nothing here checks
     * that successes stay at or below attempts, so 5 attempts with 3 successes is sent as 5 and 3
     * exactly as set.
     */
    private int totalCountOfTestLoginAttempts;
    private int totalCountOfSuccessfulTestLogins;
    private int totalCountOfIdpTokensExchangedForAccessTokens;
    private int totalCountOfEmergencyAccessTokens;
    /**
     * Role counts: created roles, then assignments to users, groups and clients, then the same
     * three targets limited to assignments that carry a resource or an expiration.
     */
    private int totalCountOfCreatedRoles;
    private int totalCountOfAssignedRolesToUsers;
    private int totalCountOfAssignedRolesToGroups;
    private int totalCountOfAssignedRolesToClients;
    private int totalCountOfUsersRoleAssignmentsWithResource;
    private int totalCountOfGroupsRoleAssignmentsWithResource;
    private int totalCountOfClientsRoleAssignmentsWithResource;
    private int totalCountOfUsersRoleAssignmentsWithExpiration;
    private int totalCountOfGroupRoleAssignmentsWithExpiration;
    private int totalCountOfClientsRoleAssignmentsWithExpiration;
    /**
     * Per-domain records with no annotation, so Jackson uses the default key domains; it is null
     * until setDomains is called.
     */
    private List<DomainTelemetryData> domains;

    /**
     * Returns the same list object held in the field, so changes a caller makes to it show up in
     * this record.
     */
    public List<DomainTelemetryData> getDomains() {
        return domains;
    }

    /**
     * Stores the caller's list reference directly, so later edits to that list change what this
     * record holds; passing null clears it.
     */
    public void setDomains(List<DomainTelemetryData> domains) {
        this.domains = domains;
    }

    public int getTotalCountOfClients() {
        return totalCountOfClients;
    }

    /**
     * The explicit name on the setter also renames the getter's property, so a round trip reads
     * and writes total_count_of_clients.
     */
    @JsonProperty("total_count_of_clients")
    public void setTotalCountOfClients(int totalCountOfClients) {
        this.totalCountOfClients = totalCountOfClients;
    }

    public int getTotalCountOfLogins() {
        return totalCountOfLogins;
    }

    @JsonProperty("total_count_of_logins")
    public void setTotalCountOfLogins(int totalCountOfLogins) {
        this.totalCountOfLogins = totalCountOfLogins;
    }

    public int getTotalCountOfScimQueries() {
        return totalCountOfScimQueries;
    }

    @JsonProperty("total_count_of_scim_queries")
    public void setTotalCountOfScimQueries(int totalCountOfScimQueries) {
        this.totalCountOfScimQueries = totalCountOfScimQueries;
    }

    public int getTotalNumberOfDomains() {
        return totalNumberOfDomains;
    }

    /**
     * The key says count while the accessors say Number; readers of the JSON must use
     * total_count_of_domains.
     */
    @JsonProperty("total_count_of_domains")
    public void setTotalNumberOfDomains(int totalNumberOfDomains) {
        this.totalNumberOfDomains = totalNumberOfDomains;
    }

    public int getTotalRotatedClientSecretsCount() {
        return this.totalRotatedClientSecretsCount;
    }

    /**
     * The only accessor pair that reads through this. and takes a final parameter; both are style
     * only and change nothing in behaviour.
     */
    @JsonProperty("total_count_of_rotated_client_secrets")
    public void setTotalRotatedClientSecretsCount(final int totalRotatedClientSecretsCount) {
        this.totalRotatedClientSecretsCount = totalRotatedClientSecretsCount;
    }

    public int getTotalCountOfApiTokensGeneratedOfClients() {
        return totalCountOfApiTokensGeneratedOfClients;
    }

    /**
     * Keys follow the pattern total_count_of_api_tokens_<action>_of_<clients or users>, for
     * example generated of clients here and revoked of users further down.
     */
    @JsonProperty("total_count_of_api_tokens_generated_of_clients")
    public void setTotalCountOfApiTokensGeneratedOfClients(int totalCountOfApiTokensGeneratedOfClients) {
        this.totalCountOfApiTokensGeneratedOfClients = totalCountOfApiTokensGeneratedOfClients;
    }

    public int getTotalCountOfApiTokensGeneratedOfUsers() {
        return totalCountOfApiTokensGeneratedOfUsers;
    }

    @JsonProperty("total_count_of_api_tokens_generated_of_users")
    public void setTotalCountOfApiTokensGeneratedOfUsers(int totalCountOfApiTokensGeneratedOfUsers) {
        this.totalCountOfApiTokensGeneratedOfUsers = totalCountOfApiTokensGeneratedOfUsers;
    }

    public int getTotalCountOfApiTokensRevokedOfClients() {
        return totalCountOfApiTokensRevokedOfClients;
    }

    @JsonProperty("total_count_of_api_tokens_revoked_of_clients")
    public void setTotalCountOfApiTokensRevokedOfClients(int totalCountOfApiTokensRevokedOfClients) {
        this.totalCountOfApiTokensRevokedOfClients = totalCountOfApiTokensRevokedOfClients;
    }

    public int getTotalCountOfApiTokensRevokedOfUsers() {
        return totalCountOfApiTokensRevokedOfUsers;
    }

    @JsonProperty("total_count_of_api_tokens_revoked_of_users")
    public void setTotalCountOfApiTokensRevokedOfUsers(int totalCountOfApiTokensRevokedOfUsers) {
        this.totalCountOfApiTokensRevokedOfUsers = totalCountOfApiTokensRevokedOfUsers;
    }

    public int getTotalCountOfApiTokensRegeneratedOfClients() {
        return totalCountOfApiTokensRegeneratedOfClients;
    }

    @JsonProperty("total_count_of_api_tokens_regenerated_of_clients")
    public void setTotalCountOfApiTokensRegeneratedOfClients(int totalCountOfApiTokensRegeneratedOfClients) {
        this.totalCountOfApiTokensRegeneratedOfClients = totalCountOfApiTokensRegeneratedOfClients;
    }

    public int getTotalCountOfApiTokensRegeneratedOfUsers() {
        return totalCountOfApiTokensRegeneratedOfUsers;
    }

    @JsonProperty("total_count_of_api_tokens_regenerated_of_users")
    public void setTotalCountOfApiTokensRegeneratedOfUsers(int totalCountOfApiTokensRegeneratedOfUsers) {
        this.totalCountOfApiTokensRegeneratedOfUsers = totalCountOfApiTokensRegeneratedOfUsers;
    }

    public int getTotalCountOfStandaloneUiLoginsOfUsers() {
        return totalCountOfStandaloneUiLoginsOfUsers;
    }

    /**
     * Separate from totalCountOfLogins; neither value is computed from the other in this class.
     */
    @JsonProperty("total_count_of_standalone_ui_logins_of_users")
    public void setTotalCountOfStandaloneUiLoginsOfUsers(int totalCountOfStandaloneUiLoginsOfUsers) {
        this.totalCountOfStandaloneUiLoginsOfUsers = totalCountOfStandaloneUiLoginsOfUsers;
    }

    public int getTotalCountOfTestLoginAttempts() {
        return totalCountOfTestLoginAttempts;
    }

    @JsonProperty("total_count_of_test_login_attempts")
    public void setTotalCountOfTestLoginAttempts(int totalCountOfTestLoginAttempts) {
        this.totalCountOfTestLoginAttempts = totalCountOfTestLoginAttempts;
    }

    public int getTotalCountOfSuccessfulTestLogins() {
        return totalCountOfSuccessfulTestLogins;
    }
    @JsonProperty("total_count_of_successful_test_logins")
    public void setTotalCountOfSuccessfulTestLogins(int totalCountOfSuccessfulTestLogins) {
        this.totalCountOfSuccessfulTestLogins = totalCountOfSuccessfulTestLogins;
    }

    public int getTotalCountOfIdpTokensExchangedForAccessTokens() {
        return totalCountOfIdpTokensExchangedForAccessTokens;
    }

    /**
     * The key total_count_of_idp_tokens_exchanged_for_access_tokens mirrors the field name word
     * for word, unlike several role keys below.
     */
    @JsonProperty("total_count_of_idp_tokens_exchanged_for_access_tokens")
    public void setTotalCountOfIdpTokensExchangedForAccessTokens(int totalCountOfIdpTokensExchangedForAccessTokens) {
        this.totalCountOfIdpTokensExchangedForAccessTokens = totalCountOfIdpTokensExchangedForAccessTokens;
    }

    public int getTotalCountOfCreatedRoles() {
        return totalCountOfCreatedRoles;
    }

    @JsonProperty("total_count_of_created_roles")
    public void setTotalCountOfCreatedRoles(int totalCountOfCreatedRoles) {
        this.totalCountOfCreatedRoles = totalCountOfCreatedRoles;
    }

    public int getTotalCountOfAssignedRolesToUsers() {
        return totalCountOfAssignedRolesToUsers;
    }

    /**
     * Plain assignment counts for users, groups and clients; the with_resource and with_expiration
     * counters below are kept separately and are not subtracted from these.
     */
    @JsonProperty("total_count_of_assigned_roles_to_users")
    public void setTotalCountOfAssignedRolesToUsers(int totalCountOfAssignedRolesToUsers) {
        this.totalCountOfAssignedRolesToUsers = totalCountOfAssignedRolesToUsers;
    }

    public int getTotalCountOfAssignedRolesToGroups() {
        return totalCountOfAssignedRolesToGroups;
    }

    @JsonProperty("total_count_of_assigned_roles_to_groups")
    public void setTotalCountOfAssignedRolesToGroups(int totalCountOfAssignedRolesToGroups) {
        this.totalCountOfAssignedRolesToGroups = totalCountOfAssignedRolesToGroups;
    }

    public int getTotalCountOfAssignedRolesToClients() {
        return totalCountOfAssignedRolesToClients;
    }

    @JsonProperty("total_count_of_assigned_roles_to_clients")
    public void setTotalCountOfAssignedRolesToClients(int totalCountOfAssignedRolesToClients) {
        this.totalCountOfAssignedRolesToClients = totalCountOfAssignedRolesToClients;
    }


    public int getTotalCountOfUsersRoleAssignmentsWithResource() {
        return totalCountOfUsersRoleAssignmentsWithResource;
    }

    /**
     * The key uses singular user (total_count_of_user_role_assignments_with_resource) while the
     * group and client keys below use plural groups and clients.
     */
    @JsonProperty("total_count_of_user_role_assignments_with_resource")
    public void setTotalCountOfUsersRoleAssignmentsWithResource(int totalCountOfUsersRoleAssignmentsWithResource) {
        this.totalCountOfUsersRoleAssignmentsWithResource = totalCountOfUsersRoleAssignmentsWithResource;
    }

    public int getTotalCountOfGroupsRoleAssignmentsWithResource() {
        return totalCountOfGroupsRoleAssignmentsWithResource;
    }

    @JsonProperty("total_count_of_groups_role_assignments_with_resource")
    public void setTotalCountOfGroupsRoleAssignmentsWithResource(int totalCountOfGroupsRoleAssignmentsWithResource) {
        this.totalCountOfGroupsRoleAssignmentsWithResource = totalCountOfGroupsRoleAssignmentsWithResource;
    }

    public int getTotalCountOfClientsRoleAssignmentsWithResource() {
        return totalCountOfClientsRoleAssignmentsWithResource;
    }

    @JsonProperty("total_count_of_clients_role_assignments_with_resource")
    public void setTotalCountOfClientsRoleAssignmentsWithResource(int totalCountOfClientsRoleAssignmentsWithResource) {
        this.totalCountOfClientsRoleAssignmentsWithResource = totalCountOfClientsRoleAssignmentsWithResource;
    }

    public int getTotalCountOfUsersRoleAssignmentsWithExpiration() {
        return totalCountOfUsersRoleAssignmentsWithExpiration;
    }

    @JsonProperty("total_count_of_users_role_assignments_with_expiration")
    public void setTotalCountOfUsersRoleAssignmentsWithExpiration(int totalCountOfUsersRoleAssignmentsWithExpiration) {
        this.totalCountOfUsersRoleAssignmentsWithExpiration = totalCountOfUsersRoleAssignmentsWithExpiration;
    }

    public int getTotalCountOfGroupRoleAssignmentsWithExpiration() {
        return totalCountOfGroupRoleAssignmentsWithExpiration;
    }

    /**
     * The accessor names say Group, singular, but the key is plural,
     * total_count_of_groups_role_assignments_with_expiration, matching the users and clients keys
     * around it.
     */
    @JsonProperty("total_count_of_groups_role_assignments_with_expiration")
    public void setTotalCountOfGroupRoleAssignmentsWithExpiration(int totalCountOfGroupRoleAssignmentsWithExpiration) {
        this.totalCountOfGroupRoleAssignmentsWithExpiration = totalCountOfGroupRoleAssignmentsWithExpiration;
    }

    public int getTotalCountOfClientsRoleAssignmentsWithExpiration() {
        return totalCountOfClientsRoleAssignmentsWithExpiration;
    }

    @JsonProperty("total_count_of_clients_role_assignments_with_expiration")
    public void setTotalCountOfClientsRoleAssignmentsWithExpiration(int totalCountOfClientsRoleAssignmentsWithExpiration) {
        this.totalCountOfClientsRoleAssignmentsWithExpiration = totalCountOfClientsRoleAssignmentsWithExpiration;
    }

    /**
     * Emergency access token count; its accessors come after the role counters even though the
     * field is declared before them.
     */
    public int getTotalCountOfEmergencyAccessTokens() {
        return totalCountOfEmergencyAccessTokens;
    }

    /**
     * Serialized as total_count_of_emergency_access_tokens; like every count here it defaults to 0
     * when never set.
     */
    @JsonProperty("total_count_of_emergency_access_tokens")
    public void setTotalCountOfEmergencyAccessTokens(int totalCountOfEmergencyAccessTokens) {
        this.totalCountOfEmergencyAccessTokens = totalCountOfEmergencyAccessTokens;
    }
}
