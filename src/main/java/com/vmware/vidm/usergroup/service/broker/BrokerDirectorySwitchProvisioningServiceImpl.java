/*
 * Switches a broker directory's provisioning type asynchronously. It loads the tenant's directory
 * and checks that moving from the directory's current provisioning type to the requested target
 * type is allowed. It then runs the processor registered for that pair of types. The lookup and
 * the check run as plain completion stages of the directory lookup; only choosing and running the
 * processor is handed to the injected executor. A missing directory, a rejected transition or an
 * unconfigured processor each ends the returned future exceptionally rather than throwing to the
 * caller.
 */
package com.vmware.vidm.usergroup.service.broker;

import com.vmware.vidm.common.async.ContextPassingExecutor;
import com.vmware.vidm.usergroup.model.broker.BrokerDirectory;
import com.vmware.vidm.usergroup.model.broker.provisioning.BrokerDirectorySwitchProvisioningRequest;
import com.vmware.vidm.usergroup.model.broker.provisioning.BrokerDirectorySwitchProvisioningResponse;
import com.vmware.vidm.usergroup.model.broker.provisioning.ProvisioningType;
import com.vmware.vidm.usergroup.model.business.Directory;
import com.vmware.vidm.usergroup.model.exceptions.broker.provisioning.BrokerDirectorySwitchProvisioningTransitionException;
import com.vmware.vidm.usergroup.model.exceptions.directory.DirectoryNotFoundException;
import com.vmware.vidm.usergroup.service.DirectoryService;
import com.vmware.vidm.usergroup.service.broker.provisioning.BrokerDirectorySwitchProvisioningProcessor;
import com.vmware.vidm.usergroup.service.broker.provisioning.BrokerDirectorySwitchProvisioningProcessorFactory;
import com.vmware.vidm.usergroup.service.broker.provisioning.BrokerDirectorySwitchProvisioningValidator;
import com.vmware.vidm.usergroup.util.BrokerDirectorySwitchProvisioningUtils;

import java.util.UUID;
import java.util.concurrent.CompletableFuture;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.beans.factory.annotation.Qualifier;
import org.springframework.stereotype.Service;

@Service
public class BrokerDirectorySwitchProvisioningServiceImpl implements BrokerDirectorySwitchProvisioningService {
   private static final Logger log = LoggerFactory.getLogger(BrokerDirectorySwitchProvisioningServiceImpl.class);
   private final BrokerDirectorySwitchProvisioningProcessorFactory switchProvisioningProcessorFactory;
   private final BrokerDirectorySwitchProvisioningValidator switchProvisioningValidator;
   private final DirectoryService directoryService;
   /**
    * Executor picked by the qualifier; it runs only the processor stage of the switch pipeline.
    */
   private final ContextPassingExecutor executor;

   @Autowired
   public BrokerDirectorySwitchProvisioningServiceImpl(final BrokerDirectorySwitchProvisioningProcessorFactory switchProvisioningProcessorFactory,
                                                       final BrokerDirectorySwitchProvisioningValidator switchProvisioningValidator,
                                                       final DirectoryService directoryService,
                                                       @Qualifier("businessOperationsExecutorFederation") ContextPassingExecutor executor) {
      this.switchProvisioningProcessorFactory = switchProvisioningProcessorFactory;
      this.switchProvisioningValidator = switchProvisioningValidator;
      this.directoryService = directoryService;
      this.executor = executor;
   }

   @Override
   public CompletableFuture<BrokerDirectorySwitchProvisioningResponse> handleSwitchProvisioning(final BrokerDirectorySwitchProvisioningRequest request) {
      // The directory id comes from the request through the utility helper, while the tenant id is
      // read directly from the request.
      UUID brokerDirectoryId = BrokerDirectorySwitchProvisioningUtils.getBrokerDirectoryId(request);
      ProvisioningType targetProvisioningType = request.getTargetProvisioningType();

      log.info("Switching provisioning type for directory with id: {}", brokerDirectoryId);

      return getBrokerDirectory(request.getTenantId(), brokerDirectoryId)
            .thenApply(fetchedBrokerDirectory -> {
               // A throw from the validator fails the future here, so no processor is looked up or
               // run for a rejected transition. The current type is derived from the fetched
               // directory, not taken from the request.
               switchProvisioningValidator.validate(BrokerDirectorySwitchProvisioningUtils.resolveProvisioningType(fetchedBrokerDirectory), targetProvisioningType);
               return fetchedBrokerDirectory;
            })
            .thenApplyAsync(fetchedBrokerDirectory -> {
               // The current type is resolved again from the same fetched directory, so the
               // processor matches the pair that was just validated. If no processor is configured
               // for that pair, the transition exception fails the future.
               BrokerDirectorySwitchProvisioningProcessor processor = switchProvisioningProcessorFactory
                     .getProcessor(BrokerDirectorySwitchProvisioningUtils.resolveProvisioningType(fetchedBrokerDirectory), targetProvisioningType)
                     .orElseThrow(() -> new BrokerDirectorySwitchProvisioningTransitionException().forNotConfiguredSwitchProvisioningProcessorException());
               return processor.execute(request, fetchedBrokerDirectory);
            }, executor);
   }


   /**
    * Wraps the looked-up Directory in a new BrokerDirectory created for this call.
    */
   private CompletableFuture<BrokerDirectory> getBrokerDirectory(String tenantId, UUID directoryId) {
      BrokerDirectory brokerDirectory = new BrokerDirectory();
      return getDirectory(tenantId, directoryId)
            .thenApply(brokerDirectory::withDirectory);
   }

   /**
    * An empty Optional from the directory service becomes a DirectoryNotFoundException carrying
    * the id as text, which completes the future exceptionally.
    */
   private CompletableFuture<Directory> getDirectory(String tenantId, UUID directoryId) {
      return directoryService.get(tenantId, directoryId)
            .thenApply(directoryOptional -> directoryOptional.orElseThrow(() -> DirectoryNotFoundException.withId(String.valueOf(directoryId))));
   }
}
