/*
 * Reads per-tenant settings from a config item supplier and turns them into typed values with
 * defaults. Every lookup goes through safeGetConfigValue, which maps blank values and supplier
 * failures to an empty Optional. Feature flags then parse that string as a boolean, and the public
 * getters replace empty with false or a default name. As a result, callers get a completed value
 * instead of an exceptional future when a setting is missing, blank or unreadable.
 */
package com.vmware.vidm.auth.common.config;

import com.vmware.vidm.auth.common.user.VidmTenantConfigItemSupplier;

import io.vertx.core.json.Json;

import java.util.Optional;
import java.util.concurrent.CompletableFuture;

import javax.annotation.ParametersAreNonnullByDefault;

import org.apache.commons.lang3.StringUtils;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Component;

@Component
@ParametersAreNonnullByDefault
public class VidmConfigProvider {

  private static final Logger log = LoggerFactory.getLogger(VidmConfigProvider.class);

  /**
   * These constants are the config item names passed to the supplier, not the values themselves.
   */
  public static final String ORG_HIDE_DOMAIN_DROPDOWN = "orgHideDomainDropDown";
  public static final String ORG_SHOW_DOMAIN_SELECTION_FOR_AMBIGUOUS_IDENTIFIER =
      "showDomainSelectionForAmbiguousIdentifier";
  public static final String ORG_HIDE_CHANGE_USERNAME_LINK = "orgHideChangeUserNameLink";
  public static final String SHOW_SYSTEM_DOMAIN = "orgShowLocalUserStore";
  public static final String LOCAL_DOMAIN_NAME = "orgLocalUserStoreName";
  public static final String CUSTOM_USER_IDENTIFIER_HINT_TEXT = "orgLoginUserInputCustomHint";
  public static final String IS_DOMAIN_DISPLAY_SORTED = "isDomainDisplaySorted";
  public static final String USER_IDENTIFIER_FORMAT_ATTRIBUTE_NAME =
      "orgLoginUserSearchAttribute";
  public static final String ORG_ENABLE_USER_GROUP_SERVICE_INTEGRATION =
      "orgEnableUserGroupServiceIntegration";
  public static final String DEFAULT_USER_IDENTIFIER_ATTRIBUTE = "userName";

  public static final String SYSTEM_DEFAULT_LOCAL_USERS_DOMAIN = "System Domain";

  private final VidmTenantConfigItemSupplier vidmTenantConfigItemSupplier;

  @Autowired
  public VidmConfigProvider(VidmTenantConfigItemSupplier vidmTenantConfigItemSupplier) {
    this.vidmTenantConfigItemSupplier = vidmTenantConfigItemSupplier;
  }

  /**
   * The stored value is JSON decoded into OrgHideDomainDropdown, for example
   * {"hideDomainDropdown":true} gives true. Supplier errors are already absorbed upstream, so the
   * exceptionally branch here only sees decoding or mapping failures, and answers false.
   */
  public CompletableFuture<Boolean> isIdentifierBasedLoginEnabled(String tenantId) {
    return safeGetConfigValue(tenantId, ORG_HIDE_DOMAIN_DROPDOWN)
        .thenApply(
            opt ->
                opt.map(val -> Json.decodeValue(val, OrgHideDomainDropdown.class))
                    .map(OrgHideDomainDropdown::isHideDomainDropdown)
                    .orElse(false))
        .exceptionally(
            ex -> {
              log.error("Failed to decode value", ex);
              return false;
            });
  }

  public CompletableFuture<Boolean> isShowDomainSelectionForAmbiguousIdentifier(
      String tenantId) {
    return safeGetFeatureFlag(tenantId, ORG_SHOW_DOMAIN_SELECTION_FOR_AMBIGUOUS_IDENTIFIER)
        .thenApply(opt -> opt.orElse(false));
  }

  public CompletableFuture<Boolean> isHideChangeUsernameLink(String tenantId) {
    return safeGetFeatureFlag(tenantId, ORG_HIDE_CHANGE_USERNAME_LINK).thenApply(opt -> opt.orElse(false));
  }

  /**
   * An unset or blank name falls back to System Domain, which the domain fetcher then removes when
   * the system domain is hidden.
   */
  public CompletableFuture<String> getLocalDomainName(String tenantId) {
    return safeGetConfigValue(tenantId, LOCAL_DOMAIN_NAME)
        .thenApply(systemDomain -> systemDomain.orElse(SYSTEM_DEFAULT_LOCAL_USERS_DOMAIN));
  }

  public CompletableFuture<Boolean> isShowSystemDomain(String tenantId) {
    return safeGetFeatureFlag(tenantId, SHOW_SYSTEM_DOMAIN)
        .thenApply(showSystemDomain -> showSystemDomain.orElse(false));
  }

  public CompletableFuture<Optional<String>> getUserIdentifierHintText(String tenantId) {
    return safeGetConfigValue(tenantId, CUSTOM_USER_IDENTIFIER_HINT_TEXT);
  }

  public CompletableFuture<Boolean> isDomainDisplaySorted(String tenantId) {
    return safeGetFeatureFlag(tenantId, IS_DOMAIN_DISPLAY_SORTED)
        .thenApply(showSystemDomain -> showSystemDomain.orElse(false));
  }

  /**
   * Drives the choice in OperationsProvider between the user-group and SaaS implementations when
   * no global query source forces it.
   */
  public CompletableFuture<Boolean> isUsergroupIntegrationEnabled(String tenantId) {
    return safeGetFeatureFlag(tenantId, ORG_ENABLE_USER_GROUP_SERVICE_INTEGRATION)
        .thenApply(opt -> opt.orElse(false));
  }

  public CompletableFuture<String> getUserIdentifierAttributeName(String tenantId) {
    return safeGetConfigValue(tenantId, USER_IDENTIFIER_FORMAT_ATTRIBUTE_NAME)
        .thenApply(optional -> optional.orElse(DEFAULT_USER_IDENTIFIER_ATTRIBUTE));
  }

  /**
   * Boolean.valueOf accepts only "true" ignoring case, so "TRUE" gives true while "yes" or "1"
   * give false rather than empty.
   */
  protected CompletableFuture<Optional<Boolean>> safeGetFeatureFlag(
      String tenantId, String configName) {
    return safeGetConfigValue(tenantId, configName).thenApply(configVal -> configVal.map(Boolean::valueOf));
  }

  /**
   * Blank strings are filtered to empty so that defaults apply to them as well. On supplier
   * failure, the tenant and config name are logged without the exception and an empty Optional is
   * returned, so the future completes normally.
   */
  protected CompletableFuture<Optional<String>> safeGetConfigValue(
      String tenantId, String configName) {
    return vidmTenantConfigItemSupplier
        .getTenantConfig(tenantId, configName)
        .thenApply(configValueOpt -> configValueOpt.filter(StringUtils::isNotBlank))
        .exceptionally(
            ex -> {
              log.error(
                  "Unexpected error when getting tenant config using supplier for tenant: {}, config name: {}",
                  tenantId,
                  configName);
              return Optional.empty();
            });
  }

  /**
   * JSON target for the hide-domain-dropdown setting. The no-argument constructor lets the JSON
   * decoder create instances.
   */
  public static class OrgHideDomainDropdown {
    private boolean hideDomainDropdown;

    public OrgHideDomainDropdown() {}

    public OrgHideDomainDropdown(boolean hideDomainDropdown) {
      this.hideDomainDropdown = hideDomainDropdown;
    }

    public boolean isHideDomainDropdown() {
      return hideDomainDropdown;
    }
  }
}
