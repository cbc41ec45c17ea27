/*
 * Keeps one process-wide in-memory map from domain name to controller type name to domain
 * controllers, and writes it back through file managers. initialize must run first. It registers
 * the two file managers by file name, points them at the config folder, and fills the cache from
 * the domain_krb.json manager. It then hands the loaded map to the Kerberos manager to save.
 * Controller lookups return cloned entries, while saveDomainControllers updates the cache and then
 * rewrites every registered file.
 */
package com.vmware.vidm.dirsynclib.filemanager;

import com.google.common.annotations.VisibleForTesting;
import com.vmware.vidm.dirsynclib.model.DcLookupServiceConfig;
import com.vmware.vidm.dirsynclib.model.DomainController;
import com.vmware.vidm.dirsynclib.model.DomainControllerType;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;
import java.util.stream.Collectors;

import javax.annotation.Nonnull;

/**
 * In memory cache operations for Domain Controllers
 */
public class DomainControllerCacheOperations {
    /**
     * The outer map is concurrent. Inner keys are DomainControllerType names, which
     * getAllCachedDomainControllerTypes turns back into constants with valueOf.
     */
    private Map<String, Map<String, List<DomainController>>> domainNameToDcTypeToDomainControllers;
    /**
     * A plain HashMap that is filled only in initialize; persistInFiles reads it afterwards and
     * finds nothing to write before initialize has run.
     */
    private Map<String, DomainControllerFileManager> filenameToFileManager;
    private static final DomainControllerCacheOperations INSTANCE = new DomainControllerCacheOperations();

    private DomainControllerCacheOperations() {
        domainNameToDcTypeToDomainControllers = new ConcurrentHashMap<>();
        filenameToFileManager = new HashMap<>();
    }

    public void initialize(@Nonnull DcLookupServiceConfig dcLookupServiceConfig){
        initializeFileManagers(dcLookupServiceConfig);
        // Order matters: both managers need their folder before the cache is read from them and
        // written back.
        populateDomainControllerCacheFromFiles();
    }

    private void initializeFileManagers(DcLookupServiceConfig dcLookupServiceConfig) {
        filenameToFileManager.put(DomainKrbControllerFileManager.getInstance().getFileName(), DomainKrbControllerFileManager.getInstance());
        filenameToFileManager.put(KerberosDomainControllerFileManager.getInstance().getFileName(), KerberosDomainControllerFileManager.getInstance());
        DomainKrbControllerFileManager.getInstance().initialize(dcLookupServiceConfig.getConfigFolderPath());
        KerberosDomainControllerFileManager.getInstance().initialize(dcLookupServiceConfig.getConfigFolderPath());
    }

    private void populateDomainControllerCacheFromFiles(){
        // putAll merges into whatever is already cached. On a read failure the domain_krb.json
        // manager returns an empty map, so nothing is added.
        domainNameToDcTypeToDomainControllers
                .putAll(
                        DomainKrbControllerFileManager
                                .getInstance()
                                .getAllDomainControllers()
                );
        // Passes the whole just-loaded cache to the Kerberos file manager to save.
        KerberosDomainControllerFileManager
                .getInstance()
                .saveDomainControllers(domainNameToDcTypeToDomainControllers);
    }


    /**
     * Get copies of all cached Domain Controllers of a specific type for a domain.
     */
    @Nonnull
    public List<DomainController> getAllCachedDomainControllers(@Nonnull String domainName,
                                                                 @Nonnull DomainControllerType domainControllerType) {
        // A missing domain or type yields an empty list. Each element goes through clone into a
        // new list, so the result is not the cached list itself.
        return domainNameToDcTypeToDomainControllers
                .getOrDefault(domainName, new HashMap<>())
                .getOrDefault(domainControllerType.name(), new ArrayList<>())
                .stream().map(DomainController::clone).collect(Collectors.toList());
    }

    public Set<String> getAllCachedDomainNames(){
        // Returns the live key view of the concurrent map, not a snapshot, so later saves show up
        // in it.
        return domainNameToDcTypeToDomainControllers.keySet();
    }

    public Set<DomainControllerType> getAllCachedDomainControllerTypes(String domainName) {
        // A domain that is not cached gives an empty set; a stored key that is not a constant name
        // would make valueOf throw IllegalArgumentException.
        return domainNameToDcTypeToDomainControllers
                .getOrDefault(domainName, new HashMap<>())
                .keySet()
                .stream()
                .map(DomainControllerType::valueOf)
                .collect(Collectors.toSet());
    }


    /**
     * synchronized serializes the copy-and-replace in updateCache with the file writes, so two
     * saves for the same domain cannot drop each other's type. Reads are not synchronized and see
     * either the old or the new inner map.
     */
    public synchronized void saveDomainControllers(@Nonnull String domainName,
                                                    @Nonnull DomainControllerType domainControllerType,
                                                    @Nonnull List<DomainController> domainControllers) {

        updateCache(domainName,domainControllerType,domainControllers);

        persistInFiles();
    }

    private void updateCache(String domainName, DomainControllerType domainControllerType, List<DomainController> domainControllers) {

        // Copies the existing inner map, updates the copy and replaces the old one. The caller's list is
        // stored as given.
        Map<String, List<DomainController>> cachedDcTypeToDomainControllers = new HashMap<>(domainNameToDcTypeToDomainControllers.getOrDefault(domainName,new HashMap<>()));
        cachedDcTypeToDomainControllers.put(domainControllerType.name(),domainControllers);
        // Swapping in a whole new inner map means readers never see one that is half updated.
        domainNameToDcTypeToDomainControllers.put(domainName,cachedDcTypeToDomainControllers);
    }

    @VisibleForTesting
    void persistInFiles(){
        // Walks the config file names known to DomainControllerType and writes the full cache
        // through each registered manager; names with no manager are skipped.
        for(String domainControllerConfigFile: DomainControllerType.getAllConfigFileNames()){
            DomainControllerFileManager dcFileManager = filenameToFileManager.get(domainControllerConfigFile);
            if(dcFileManager != null) {
                dcFileManager.saveDomainControllers(domainNameToDcTypeToDomainControllers);
            }
        }
    }

    public static DomainControllerCacheOperations getInstance(){
        return INSTANCE;
    }
}
