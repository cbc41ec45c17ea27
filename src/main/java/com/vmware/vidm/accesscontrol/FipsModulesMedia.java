/*
 * Reports one FIPS module entry as six plain strings: name, version, component name, component
 * version and two certificate strings. Getters rename four of them to snake_case JSON names, while
 * name and version keep theirs. Jackson ignores unknown JSON properties when reading it. equals
 * and hashCode both cover the superclass state plus all six fields, so equal entries hash alike.
 */
package com.vmware.vidm.accesscontrol;

import com.fasterxml.jackson.annotation.JsonIgnoreProperties;
import com.fasterxml.jackson.annotation.JsonProperty;
import com.vmware.vidm.common.media.AbstractMediaType;

import io.swagger.v3.oas.annotations.media.Schema;

import java.util.Objects;

@Schema(name = "FipsModulesMedia" ,
        description = "Media Type to return information about FIPs modules")
@JsonIgnoreProperties(ignoreUnknown = true)
public class FipsModulesMedia extends AbstractMediaType {

    public static final String MEDIA_TYPE_NAME = "application/vnd.vmware.horizon.manager.fips.module+json";
    
    private String name;

    private String version;

    private String componentName;

    private String componentVersion;

    private String cmvpCert;

    private String cavpCert;

    public String getName() {
        return name;
    }

    public void setName(final String name) {
        this.name = name;
    }

    public String getVersion() {
        return version;
    }

    public void setVersion(final String version) {
        this.version = version;
    }

    @JsonProperty("component_name")
    public String getComponentName() {
        return componentName;
    }

    public void setComponentName(final String componentName) {
        this.componentName = componentName;
    }

    @JsonProperty("component_version")
    public String getComponentVersion() {
        return componentVersion;
    }

    public void setComponentVersion(final String componentVersion) {
        this.componentVersion = componentVersion;
    }

    @JsonProperty("cmvp_cert")
    public String getCmvpCert() {
        return cmvpCert;
    }

    public void setCmvpCert(final String cmvpCert) {
        this.cmvpCert = cmvpCert;
    }

    @JsonProperty("cavp_cert")
    public String getCavpCert() {
        return cavpCert;
    }

    public void setCavpCert(final String cavpCert) {
        this.cavpCert = cavpCert;
    }

    @Override
    public boolean equals(Object o) {
        // instanceof is false for null, so no separate null check is needed. Unlike
        // EffectiveRulesMedia and BootstrapOtaMedia, this check accepts subclass instances. There
        // is also no shortcut for comparing an object with itself, so that case goes through the
        // full field comparison.
        if (!(o instanceof FipsModulesMedia)) {
            return false;
        }
        final FipsModulesMedia that = (FipsModulesMedia) o;
        // The superclass state is compared before any field, so a difference there returns false
        // without reading the fields.
        if (!super.equals(o)) {
            return false;
        }

        // Each field is read through its getter and compared with Objects.equals, which treats two
        // nulls as equal; all six must match.
        return Objects.equals(this.getName(), that.getName()) &&
               Objects.equals(this.getVersion(), that.getVersion()) &&
               Objects.equals(this.getComponentName(), that.getComponentName()) &&
               Objects.equals(this.getComponentVersion(), that.getComponentVersion()) &&
               Objects.equals(this.getCmvpCert(), that.getCmvpCert()) &&
               Objects.equals(this.getCavpCert(), that.getCavpCert());
    }

    @Override
    public int hashCode() {
        // Objects.hash combines the superclass hash with the six fields in a fixed order, and a
        // null field adds 0 at its position. Because these are the same inputs equals uses, equal
        // entries always give the same hash.
        return Objects.hash(super.hashCode(), this.getName(), this.getVersion(), this.getComponentName(),
                            this.getComponentVersion(), this.getCmvpCert(), this.getCavpCert());
    }
}
