package com.vmware.vidm.usergroup.cds.messaging;

import com.vmware.vidm.config.CdsChangeEvent;

import java.util.function.Consumer;

/**
 * Implemented by beans that react to each parsed CDS change event.
 */
public interface CdsConfigChangeProcessor extends Consumer<CdsChangeEvent> {
}
