/*
 * Sends usage telemetry on a schedule: two minutes after startup, then at a configurable delay
 * that defaults to 360 minutes. Each run checks the enabled flag and user consent. It then builds
 * one TelemetryData from the SCIM count drained from the collector and from per-domain user and
 * group counts. The concrete payload classes follow the runtime type of the injected
 * TelemetryService. Domain names leave only as hash codes.
 */
package com.vmware.vidm.usergroup.telemetry;

import com.google.common.annotations.VisibleForTesting;
import com.vmware.vidm.accesscontrol.telemetry.RefreshableTelemetryService;
import com.vmware.vidm.telemetry.AnalyticsDomainTelemetryData;
import com.vmware.vidm.telemetry.AnalyticsTelemetryData;
import com.vmware.vidm.telemetry.AnalyticsTelemetryServiceImpl;
import com.vmware.vidm.telemetry.DomainTelemetryData;
import com.vmware.vidm.telemetry.SuperColliderDomainTelemetryData;
import com.vmware.vidm.telemetry.SuperColliderTelemetryData;
import com.vmware.vidm.telemetry.SuperColliderTelemetryServiceImpl;
import com.vmware.vidm.telemetry.TelemetryData;
import com.vmware.vidm.telemetry.TelemetryService;
import com.vmware.vidm.usergroup.datastore.DirectoryDomainReadOnlyRepository;
import com.vmware.vidm.usergroup.model.InfoPerDomain;

import java.util.List;
import java.util.Objects;
import java.util.concurrent.TimeUnit;
import java.util.stream.Collectors;

import org.apache.commons.lang3.StringUtils;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.beans.factory.annotation.Value;
import org.springframework.scheduling.annotation.Scheduled;
import org.springframework.stereotype.Service;

@Service("telemetryReporterImplUsergroup")
public class TelemetryReporterImpl implements TelemetryReporter {

    private final static Logger log = LoggerFactory.getLogger(TelemetryReporterImpl.class);
    /**
     * Destination for the top-level report; each per-domain entry uses the separate domains
     * destination.
     */
    private static final String VIDB_TELEMETRY_DESTINATION = "vidb_broker";
    private static final String VIDB_DOMAINS_TELEMETRY_DESTINATION = "vidb_domains";

    /**
     * Defaults to true when the property is absent; setEnabled can change it at runtime.
     */
    @Value("${usergroup.telemetry.enabled:true}")
    private boolean isEnabled;
    private TelemetryCollector telemetryCollector;
    private TelemetryService telemetryService;
    private DirectoryDomainReadOnlyRepository directoryDomainReadOnlyRepository;

    @Autowired
    public TelemetryReporterImpl(TelemetryCollector telemetryCollector, TelemetryService telemetryService,
                                 DirectoryDomainReadOnlyRepository directoryDomainReadOnlyRepository) {
        this.telemetryCollector = telemetryCollector;
        this.telemetryService = telemetryService;
        this.directoryDomainReadOnlyRepository = directoryDomainReadOnlyRepository;
    }

    @Override
    @Scheduled(initialDelay = 2, fixedDelayString = "${usergroup.telemetry.schedule.minutes:360}" , timeUnit = TimeUnit.MINUTES)
    public void sendTelemetry() {
        // The flag is checked first, so consent is not looked up when telemetry is switched off by
        // configuration.
        if (!isEnabled || !telemetryService.checkUserConsent()) {
            log.debug("Usergroup telemetry is disabled.");
            return;
        }
        TelemetryData telemetryData = createTelemetryRequest();
        telemetryService.send(telemetryData);
    }

    @VisibleForTesting
    public TelemetryData createTelemetryRequest() {
        TelemetryData telemetryData = getTelemetryDataInstance();
        // A null here means the service type is none of the known ones. It returns before the
        // counter is read, so the SCIM count is not reset.
        if (Objects.isNull(telemetryData)) {
            return telemetryData;
        }

        List<InfoPerDomain> domainsData;
        // One repository call supplies each domain's name, user count and group count. An empty
        // list yields zero domains and an empty domain list.
        domainsData = directoryDomainReadOnlyRepository.getUsersAndGroupsPerDomain();
        telemetryData.setDestination(VIDB_TELEMETRY_DESTINATION);

        // Passing true drains the counter, so the report holds the queries made since the previous
        // report, and counting restarts at zero.
        telemetryData.setTotalCountOfScimQueries(telemetryCollector.getScimQueriesCount(true));

        telemetryData.setTotalNumberOfDomains(domainsData.size());

        // Objects.hash wraps the lowercased name list in an array, giving 31 plus the list's hash.
        // The id therefore depends on name order but not on case; an empty list gives 32.
        int customerId = Objects.hash(domainsData.stream().map(InfoPerDomain::getName).map(StringUtils::lowerCase).collect(Collectors.toList()));
        telemetryData.setCustomerId(String.valueOf(customerId));

        List<DomainTelemetryData> domainTelemetryDataList = domainsData.stream()
                .map(infoPerDomain -> {
                    DomainTelemetryData domainTelemetryData = getDomainTelemetryDataInstance();
                    if (Objects.isNull(domainTelemetryData)) {
                        return domainTelemetryData;
                    }
                    // Sends the hash of the single name (31 plus the name's hash code) instead of
                    // the name. Every entry repeats the report's customer id.
                    domainTelemetryData.setDomain(String.valueOf(Objects.hash(infoPerDomain.getName())));
                    domainTelemetryData.setTotalCountOfUsers(infoPerDomain.getUsers());
                    domainTelemetryData.setTotalCountOfGroups(infoPerDomain.getGroups());
                    domainTelemetryData.setDestination(VIDB_DOMAINS_TELEMETRY_DESTINATION);
                    domainTelemetryData.setCustomerId(String.valueOf(customerId));
                    return domainTelemetryData;
                })
                .collect(Collectors.toList());

        telemetryData.setDomains(domainTelemetryDataList);
        return telemetryData;
    }

    public boolean isEnabled() {
        return isEnabled;
    }

    public void setEnabled(boolean enabled) {
        isEnabled = enabled;
    }

    private TelemetryData getTelemetryDataInstance(){
        // The Analytics service gets the Analytics payload classes; the SuperCollider and
        // refreshable services both get the SuperCollider classes.
        if (telemetryService instanceof AnalyticsTelemetryServiceImpl){
            return new AnalyticsTelemetryData();
        } else if (telemetryService instanceof SuperColliderTelemetryServiceImpl || telemetryService instanceof RefreshableTelemetryService)
            return new SuperColliderTelemetryData();

        return null;
    }

    private DomainTelemetryData getDomainTelemetryDataInstance(){
        // Uses the same checks as getTelemetryDataInstance, so the report and its domain entries
        // come from the same family.
        if (telemetryService instanceof AnalyticsTelemetryServiceImpl){
            return new AnalyticsDomainTelemetryData();
        } else if (telemetryService instanceof SuperColliderTelemetryServiceImpl || telemetryService instanceof RefreshableTelemetryService)
            return new SuperColliderDomainTelemetryData();

        return null;
    }
}
