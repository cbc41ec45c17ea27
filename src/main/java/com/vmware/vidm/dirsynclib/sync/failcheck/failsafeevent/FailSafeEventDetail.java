package com.vmware.vidm.dirsynclib.sync.failcheck.failsafeevent;

/**
 * Marker interface for detail information of a fail safe event.  This is mainly used by {@link java.util.List}.
 */
public interface FailSafeEventDetail {
}
