/*
 * Reads and saves per-tenant configuration through TenantConfigurationDataService and keeps the
 * all-users group in step with it. Reads fill an empty display name with the configured vidb
 * display name or, failing that, the database FQDN. Saves create or merge the stored record and
 * then toggle the all-users group to match the saved setting. At startup the same toggle runs for
 * every tenant the OAuth2 client repository knows. The a* methods only delegate to the data
 * service's factories.
 */
package com.vmware.vidm.accesscontrol;

import com.vmware.vidm.accesscontrol.db.DbDataStoreAutoConfiguration;
import com.vmware.vidm.accesscontrol.db.repository.OAuth2ClientRepository;
import com.vmware.vidm.accesscontrol.model.AllUsersGroup;
import com.vmware.vidm.accesscontrol.model.DeactivateJitUser;
import com.vmware.vidm.accesscontrol.model.MaxTokenTtl;
import com.vmware.vidm.accesscontrol.model.SigningKeyRotation;
import com.vmware.vidm.accesscontrol.model.TenantConfiguration;
import com.vmware.vidm.accesscontrol.model.TokenRetention;
import com.vmware.vidm.usergroup.service.AllUsersGroupService;

import jakarta.annotation.Nonnull;
import jakarta.annotation.PostConstruct;

import java.util.List;
import java.util.Optional;
import java.util.concurrent.CompletableFuture;
import java.util.function.Function;

import org.apache.directory.api.util.Strings;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.beans.factory.annotation.Value;
import org.springframework.stereotype.Service;

@Service
@Nonnull
public class TenantConfigurationService {
    private static final Logger log = LoggerFactory.getLogger(TenantConfigurationService.class);
    /**
     * Version given to a record when it is first created.
     */
    private final static Long DB_VERSION = 0L;
    private final TenantConfigurationDataService tenantConfigurationDataService;
    private final AllUsersGroupService allUsersGroupService;
    private final OAuth2ClientRepository oAuth2ClientRepository;
    private final DbDataStoreAutoConfiguration dbDataStoreAutoConfiguration;

    @Value("${vidb.displayname:}")
    String vidbDisplayName;

    @Autowired
    public TenantConfigurationService(TenantConfigurationDataService tenantConfigurationDataService,
                AllUsersGroupService allUsersGroupService,
                OAuth2ClientRepository oAuth2ClientRepository,
                DbDataStoreAutoConfiguration dbDataStoreAutoConfiguration)
    {
        this.tenantConfigurationDataService = tenantConfigurationDataService;
        this.allUsersGroupService = allUsersGroupService;
        this.oAuth2ClientRepository = oAuth2ClientRepository;
        this.dbDataStoreAutoConfiguration = dbDataStoreAutoConfiguration;
    }

    public TenantConfiguration aTenantConfiguration(){
        return tenantConfigurationDataService.aTenantConfiguration();
    }

    public DeactivateJitUser aDeactivateJitUser(){
        return tenantConfigurationDataService.aDeactivateJitUser();
    }

    public SigningKeyRotation aSigningKeyRotation(){
        return tenantConfigurationDataService.aSigningKeyRotation();
    }

    public MaxTokenTtl aMaxTokenTtl(){
        return tenantConfigurationDataService.aMaxTokenTtl();
    }

    public TokenRetention aTokenRetention(){
        return tenantConfigurationDataService.aTokenRetention();
    }

    public AllUsersGroup aAllUsersGroup(){
        return tenantConfigurationDataService.aAllUsersGroup();
    }

    public CompletableFuture<Optional<TenantConfiguration>> get(String tenantId) {
        CompletableFuture<Optional<TenantConfiguration>> tenantConfigurationFuture =  tenantConfigurationDataService.get(tenantId);
        // An empty display name is filled in place on the shared TenantConfiguration object. The
        // future returned is this callback's stage, so it completes after the name is set.
        return tenantConfigurationFuture.thenApply(tenantConfiguration -> {
            if (tenantConfiguration.isPresent()){
                if (Strings.isEmpty(tenantConfiguration.get().getDisplayName())){
                    tenantConfiguration.get().setDisplayName(getVidbDisplayName());
                }
            }
            return tenantConfiguration;
        });
    }


    /**
     * Upserts: the stored record is used when present, otherwise the given object itself is saved.
     * A record with no id counts as new and gets the tenant id, a created date and version 0. An
     * existing record takes the given fields through updateFields, with isPatch passed on, plus a
     * modified date.
     */
    public CompletableFuture<TenantConfiguration> save(String tenantId, TenantConfiguration tenantConfiguration, boolean isPatch){
        return  tenantConfigurationDataService.get(tenantId)
            .thenApply(vidbConfigurationOpt -> vidbConfigurationOpt.orElse(tenantConfiguration))
            .thenApply(vidbConfigurationToUpdate -> {
                if (vidbConfigurationToUpdate.getId() == null) {
                    vidbConfigurationToUpdate.setTenantId(tenantId);
                    vidbConfigurationToUpdate.withCreatedDate();
                    vidbConfigurationToUpdate.setVersion(DB_VERSION);
                }
                else {
                    vidbConfigurationToUpdate.updateFields(tenantConfiguration, isPatch);
                    vidbConfigurationToUpdate.withModifiedDate();
                }
                return this.tenantConfigurationDataService.update(vidbConfigurationToUpdate)
                    .thenApply(tenantConfigurationUpdated -> {
                        // Runs only after the update succeeds and reads the saved record, so the
                        // group follows what was stored; a missing AllUsersGroup section switches
                        // the group off.
                        allUsersGroupService.toggleAllUsersGroup(tenantId, tenantConfigurationUpdated.getAllUsersGroup() != null
                            ? tenantConfigurationUpdated.getAllUsersGroup().isEnabled() : Boolean.FALSE);
                        return tenantConfigurationUpdated;
                    });
            }).thenCompose(Function.identity());
    }
    
    /**
     * Resolves to false when the tenant has no configuration or no AllUsersGroup section; it goes
     * through get, so the display-name default is applied as well.
     */
    public CompletableFuture<Boolean> isAllUsersGroupEnabled(String tenantId) {
        return get(tenantId).thenApply(tenantConfiguration -> {
                    boolean allusersGroupEnabled = false;
                    if (tenantConfiguration.isPresent()) {
                        AllUsersGroup aug = tenantConfiguration.get().getAllUsersGroup();
                        if (aug != null) {
                            allusersGroupEnabled = aug.isEnabled();
                        }
                    }
            return allusersGroupEnabled;
        });
    }

    @PostConstruct
    public void updateAllUsersGroupStateOnStartup() {
        log.info("Update existing tenants ALL_USER group state.");
        // The repository call is synchronous, but the per-tenant futures are not joined, so
        // initialization finishes before the toggles run and their failures are not reported here.
        List<String> tenantIds = oAuth2ClientRepository.findAllTenantIds();
        for (String tenantId : tenantIds) {
            isAllUsersGroupEnabled(tenantId)
                .thenAccept(allusersGroupEnabled ->
                    allUsersGroupService.toggleAllUsersGroup(tenantId, allusersGroupEnabled));
        }
    }

    /**
     * Prefers the configured display name, whose property defaults to empty, and otherwise uses
     * the FQDN from the database configuration.
     */
    private String getVidbDisplayName() {
        if (Strings.isNotEmpty(vidbDisplayName)) {
            return vidbDisplayName;
        }
        return dbDataStoreAutoConfiguration.getVidbFqdn();
    }

}
