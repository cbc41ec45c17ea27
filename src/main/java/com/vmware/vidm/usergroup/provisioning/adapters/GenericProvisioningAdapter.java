/*
 * Declares the asynchronous contract for sending one published record to a target system through
 * an AdapterClient, typed by the Processable it carries. Each operation gets the client, the
 * provisioning config and the record, and returns a future AdapterResponse instead of blocking the
 * caller.
 */
package com.vmware.vidm.usergroup.provisioning.adapters;

import com.vmware.vidm.usergroup.model.Processable;
import com.vmware.vidm.usergroup.model.business.ProvisioningConfig;
import com.vmware.vidm.usergroup.provisioning.connection.AdapterClient;
import com.vmware.vidm.usergroup.provisioning.model.AdapterResponse;
import com.vmware.vidm.usergroup.provisioning.model.PublishingRecordInfo;

import java.util.Set;
import java.util.concurrent.CompletableFuture;

/**
 * Generic provisioning adapter
 *
 * Creates, updates and deletes a published record through the given adapter client.
 */
public interface GenericProvisioningAdapter<T extends Processable> {

  /**
   * Only create also receives a set of attribute names to remove; update and delete take no such
   * set.
   */
  CompletableFuture<AdapterResponse> create(final AdapterClient client, final ProvisioningConfig config,
      final PublishingRecordInfo<T> record, final Set<String> attributesToBeRemoved);

  CompletableFuture<AdapterResponse> update(final AdapterClient client, final ProvisioningConfig config,
      final PublishingRecordInfo<T> record);

  CompletableFuture<AdapterResponse> delete(final AdapterClient client, final ProvisioningConfig config,
      final PublishingRecordInfo<T> record);
}
