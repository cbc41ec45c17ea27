package com.vmware.vidm.usergroup.calculator.migration.report.serializer;

import com.fasterxml.jackson.databind.ObjectWriter;
import com.fasterxml.jackson.dataformat.csv.CsvMapper;
import com.fasterxml.jackson.dataformat.csv.CsvSchema;

import javax.annotation.ParametersAreNonnullByDefault;

/**
 * Class to store the csv mapper and the schema to write the csv file.
 */
@ParametersAreNonnullByDefault
public class MigrationReportSerializerProvider {
    
    private final CsvMapper mapper;
    private final CsvSchema schema;
    
    MigrationReportSerializerProvider(CsvMapper mapper, CsvSchema schema) {
        this.mapper = mapper;
        this.schema = schema;
    }
    
    /**
     * Gets the csv object writer.
     *
     * @param withHeader the flag determines if header should be written to the csv or not.
     * @return the object writer.
     */
    public ObjectWriter getObjectWriter(boolean withHeader) {
        // The stored schema is left as is, so a later call with false writes no header. Column
        // reordering is off, so the header follows the schema order.
        return mapper.writer(withHeader ? schema.withHeader().withColumnReordering(false) : schema);
    }
}
