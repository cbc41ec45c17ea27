/*
 * Plain unchecked error carrying no message key or parameters.
 */
package com.vmware.vidm.usergroup.model.exceptions.broker;

public class BrokerDirectoryPersistenceException extends RuntimeException {

}
