/*
 * Holds adapter settings for a provisioning config: which attributes identify existing users and
 * groups on the target system, how many calls may run at once, and how long each call may take.
 * Bean Validation annotations on the getters bound each value, and a failure reports the message
 * key given in the annotation. Unknown JSON properties are dropped on read.
 */
package com.vmware.vidm.usergroup.provisioning;

import com.fasterxml.jackson.annotation.JsonIgnoreProperties;
import com.vmware.vidm.common.validations.SafeSingleLineTextConstraint;

import io.swagger.v3.oas.annotations.media.Schema;

import java.util.List;

import org.hibernate.validator.constraints.Range;

@JsonIgnoreProperties(ignoreUnknown = true)
@Schema(name = "AdapterConfig",
        description = "Adapter specific attribute and identifier mappings to target system")
public class AdapterConfigTO {

    private List<String> userMatchAttributes;
    /**
     * Checked per element in the same way as userMatchAttributes, with its own message key.
     */
    private List<String> groupMatchAttributes;
    private int maxConcurrency;
    private int timeoutInSeconds;

    public AdapterConfigTO() {
        super();
    }

    @Schema(
            description = "ProvisioningAdapter identifies the target system user resource with these attributes like userName, domain",
            example = "[\"userName\", \"domain\"]")
    public List<@SafeSingleLineTextConstraint(max = 128, message = "provisioning.config.adapter.config.user.match.attributes.invalid") String> getUserMatchAttributes() {
        return userMatchAttributes;
    }

    public void setUserMatchAttributes(List<String> userMatchAttributes) {
        this.userMatchAttributes = userMatchAttributes;
    }

    @Schema(
            description = "ProvisioningAdapter identifies the target system group resource with this attributes like displayName, domain",
            example = "[\"displayName\", \"domain\"]")
    public List<@SafeSingleLineTextConstraint(max = 128, message = "provisioning.config.adapter.config.group.match.attributes.invalid") String> getGroupMatchAttributes() {
        return groupMatchAttributes;
    }

    public void setGroupMatchAttributes(List<String> groupMatchAttributes) {
        this.groupMatchAttributes = groupMatchAttributes;
    }

    @Schema(
            description = "The maximum concurrent calls that will be made to target system to provision",
            requiredMode = Schema.RequiredMode.REQUIRED,
            defaultValue = "5",
            minimum = "1",
            maximum = "30"
    )
    @Range(min = 1, max = 30, message = "provisioning.config.adapter.config.concurrency.out.of.range")
    public int getMaxConcurrency() {
        return maxConcurrency;
    }

    public void setMaxConcurrency(int maxConcurrency) {
        this.maxConcurrency = maxConcurrency;
    }

    @Schema(
            description = "The request timeout in seconds when calling target system to provision",
            requiredMode = Schema.RequiredMode.REQUIRED,
            defaultValue = "20",
            minimum = "1",
            maximum = "300"
    )
    @Range(min = 1, max = 300, message = "provisioning.config.adapter.config.timeout.in.seconds.out.of.range")
    public int getTimeoutInSeconds() {
        return timeoutInSeconds;
    }

    public void setTimeoutInSeconds(int timeoutInSeconds) {
        this.timeoutInSeconds = timeoutInSeconds;
    }

}
