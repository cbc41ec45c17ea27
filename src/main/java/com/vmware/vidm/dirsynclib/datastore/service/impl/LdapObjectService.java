/*
 * Base for typed LDAP services that need no per-call search data. The request transformer derives
 * attributes and filter from the configuration alone, the query manager factory runs the request,
 * and the response transformer maps each record to T. The getters expose all three to subclasses,
 * which can build their own requests, as the group service does for its threshold searches. The
 * factory is field-injected by Spring and stays null until the container sets it.
 */
package com.vmware.vidm.dirsynclib.datastore.service.impl;

import com.vmware.vidm.dirsynclib.datastore.configuration.DirectoryConfiguration;
import com.vmware.vidm.dirsynclib.datastore.exceptions.AuthenticationException;
import com.vmware.vidm.dirsynclib.datastore.exceptions.DirectoryConnectionException;
import com.vmware.vidm.dirsynclib.datastore.exceptions.QueryException;
import com.vmware.vidm.dirsynclib.datastore.model.ldap.LdapObject;
import com.vmware.vidm.dirsynclib.datastore.querymanager.LdapQueryRequest;
import com.vmware.vidm.dirsynclib.datastore.querymanager.LdapQueryResponse;
import com.vmware.vidm.dirsynclib.datastore.querymanager.QueryManagerFactory;
import com.vmware.vidm.dirsynclib.datastore.transformers.request.RequestTransformer;
import com.vmware.vidm.dirsynclib.datastore.transformers.response.ResponseTransformer;

import java.util.List;
import java.util.stream.Collectors;

import org.checkerframework.checker.nullness.qual.NonNull;
import org.springframework.beans.factory.annotation.Autowired;

public abstract class LdapObjectService<T extends LdapObject> {

  private RequestTransformer<T> requestTransformer;
  private ResponseTransformer<T> responseTransformer;

  @Autowired
  private QueryManagerFactory queryManagerFactory;

  public LdapObjectService(@NonNull RequestTransformer<T> requestTransformer, @NonNull ResponseTransformer<T>
      responseTransformer) {
    this.requestTransformer = requestTransformer;
    this.responseTransformer = responseTransformer;
  }

  /**
   * This method retrieves the entire List of LDAP Objects using query from the target DN.
   *
   * @param targetDN
   * @param searchDepth
   * @param ldapDirectoryConfiguration
   * @return List of LDAP Objects
   * @throws DirectoryConnectionException
   * @throws AuthenticationException
   * @throws QueryException
   */
  public List<T> getLdapObjects(@NonNull String targetDN, int searchDepth,
                                @NonNull DirectoryConfiguration ldapDirectoryConfiguration)
      throws DirectoryConnectionException, AuthenticationException, QueryException {
    // Attributes and filter depend only on the configuration, so calls with the same
    // configuration, DN and depth send the same query; no result limit is set here, unlike the
    // group service's threshold paths.
    LdapQueryRequest ldapQueryRequest = new LdapQueryRequest(targetDN,
        requestTransformer.requiredAttributesWithPaginationOption(ldapDirectoryConfiguration),
        requestTransformer.searchFilter(ldapDirectoryConfiguration), searchDepth, ldapDirectoryConfiguration);
    LdapQueryResponse ldapQueryResponse = queryManagerFactory
        .queryManager(ldapDirectoryConfiguration).query(ldapQueryRequest);
    // Records are transformed on a parallel stream; toList keeps their encounter order, but
    // transformTo may run on several threads at once.
    return ldapQueryResponse.getRecords()
        .parallelStream().map(record -> responseTransformer.transformTo(record, ldapDirectoryConfiguration))
        .collect(Collectors.toList());
  }

  public RequestTransformer<T> getRequestTransformer() {
    return requestTransformer;
  }

  public ResponseTransformer<T> getResponseTransformer() {
    return responseTransformer;
  }

  /**
   * Returns null when the bean was not built by Spring, since the field is only set by injection.
   */
  public QueryManagerFactory getQueryManagerFactory() {
    return queryManagerFactory;
  }
}
