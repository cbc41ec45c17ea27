/*
 * Spring component that uses the base preprocessing as it is, overriding nothing.
 */
package com.vmware.vidm.dirsynclib.sync.directory.preprocess;

import org.springframework.stereotype.Component;

@Component
public class GroupSyncConfigPreProcessor extends AbstractSyncConfigPreProcessor {
}
