/*
 * Singleton file manager that keeps domain controllers as JSON in domain_krb.json, inside a folder
 * given once through initialize. initialize creates the folder and an empty file when they are
 * missing. Reads and writes then go through JsonFileOperator on that file. I/O failures are logged
 * rather than thrown, and a failed read falls back to an empty map.
 */
package com.vmware.vidm.dirsynclib.filemanager;

import com.vmware.vidm.dirsynclib.filemanager.krb.utils.JsonFileOperator;
import com.vmware.vidm.dirsynclib.model.DomainController;

import java.io.File;
import java.io.IOException;
import java.nio.file.Paths;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import javax.annotation.Nonnull;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Manager for reading and persisting Domain controllers with "domain_krb.json" file
 */
public class DomainKrbControllerFileManager implements DomainControllerFileManager {

    /**
     * Set only by initialize, which must run before any read or write, since both use this field
     * directly.
     */
    private File domainKrbConfigFile;
    private static final Logger logger = LoggerFactory.getLogger(DomainKrbControllerFileManager.class);
    private static final String FILENAME = "domain_krb.json";

    private DomainKrbControllerFileManager() {

    }

    private static final DomainControllerFileManager INSTANCE = new DomainKrbControllerFileManager();

    @Override
    public void initialize(@Nonnull String folderLocation) {
        try {
            domainKrbConfigFile = Paths.get(folderLocation, FILENAME).toFile();
            if (!domainKrbConfigFile.exists()) {
                // The mkdirs result is ignored; if the folder still cannot be made, createNewFile
                // throws IOException, which is only logged below.
                domainKrbConfigFile.getParentFile().mkdirs();
                // createNewFile returns false if the file appeared in the meantime, and then
                // nothing is logged.
                if (domainKrbConfigFile.createNewFile()) {
                    logger.info("successfully created domain krb file.");
                }
            }
        } catch (IOException e) {
            logger.error("Domain Config - {} creation failed : {}", FILENAME, e.getMessage());
        }
    }

    @Override
    public Map<String, Map<String, List<DomainController>>> getAllDomainControllers() {
        try {
            return JsonFileOperator.readJson(domainKrbConfigFile);
        } catch (IOException e) {
            logger.error("Cannot read Domain Config File - {} : {}", domainKrbConfigFile.getAbsolutePath(), e.getMessage());
            // A fresh mutable map, so the cache can putAll from it with no special case for a
            // failed read.
            return new HashMap<>();
        }
    }

    @Override
    public synchronized void saveDomainControllers(Map<String, Map<String, List<DomainController>>> domainNameToDCTypeToDCList) {
        try {
            JsonFileOperator.writeJson(domainKrbConfigFile, domainNameToDCTypeToDCList);
        } catch (IOException e) {
            logger.warn("Cannot persist Domain Controller in Domain Config - {} : {}", FILENAME, e.getMessage());
        }
    }

    @Override
    public String getFileName() {
        return FILENAME;
    }

    public static DomainControllerFileManager getInstance() {
        return INSTANCE;
    }

}
