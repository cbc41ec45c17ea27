/*
 * A page of sync executions, serialized as its own listing media type. It adds an overall count to
 * the listing state held by AbstractListingMedia.
 */
package com.vmware.vidm.usergroup.broker.connector;

import com.vmware.vidm.common.media.AbstractListingMedia;

import io.swagger.v3.oas.annotations.media.Schema;

import java.util.Objects;

@Schema(description = "Represents a list of sync executions")
public class SyncExecutionList extends AbstractListingMedia<SyncExecutionMedia> {

  public final static String MEDIA_TYPE = "application/vnd.vmware.vidm.usergroup.ldapsyncexecution.list+json";

  /**
   * Boxed, so it stays null until a caller sets it. A null count still takes part in equality.
   */
  @Schema(description = "Total count of sync executions")
  private Long totalCount;

  public Long getTotalCount() {
    return totalCount;
  }

  public void setTotalCount(final Long totalCount) {
    this.totalCount = totalCount;
  }

  @Override
  public boolean equals(final Object o) {
    if (this == o)
      return true;
    // The getClass check, rather than instanceof, means a subclass instance is never equal to a
    // plain SyncExecutionList.
    if (o == null || getClass() != o.getClass())
      return false;
    // The inherited listing state must match first; totalCount is compared only after that passes.
    if (!super.equals(o))
      return false;
    final SyncExecutionList that = (SyncExecutionList) o;
    return Objects.equals(totalCount, that.totalCount);
  }

  @Override
  public int hashCode() {
    // Mixes the parent hash with totalCount, so two lists equal under equals also hash alike.
    return Objects.hash(super.hashCode(), totalCount);
  }
}
