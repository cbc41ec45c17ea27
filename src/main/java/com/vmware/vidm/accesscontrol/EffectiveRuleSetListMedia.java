/*
 * Listing media whose items are EffectiveRuleSetTO objects, stored through the inherited setItems.
 */
package com.vmware.vidm.accesscontrol;

import com.vmware.vidm.common.media.AbstractListingMedia;

import io.swagger.v3.oas.annotations.media.Schema;

import java.util.List;

@Schema(name = "EffectiveRuleSetList", description = "The list of EffectiveRuleSets")
public class EffectiveRuleSetListMedia extends AbstractListingMedia<EffectiveRuleSetTO> {

    public static final String MEDIA_TYPE = "application/vnd.vmware.vidm.accesscontrol.effective.ruleset.list+json";

    /**
     * This constructor is private, so outside code can reach it only through reflection, and it
     * leaves the items unset.
     */
    private EffectiveRuleSetListMedia() {
        // No-op default constructor
    }

    public EffectiveRuleSetListMedia(List<EffectiveRuleSetTO> items) {
        setItems(items);
    }
}
