/*
 * Enumerates the named scopes, each with the lowercase string that toString returns, and provides
 * a check for whether a whitespace-separated scope string contains a given scope.
 */
package com.vmware.vidm.accesscontrol.model;

import com.google.common.base.CharMatcher;
import com.google.common.base.Splitter;

import java.util.List;

import org.apache.commons.lang3.StringUtils;

public enum Scope {
  OPERATOR("operator"),
  USER("user"),
  ADMIN("admin"),
  PROFILE("profile"),
  EMAIL("email"),
  DEVICEPOLICY("devicepolicy"),
  NAPPS("napps"),
  SYSTEM("system"),
  CROSS_TENANT("cross-tenant"),
  OPENID("openid"),
  GROUP("group")
  ;

  private String param;
  Scope(String param) {
    this.param = param;
  }

  @Override
  public String toString() {
    return param;
  }

  public static boolean hasScope(String spaceSeparatedScopes, String requiredScope) {
    // Null, empty or whitespace-only input holds no scopes, so the check returns false.
    if (StringUtils.isBlank(spaceSeparatedScopes)) {
      return false;
    }
    // Splits on every single whitespace character, so repeated spaces produce empty entries that
    // match nothing. For example, "user  admin" still yields "admin", so hasScope(s, "admin") is
    // true. Matching is exact and case-sensitive, so callers pass Scope.ADMIN.toString(), which is
    // "admin", not the constant name "ADMIN".
    List<String> scopeList =
        Splitter.on(CharMatcher.whitespace()).splitToList(spaceSeparatedScopes);
    return scopeList.contains(requiredScope);
  }
}
