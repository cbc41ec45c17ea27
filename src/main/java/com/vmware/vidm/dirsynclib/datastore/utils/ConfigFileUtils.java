/*
 * Resolves the "conf" folder under the process working directory once, when the class is
 * initialized, and returns that folder or the krb5.conf path inside it.
 */
package com.vmware.vidm.dirsynclib.datastore.utils;

import java.io.File;
import java.nio.file.Paths;

public class ConfigFileUtils {

    private static final String CONFIG_FOLDER = "conf";
    private ConfigFileUtils() {
        // Hide the implicit public constructor
    }

    /**
     * Computed once at class initialization, so later changes to the working directory are not
     * seen. With working directory /opt/app it holds /opt/app/./conf, because the dot segment from
     * new File(".") is kept and never normalized.
     */
    private static String configFolderPath = getCurrentConfigFolderPath();

    private static String getCurrentExecutionRootPath() {
        return new File(".").getAbsolutePath();
    }

    private static String getCurrentConfigFolderPath() {
        return  getConfigFolderPath(getCurrentExecutionRootPath());
    }

    public static String getKrbConfigFilePath() {
        return Paths.get(configFolderPath, "krb5.conf").toString();
    }

    public static String getConfigFolderPath() {
        return configFolderPath;
    }

    private static String getConfigFolderPath(String rootFolder) {
        return new File(rootFolder).getAbsoluteFile() + File.separator +
                CONFIG_FOLDER;
    }
}
