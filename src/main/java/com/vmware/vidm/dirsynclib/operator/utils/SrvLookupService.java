package com.vmware.vidm.dirsynclib.operator.utils;

import com.vmware.vidm.dirsynclib.exception.DomainControllerNotFoundException;
import com.vmware.vidm.dirsynclib.model.DomainControllerType;
import com.vmware.vidm.dirsynclib.operator.model.DnsRecord;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import javax.annotation.Nonnull;
import javax.annotation.Nullable;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.stereotype.Service;
import org.xbill.DNS.Lookup;
import org.xbill.DNS.Record;
import org.xbill.DNS.SRVRecord;
import org.xbill.DNS.TextParseException;
import org.xbill.DNS.Type;

/**
 * SrvLookupService
 * - provide srv lookup utility for given domain
 */
@Service
public class SrvLookupService {

    private static final Logger log = LoggerFactory.getLogger(SrvLookupService.class);

    /**
     * srv lookup for a given domain and return hosts prioritises.
     * @param domainControllerType The domain Controller(GC or DC) to fetch the list of servers for.
     * @param realm the domain name (kerberos realm)
     * @return List of hosts sorted by priority first (lowest is better) and
     * then inside this using weight attribute.
     */
    public List<DnsRecord> querySrvForDomain(@Nonnull final String realm,
                                             final DomainControllerType domainControllerType) {
        // The exception thrown for an empty lookup is caught by this method's own catch. Callers
        // never see it and get an empty list instead.
        List<DnsRecord> srvRecords = new ArrayList<>();
        try {
            Record[] records = getRecordsFromSrvLookup(realm, domainControllerType);
            if(records == null || records.length == 0) {
                throw new DomainControllerNotFoundException("No Domain Controller found for domain name - "
                        + realm + ", type - " + domainControllerType.name());
            }
            for (Record record : records) {
                // Assumes the lookup returns only SRV records. Any other record type throws
                // ClassCastException, which also ends in an empty list.
                SRVRecord srv = (SRVRecord) record;
                srvRecords.add(new DnsRecord(srv.getPriority(), srv.getWeight(), srv.getPort(), srv.getTarget().toString()));
            }
        } catch (Exception e) {
            log.warn("could not parse the DNS server for realm {} : {}", realm, e.getMessage());
            return new ArrayList<>();
        }
        // Deduplication goes through a HashMap, which loses the order of the records. Sorting
        // afterwards restores priority order.
        List<DnsRecord> uniqueSrvRecords = removeDuplicateDnsRecords(srvRecords);
        return sortDnsRecords(uniqueSrvRecords, realm);
    }

    /**
     * srv lookup for a given domain and return hosts prioritised.
     * @param realm the domain name (kerberos realm)
     * @param domainControllerType
     * @return List of hosts sorted by priority first (lowest is better) and
     * then inside this using weight attribute.
     */
    public List<DnsRecord> querySrvForDomainWithSiteName(@Nonnull final String realm,
                                                         final DomainControllerType domainControllerType,
                                                         @Nonnull final String siteName) {

        List<DnsRecord> srvRecords = new ArrayList<DnsRecord>();
        try {

            Record[] records = getRecordsFromSrvLookupWithSite(realm, domainControllerType, siteName);
            // A null result, meaning no records, gives an empty list. Unlike querySrvForDomain,
            // records gathered before a failure are still returned.
            if (records != null) {
                for (Record record : records) {
                    SRVRecord srv = (SRVRecord) record;
                    srvRecords.add(new DnsRecord(srv.getPriority(), srv.getWeight(), srv.getPort(), srv.getTarget().toString()));
                }
            }

        } catch (Exception e) {
            log.warn("could not parse the DNS server for realm: {}", realm, e);
        }
        List<DnsRecord> uniqueSrvRecords = removeDuplicateDnsRecords(srvRecords);
        return sortDnsRecords(uniqueSrvRecords, realm);
    }

    /**
     * Sorts the records; returns an empty list when there are none.
     * @param srvRecords
     * @return
     */
    private List<DnsRecord> sortDnsRecords(List<DnsRecord> srvRecords, String realm) {
        // Empty input returns a new list, never the argument itself.
        if(srvRecords.isEmpty()) {
            log.warn("No Kerberos service found in realm:{}", realm);
            return new ArrayList<>();
        }
        // Sorts in place using DnsRecord's natural ordering, which requires DnsRecord to be
        // Comparable.
        Collections.sort(srvRecords);
        return srvRecords;
    }

    /**
     * If no record for particular DC srv returns then the result
     * will be null.
     *
     * @param realm
     * @return
     */
    @Nullable
    protected Record[] getRecordsFromSrvLookup(@Nonnull final String realm,
                                               @Nonnull final DomainControllerType domainControllerType) throws TextParseException {
        log.debug("Performing SRV lookup for {}, type {}", realm, domainControllerType);
        // The two parts are joined directly, so getSrvRecordName must supply the trailing dot. A
        // malformed name throws TextParseException.
        return new Lookup(domainControllerType.getSrvRecordName() + realm, Type.SRV).run();
    }

    /**
     * If no record for particular DC srv returns then the result
     * will be null.
     *
     * @param domainName   domain name
     * @param domainControllerType type
     * @return srv records of the site
     */
    protected Record[] getRecordsFromSrvLookupWithSite(@Nonnull final String domainName,
                                                       @Nonnull final DomainControllerType domainControllerType,
                                                       @Nonnull final String site)
            throws TextParseException {
        log.debug("Performing SRV lookup for {}, type {}", domainName, domainControllerType);
        // Builds the name as <srv record name><site>._sites.<domain>.
        return new Lookup(domainControllerType.getSrvRecordName() + site + "._sites." + domainName, Type.SRV).run();
    }

    /**
     * @param srvRecords
     * @return List having non duplicate values of Dns Records on the basis of {@link DnsRecord#getHost()}
     */
    List<DnsRecord> removeDuplicateDnsRecords(List<DnsRecord> srvRecords) {
        // Keyed by host. When a host appears more than once, the later record replaces the earlier
        // one along with its priority, weight and port.
        Map<String, DnsRecord> hostnameMap = new HashMap<>();
        for (DnsRecord dnsRecord : srvRecords) {
            hostnameMap.put(dnsRecord.getHost(), dnsRecord);
        }
        List<DnsRecord> uniqueDnsRecords = new ArrayList<>();
        uniqueDnsRecords.addAll(hostnameMap.values());
        return uniqueDnsRecords;
    }
}
