/*
 * Declares the MapStruct conversions from calculator configuration to media and from media to the
 * database entity, plus a default method that stamps the calculator type.
 */
package com.vmware.vidm.calculators.management.mapstruct;

import com.vmware.vidm.calculators.CalculatorConfiguration;
import com.vmware.vidm.calculators.management.CalculatorConfigurationMedia;
import com.vmware.vidm.calculators.runtime.CalculatorConfigurationService;
import com.vmware.vidm.calculators.runtime.rds.entities.CalculatorConfigurationDb;

import org.mapstruct.Mapper;

@Mapper(uses = CalculatorConfigurationService.class)
public interface CalculatorConfigurationMapper {

    CalculatorConfigurationMedia toMedia(CalculatorConfiguration from);

    CalculatorConfigurationDb fromMedia(CalculatorConfigurationMedia from);

    /**
     * from must be non-null, because toMedia returns null for null and withType is then called on
     * that result.
     */
    default CalculatorConfigurationMedia toMedia(CalculatorConfiguration from, String type) {
        return toMedia(from).withType(type);
    }
}
