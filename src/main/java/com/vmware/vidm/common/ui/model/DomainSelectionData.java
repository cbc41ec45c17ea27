/*
 * Page model for domain selection. The map of domain display names is stored as passed, alongside
 * the inherited submit URL and context id.
 */
package com.vmware.vidm.common.ui.model;

import java.util.Map;

public class DomainSelectionData extends FormSubmitData {

    private Map<String, String> domainDisplayNames;

    public DomainSelectionData(String submitUrl, String contextId,
            Map<String, String> domainDisplayNames) {
        super(submitUrl, contextId);
        this.domainDisplayNames = domainDisplayNames;
    }

    public Map<String, String> getDomainDisplayNames() {
        return domainDisplayNames;
    }
}
