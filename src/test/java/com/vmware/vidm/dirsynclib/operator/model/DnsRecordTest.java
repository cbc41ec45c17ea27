/*
 * Tests the natural ordering and equality of DnsRecord, built from priority, weight, port and host
 * name.
 */
package com.vmware.vidm.dirsynclib.operator.model;

import static org.testng.Assert.assertEquals;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

import org.testng.annotations.Test;

public class DnsRecordTest {

    @Test
    public void ordersByLowestPriorityThenHighestWeightThenHost() {
        // backup has the highest weight but sorts last because its priority 10 loses to 0. The a
        // and b records tie on priority 0 and weight 50, so host order decides between them.
        DnsRecord backup = new DnsRecord(10, 100, 389, "backup.example.com");
        DnsRecord light = new DnsRecord(0, 10, 389, "light.example.com");
        DnsRecord heavyB = new DnsRecord(0, 50, 389, "b.example.com");
        DnsRecord heavyA = new DnsRecord(0, 50, 389, "a.example.com");
        List<DnsRecord> records = new ArrayList<>(List.of(backup, light, heavyB, heavyA));

        Collections.sort(records);

        assertEquals(records, List.of(heavyA, heavyB, light, backup));
    }

    @Test
    public void anAbsoluteHostNameEqualsTheRelativeOne() {
        // A trailing dot marks a fully qualified name, and equality ignores it.
        assertEquals(new DnsRecord(0, 1, 389, "dc1.example.com."), new DnsRecord(0, 1, 389, "dc1.example.com"));
    }
}
