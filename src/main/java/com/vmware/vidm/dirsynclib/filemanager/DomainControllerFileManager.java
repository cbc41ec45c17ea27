package com.vmware.vidm.dirsynclib.filemanager;

import com.vmware.vidm.dirsynclib.model.DomainController;

import java.util.List;
import java.util.Map;

import javax.annotation.Nonnull;

/**
 * Interface for Domain Controller File Manager
 */
public interface DomainControllerFileManager {
    /**
     * Initialize file Manager setup
     * @param folderLocation folder holding the configuration file
     */
    void initialize(@Nonnull String folderLocation);

    /**
     * Read all Domain Controllers for all config files
     * @return domain name to Domain Controller type to Domain Controllers
     */
    @Nonnull
    Map<String, Map<String, List<DomainController>>> getAllDomainControllers();

    /**
     * Save Domain controllers in the Config folder
     * @param domainNameToDCTypeToDCList domain name to Domain Controller type to Domain Controllers
     */
    void saveDomainControllers(@Nonnull Map<String, Map<String, List<DomainController>>> domainNameToDCTypeToDCList);

    /**
     * Get File name for the stored configuration.
     * @return the configuration file name
     */
    String getFileName();
}
