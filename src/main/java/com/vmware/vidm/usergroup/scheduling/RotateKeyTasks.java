/*
 * Quartz job that logs a start message and asks the signing key service to rotate signing keys
 * according to policy; any exception from the service propagates out of the job.
 */
package com.vmware.vidm.usergroup.scheduling;

import com.vmware.vidm.accesscontrol.SigningKeyService;

import org.quartz.JobExecutionContext;
import org.quartz.JobExecutionException;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.scheduling.quartz.QuartzJobBean;

public class RotateKeyTasks extends QuartzJobBean {
    private static final Logger log = LoggerFactory.getLogger(RotateKeyTasks.class);

    @Autowired
    SigningKeyService signingKeyService;

    @Override
    protected void executeInternal(JobExecutionContext context) throws JobExecutionException {
        log.info("Starting Signing Key Rotation Tasks");
        signingKeyService.rotateSigningKeysUsingPolicy();
    }
}
