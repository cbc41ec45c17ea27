/*
 * Carries the per-tenant settings and collaborators that a migration report run needs. It is built
 * by constructing it with a tenant id and then chaining the with methods, each of which stores its
 * argument and returns the same instance. Only the tenant id is fixed at construction; every other
 * field starts null and stays null until its with method is called, and a later call overwrites an
 * earlier one. The object is mutable and has no synchronization, so it should be fully populated
 * before it is shared.
 */
package com.vmware.vidm.usergroup.calculator.migration.model.reporting;

import com.vmware.vidm.usergroup.calculator.migration.model.MigrationCalculatorConfig;
import com.vmware.vidm.usergroup.calculator.migration.model.MigrationReportingConfig;
import com.vmware.vidm.usergroup.calculator.migration.report.serializer.MigrationReportSerializerProvider;
import com.vmware.vidm.usergroup.model.business.MigrationReportingEntityType;
import com.vmware.vidm.usergroup.model.business.ProvisioningConfig;
import com.vmware.vidm.usergroup.model.migration.reporting.ReportRunConfig;
import com.vmware.vidm.usergroup.provisioning.connection.AdapterClient;

import jakarta.annotation.Nonnull;

import java.util.Map;
import java.util.function.Supplier;

public class ReportingContext {

    private final String tenantId;
    private ProvisioningConfig provisioningConfig;
    private AdapterClient adapterClient;
    private MigrationReportingConfig migrationReportingConfig;
    /**
     * Maps each reporting entity type to the serializer provider used for its CSV output; the with
     * method keeps the caller's map reference rather than a copy, so later changes to that map
     * show up here.
     */
    private Map<MigrationReportingEntityType, MigrationReportSerializerProvider> csvSerializerMap;
    private String baseReportPath;
    /**
     * Kept as a supplier rather than a flag so the abort state is read fresh on each
     * isCalculatorAborted call instead of being fixed when the context is built.
     */
    private Supplier<Boolean> calculatorAborted;
    private MigrationCalculatorConfig migrationCalculatorConfig;
    private ReportRunConfig reportRunConfig;

    public ReportingContext(final String tenantId) {
        this.tenantId = tenantId;
    }

    public String getTenantId() {
        return tenantId;
    }

    public ProvisioningConfig getProvisioningConfig() {
        return provisioningConfig;
    }

    public ReportingContext withProvisioningConfig(final ProvisioningConfig provisioningConfig) {
        this.provisioningConfig = provisioningConfig;
        return this;
    }

    public AdapterClient getAdapterClient() {
        return adapterClient;
    }

    public ReportingContext withAdapterClient(final AdapterClient adapterClient) {
        this.adapterClient = adapterClient;
        return this;
    }

    public MigrationReportingConfig getMigrationReportingConfig() {
        return migrationReportingConfig;
    }

    public ReportingContext withMigrationReportingConfig(final MigrationReportingConfig migrationReportingConfig) {
        this.migrationReportingConfig = migrationReportingConfig;
        return this;
    }

    public Map<MigrationReportingEntityType, MigrationReportSerializerProvider> getCsvSerializerMap() {
        return csvSerializerMap;
    }

    public ReportingContext withCsvSerializationMap(Map<MigrationReportingEntityType, MigrationReportSerializerProvider> reportSerializerMap) {
        this.csvSerializerMap = reportSerializerMap;
        return this;
    }

    @Nonnull
    public String getBaseReportPath() {
        return baseReportPath;
    }

    public ReportingContext withBaseReportPath(@Nonnull final String baseReportPath) {
        this.baseReportPath = baseReportPath;
        return this;
    }

    @Nonnull
    public Boolean isCalculatorAborted() {
        // Invokes the supplier on every call, so withCalculatorAborted must have been called
        // first; otherwise this dereferences a null field and throws NullPointerException.
        return this.calculatorAborted.get();
    }

    public ReportingContext withCalculatorAborted(Supplier<Boolean> calculatorAborted) {
        this.calculatorAborted = calculatorAborted;
        return this;
    }

    public MigrationCalculatorConfig getMigrationCalculatorConfig() {
        return migrationCalculatorConfig;
    }

    public ReportingContext withMigrationCalculatorConfig(MigrationCalculatorConfig migrationCalculatorConfig) {
        this.migrationCalculatorConfig = migrationCalculatorConfig;
        return this;
    }

    public ReportRunConfig getReportRunConfig() {
        return reportRunConfig;
    }

    public ReportingContext withReportRunConfig(final ReportRunConfig reportRunConfig) {
        this.reportRunConfig = reportRunConfig;
        return this;
    }
}
