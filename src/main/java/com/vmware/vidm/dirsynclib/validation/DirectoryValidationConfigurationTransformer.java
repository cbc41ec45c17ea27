/*
 * Declares a single-method contract that turns a validator configuration of type T into a
 * directory configuration of type R.
 */
package com.vmware.vidm.dirsynclib.validation;

import com.vmware.vidm.dirsynclib.datastore.configuration.DirectoryConfiguration;
import com.vmware.vidm.dirsynclib.model.validation.AbstractDirectoryValidatorConfiguration;

@FunctionalInterface
public interface DirectoryValidationConfigurationTransformer<T extends AbstractDirectoryValidatorConfiguration, R extends DirectoryConfiguration> {
   R transform(T t);
}
