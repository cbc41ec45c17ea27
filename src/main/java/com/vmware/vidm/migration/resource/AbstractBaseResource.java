/*
 * Base class for migration resources that gives each subclass one Spring-injected executor, chosen
 * by qualifier, for running request work asynchronously.
 */
package com.vmware.vidm.migration.resource;

import com.vmware.vidm.common.async.ContextPassingExecutor;

import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.beans.factory.annotation.Qualifier;

public abstract class AbstractBaseResource {

   @Autowired
   @Qualifier("businessOperationsExecutorMigration")
   protected ContextPassingExecutor executor;
}
