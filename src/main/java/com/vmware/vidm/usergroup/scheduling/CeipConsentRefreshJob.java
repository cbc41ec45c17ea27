/*
 * Quartz job that, only when the broker runs in APPLIANCE mode, rereads a consent flag from a
 * file. It copies the flag into the shared CeipConsentConfiguration when it differs from the
 * current value. A missing file is skipped without error, while read or update failures become a
 * JobExecutionException. The file path comes from an overridable method, so a subclass can read a
 * different location.
 */
package com.vmware.vidm.usergroup.scheduling;

import com.vmware.vidm.accesscontrol.telemetry.CeipConsentConfiguration;

import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;

import org.quartz.JobExecutionContext;
import org.quartz.JobExecutionException;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.beans.factory.annotation.Value;
import org.springframework.scheduling.quartz.QuartzJobBean;

public class CeipConsentRefreshJob extends QuartzJobBean {
    private static final Logger LOGGER = LoggerFactory.getLogger(CeipConsentRefreshJob.class);
    private static final String CONFIG_DIR = "/etc/vidb/config";
    private static final String CEIP_FILE = "CEIP_CONSENT";
    
    /**
     * Defaults to EMBEDDED, so without this property the check below returns early and the file is
     * never read.
     */
    @Value("${broker.executing.env:EMBEDDED}")
    private String brokerEnv;
    
    @Autowired
    private CeipConsentConfiguration ceipConfig;    
    
    @Override
    protected void executeInternal(JobExecutionContext jobDataMap) throws JobExecutionException {
        
        // The mode comparison ignores case, so "appliance" also enables the refresh.
        if (!"APPLIANCE".equalsIgnoreCase(brokerEnv)) {
            LOGGER.trace("CEIP refresh skipped (not in APPLIANCE mode)");
            return;
        }

        Path ceipFile = getCeipFilePath();
        if (!Files.exists(ceipFile)) {
            LOGGER.info("CEIP file not found: {}. Skipping refresh.", ceipFile);
            return; // Don't fail job, just skip
        }

        try {
            // trim drops surrounding whitespace such as a trailing newline. parseBoolean is true
            // only for "true" in any case, so "TRUE\n" gives true, while "yes" or an empty file
            // gives false.
            String newValue = Files.readString(ceipFile).trim();
            boolean newCeipConsent = Boolean.parseBoolean(newValue);
            boolean oldCeipConsent = ceipConfig.isCeipConsent();
            
            // The setter is called only on a real change, so repeated runs with the same file
            // content just log the current value.
            if (newCeipConsent != oldCeipConsent) {
                LOGGER.info("🔄 CEIP consent change detected: {} → {} (via scheduled refresh)", 
                        oldCeipConsent, newCeipConsent);
                ceipConfig.setCeipConsent(newCeipConsent);
                LOGGER.info("✅ CEIP consent updated to: {} (no pod restart needed)", 
                        newCeipConsent);
            } else {
                LOGGER.info("CEIP consent unchanged: {}", newCeipConsent);
            }
        } catch (IOException e) {
            LOGGER.error("❌ Failed to read CEIP file: {}", ceipFile, e);
            throw new JobExecutionException("Failed to refresh CEIP consent", e);
        } catch (Exception e) {
            LOGGER.error("❌ Failed to update CEIP consent", e);
            throw new JobExecutionException("Failed to update CEIP consent", e);
        }
    }

    // helper, so subclasses (e.g. in tests) can supply a different file location
    protected  Path getCeipFilePath() {
        return Paths.get(CONFIG_DIR, CEIP_FILE);
    }
}
