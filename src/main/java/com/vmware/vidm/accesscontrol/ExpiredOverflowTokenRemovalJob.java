/*
 * Every ten minutes, starting ten minutes after startup, asks the data service to delete expired
 * overflow token records and logs the outcome; a failure is logged, not rethrown.
 */
package com.vmware.vidm.accesscontrol;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.scheduling.annotation.Scheduled;
import org.springframework.stereotype.Service;

@Service
public class ExpiredOverflowTokenRemovalJob {

    private static final Logger LOGGER = LoggerFactory.getLogger(ExpiredOverflowTokenRemovalJob.class);

    private final ExpandTokenDataService expandTokenDataService;


    public ExpiredOverflowTokenRemovalJob(ExpandTokenDataService expandTokenDataService) {
        this.expandTokenDataService = expandTokenDataService;
    }

    /**
     * 10 * 60 * 1000 ms is 600000 ms. The fixed delay counts from when this method returns, and it
     * returns once the async deletion is started.
     */
    @Scheduled(initialDelay = 10 * 60 * 1000, fixedDelay = 10 * 60 * 1000)
    public void removeExpiredOverflowTokens(){
        LOGGER.info("Start removing expired overflow tokens");
        expandTokenDataService.deleteExpiredTokens()
                .thenAccept(ignored -> LOGGER.info("Expired overflow tokens removal job completed."))
                .exceptionally(e -> {
                    LOGGER.error("Fail to delete expired overflow tokens: ", e);
                    return null;
                });
    }
}
