/*
 * Read-only query that reports, for each directory domain, how many distinct users and groups
 * carry that domain name.
 */
package com.vmware.vidm.usergroup.datastore;

import com.vmware.vidm.usergroup.datastore.entity.DirectoryDomainDb;
import com.vmware.vidm.usergroup.model.InfoPerDomain;
import com.vmware.vidm.usergroup.readonly.datastore.ReadOnlyRepository;

import java.util.List;

import org.springframework.data.jpa.repository.Query;
import org.springframework.stereotype.Repository;

@Repository
public interface DirectoryDomainReadOnlyRepository extends ReadOnlyRepository<DirectoryDomainDb, Integer> {
    /**
     * The joins compare names in upper case, so a domain "Corp" matches users whose domain is
     * "CORP". Empty domains are excluded. The left joins keep a domain that has no matches, and
     * its counts come out as 0.
     */
    @Query("select new com.vmware.vidm.usergroup.model.InfoPerDomain(dd.name, count(distinct u.username), count(distinct g.name)) from " +
            "DirectoryDomainDb dd left join UserDb u on upper(dd.name) = upper(u.domain) AND u.domain!=''" +
            "left join GroupDb g on upper(dd.name) = upper(g.domain) AND g.domain!=''" +
            "group by dd.name ")
    List<InfoPerDomain> getUsersAndGroupsPerDomain();
}
